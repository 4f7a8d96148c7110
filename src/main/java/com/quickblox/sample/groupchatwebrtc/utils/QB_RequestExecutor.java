package com.quickblox.sample.groupchatwebrtc.utils;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The QuickBlox users requests of the call screens; answers arrive on the main thread.
 */
public class QB_RequestExecutor {
    private static final int USERS_PER_PAGE = 100;

    public void signUpNewUser(QBUser newUser, QBEntityCallback<QBUser> callback) {
        QBUsers.signUp(newUser, callback);
    }

    public void signInUser(QBUser user, QBEntityCallback<QBUser> callback) {
        QBUsers.signIn(user, callback);
    }

    public void deleteCurrentUser(int currentQbUserId, QBEntityCallback<Void> callback) {
        QBUsers.deleteUser(currentQbUserId, callback);
    }

    /** The first page of the users holding the tag. */
    public void loadUsersByTag(String tag, QBEntityCallback<ArrayList<QBUser>> callback) {
        QBUsers.getUsersByTags(Collections.singletonList(tag), 1, USERS_PER_PAGE, callback);
    }
}
