/*
 * Gives screens built on MyQB_AutoLoginActivity the same Home-press status reporting as
 * BaseActivity, keyed by the yourId string. Each resume starts a new HomeWatcher and each pause
 * stops it. Pressing Home marks yourId offline on the server. Unlike BaseActivity, it does not
 * mark the user online on resume.
 */
package com.velvatia.chat.base;

import android.text.TextUtils;
import android.util.Log;

import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.MyQB_AutoLoginActivity;

public class BaseQBActivity extends MyQB_AutoLoginActivity {
    private static final String TAG = BaseQBActivity.class.getSimpleName();
    protected String yourId;

    private HomeWatcher homeWatcher;

    @Override
    protected void onResume() {
        super.onResume();
        startListenerHomePress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopListenerHomePress();
    }

    private void startListenerHomePress() {
        homeWatcher = new HomeWatcher(this);
        homeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Log.e(TAG, "onHomePressed: ");
                // No server call is made while yourId is null or empty; this holds until a
                // subclass assigns it.
                if (!TextUtils.isEmpty(yourId)) {
                    ServerUtil.updateUserStatus(yourId, false);
                }
            }

            @Override
            public void onHomeLongPressed() {
            }
        });
        homeWatcher.startWatch();
    }

    private void stopListenerHomePress() {
        Log.e(TAG, "stopListenerHomePress: ");
        if (homeWatcher != null) {
            homeWatcher.stopWatch();
        }
    }
}
