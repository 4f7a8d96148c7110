/*
 * Application subclass that publishes itself as a process-wide singleton, sets up the sticker
 * library at start and caches the current User.
 */
package com.velvatia.chat;

import android.content.Context;
import android.text.TextUtils;

import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.quickblox.sample.groupchatwebrtc.QB_App;

import vc908.stickerfactory.StickersManager;
import vc908.stickerfactory.utils.Utils;

public class MyApplication extends QB_App {


    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static MyApplication mInstance;
    private User mUser = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Uses the sticker API key resource, then sets the device id as the sticker user id.
        StickersManager.initialize(getString(R.string.sticker_api_key), this);
        StickersManager.setUserID(Utils.getDeviceId(this));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Reloads from AppUtils.getUser whenever the cache is null or has an empty user id, so a User
     * set without an id is replaced on the next call.
     */
    public User getUser_2() {
        if (mUser == null || TextUtils.isEmpty(mUser.getUserId())) {
            mUser = AppUtils.getUser(this);
        }
        return mUser;
    }

    public void setUser(User mUser) {
        this.mUser = mUser;
    }

    public static MyApplication getInstance() {
        return mInstance;
    }
}
