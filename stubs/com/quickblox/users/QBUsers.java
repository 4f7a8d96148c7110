/*
 * Each call does the in-process server's work at once on the caller's thread and only posts its
 * callback; the real SDK sends the request in the background.
 */
package com.quickblox.users;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.QBInProcessServer;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the QuickBlox SDK's users API, answered by the in-process server
 * (QBInProcessServer); callbacks run on the main thread.
 */
public final class QBUsers {
    private QBUsers() {
    }

    public static void signUp(QBUser user, QBEntityCallback<QBUser> callback) {
        try {
            QBInProcessServer.deliver(callback, QBInProcessServer.signUp(user), null);
        } catch (QBResponseException e) {
            QBInProcessServer.deliver(callback, null, e);
        }
    }

    public static void signIn(QBUser user, QBEntityCallback<QBUser> callback) {
        try {
            QBInProcessServer.deliver(callback, QBInProcessServer.signIn(user), null);
        } catch (QBResponseException e) {
            QBInProcessServer.deliver(callback, null, e);
        }
    }

    public static void deleteUser(int userId, QBEntityCallback<Void> callback) {
        try {
            QBInProcessServer.deleteUser(userId);
            QBInProcessServer.deliver(callback, null, null);
        } catch (QBResponseException e) {
            QBInProcessServer.deliver(callback, null, e);
        }
    }

    public static void getUsersByTags(Collection<String> tags, int page, int perPage,
                                      QBEntityCallback<ArrayList<QBUser>> callback) {
        try {
            QBInProcessServer.deliver(callback, QBInProcessServer.getUsersByTags(tags, page, perPage), null);
        } catch (QBResponseException e) {
            QBInProcessServer.deliver(callback, null, e);
        }
    }
}
