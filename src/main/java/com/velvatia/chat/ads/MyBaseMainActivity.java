/*
 * Abstract activity base that runs the shared ads setup when it is created. The setup initializes
 * the Mobile Ads SDK with the app's ad id. It then sets the ad type, handles full-screen ads and
 * registers a network-change listener, all through MyAdmobController.
 */
package com.velvatia.chat.ads;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;

public abstract   class MyBaseMainActivity extends MyBaseActivityWithAds {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeAds(this);

    }



    /**
     * Public and static, so any Activity can run the same four steps in this order, not only
     * subclasses.
     */
    public static  void initializeAds(Activity ac)
    {
        MobileAds.initialize(ac, MyAdmobController.getApplicationAdsId(ac));
        MyAdmobController.setTypeQuangCao(ac);
        MyAdmobController.XulyQCFull(ac);
        MyAdmobController.listenNetworkChangeToRequestAdsFull(ac);

    }



}
