package com.quickblox.messages;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.QBInProcessServer;
import com.quickblox.messages.model.QBEvent;

/**
 * Stand-in for the QuickBlox SDK's push notifications API: the event is recorded by the in-process
 * server (QBInProcessServer.getSentEvents); no device is reached.
 */
public final class QBPushNotifications {
    private QBPushNotifications() {
    }

    public static void createEvent(QBEvent event, QBEntityCallback<QBEvent> callback) {
        try {
            QBInProcessServer.deliver(callback, QBInProcessServer.sendEvent(event), null);
        } catch (QBResponseException e) {
            QBInProcessServer.deliver(callback, null, e);
        }
    }
}
