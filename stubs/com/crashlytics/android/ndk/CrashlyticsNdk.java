/*
 * Stand-in for Crashlytics' native crash kit: the app has no native code, so installing it sets
 * nothing up.
 */
package com.crashlytics.android.ndk;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
    private static final String TAG = CrashlyticsNdk.class.getSimpleName();

    @Override
    protected void onInstall(Context context) {
        Log.e(TAG, "onInstall: no native code to watch");
    }
}
