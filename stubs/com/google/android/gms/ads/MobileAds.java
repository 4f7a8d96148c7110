/*
 * Stand-in for the mobile ads SDK's setup: there is no ad server, so nothing is set up and no ad
 * ever loads (see AdView and InterstitialAd).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private static final String TAG = MobileAds.class.getSimpleName();

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        Log.e(TAG, "initialize: " + applicationId + " (stand-in, no ad server)");
    }
}
