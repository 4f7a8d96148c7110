package com.velvatia.chat.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.velvatia.chat.R;

/**
 * The full-screen (interstitial) ad shared by the app: loaded once the main screen starts,
 * reloaded when the network comes back, and shown before some actions, which then run when it
 * closes.
 */
public class MyAdmobController {
    private static final String TAG = MyAdmobController.class.getSimpleName();

    /** Ad types: AdMob, or none when no AdMob app id is set. */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ADMOB = 1;

    private static int sTypeQuangCao = TYPE_NONE;
    private static InterstitialAd sInterstitialAd;
    private static Idelegate sPendingAction;
    private static BroadcastReceiver sNetworkReceiver;

    public static String getApplicationAdsId(Activity activity) {
        return activity.getString(R.string.admob_app_id);
    }

    public static void setTypeQuangCao(Activity activity) {
        sTypeQuangCao = TextUtils.isEmpty(getApplicationAdsId(activity)) ? TYPE_NONE : TYPE_ADMOB;
    }

    /** Creates the interstitial (once) and loads it. */
    public static void XulyQCFull(Activity activity) {
        if (sTypeQuangCao != TYPE_ADMOB) {
            return;
        }
        if (sInterstitialAd == null) {
            sInterstitialAd = new InterstitialAd(activity.getApplicationContext());
            sInterstitialAd.setAdUnitId(activity.getString(R.string.admob_full_id));
            sInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e(TAG, "onAdFailedToLoad: " + errorCode);
                }

                @Override
                public void onAdClosed() {
                    Idelegate action = sPendingAction;
                    sPendingAction = null;
                    requestAdsFull();
                    if (action != null) {
                        action.callBack(null, 0);
                    }
                }
            });
        }
        requestAdsFull();
    }

    private static void requestAdsFull() {
        if (sInterstitialAd != null && !sInterstitialAd.isLoaded()) {
            sInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /** Reloads the interstitial whenever a connection comes up (one receiver for the app). */
    public static void listenNetworkChangeToRequestAdsFull(Activity activity) {
        if (sNetworkReceiver != null) {
            return;
        }
        sNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    requestAdsFull();
                }
            }
        };
        activity.getApplicationContext().registerReceiver(sNetworkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Shows the interstitial when one is loaded and runs the action once it closes; else runs it now. */
    public static void showAdsFullBeforeDoAction(Idelegate action) {
        if (sInterstitialAd != null && sInterstitialAd.isLoaded()) {
            sPendingAction = action;
            sInterstitialAd.show();
        } else {
            action.callBack(null, 0);
        }
    }
}
