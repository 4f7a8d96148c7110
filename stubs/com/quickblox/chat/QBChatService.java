package com.quickblox.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.QBInProcessServer;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Stand-in for the QuickBlox SDK's chat connection: this device's login to the in-process server
 * (QBInProcessServer) and the last-activity query about other users.
 */
public class QBChatService {
    private static QBChatService sInstance;
    private QBUser mUser;

    public static synchronized QBChatService getInstance() {
        if (sInstance == null) {
            sInstance = new QBChatService();
        }
        return sInstance;
    }

    /** Logs the user (id or login, and password) in; 401 on a wrong password. */
    public void login(QBUser user, QBEntityCallback<Void> callback) {
        try {
            mUser = QBInProcessServer.chatLogin(user);
            QBInProcessServer.deliver(callback, null, null);
        } catch (QBResponseException e) {
            QBInProcessServer.deliver(callback, null, e);
        }
    }

    /** Seconds since the user's last chat activity; item-not-found when they never used chat. */
    public long getLastUserActivity(int userId) throws XMPPException.XMPPErrorException,
            SmackException.NotConnectedException, SmackException.NoResponseException {
        if (mUser == null) {
            throw new SmackException.NotConnectedException();
        }
        Long seconds = QBInProcessServer.getLastChatActivitySeconds(userId);
        if (seconds == null) {
            throw new XMPPException.XMPPErrorException(new XMPPError(XMPPError.Condition.item_not_found));
        }
        return seconds;
    }
}
