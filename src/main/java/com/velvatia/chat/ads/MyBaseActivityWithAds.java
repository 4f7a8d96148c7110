package com.velvatia.chat.ads;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velvatia.chat.R;

/**
 * Base of the app's screens. A subclass sets isHienThiQcBanner ("show the banner") in onCreate;
 * once onCreate has finished, and the content is set, a banner ad is laid over the bottom of the
 * content when it is true.
 */
public class MyBaseActivityWithAds extends AppCompatActivity {
    protected boolean isHienThiQcBanner = false;
    private AdView mAdView;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isHienThiQcBanner && mAdView == null) {
            mAdView = new AdView(this);
            mAdView.setAdUnitId(getString(R.string.admob_banner_id));
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            content.addView(mAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            mAdView.loadAd(new AdRequest.Builder().build());
        }
    }
}
