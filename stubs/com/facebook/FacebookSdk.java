/*
 * Stand-in for the Facebook SDK's setup: there is no Facebook server to reach, so initialising
 * keeps nothing; sign-in goes through the stand-in sign-in screen (see login.LoginManager).
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = FacebookSdk.class.getSimpleName();

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        Log.e(TAG, "sdkInitialize: stand-in, no server");
    }
}
