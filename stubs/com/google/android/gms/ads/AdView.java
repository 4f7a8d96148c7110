/*
 * Stand-in for a banner ad view: with no ad server no banner ever loads, so the view stays empty
 * and gone.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static final String TAG = AdView.class.getSimpleName();
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.e(TAG, "loadAd: no ad for " + mAdUnitId);
    }
}
