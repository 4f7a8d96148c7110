package com.quickblox.sample.groupchatwebrtc.utils;

import android.content.Context;

import com.quickblox.sample.core.utils.SharedPrefsHelper;

/**
 * Local QuickBlox user data.
 */
public class QB_UsersUtils {

    private QB_UsersUtils() {
    }

    /** Forgets the saved QuickBlox user and the current room name. */
    public static void removeUserData(Context context) {
        SharedPrefsHelper.getInstance().clearAllData();
    }
}
