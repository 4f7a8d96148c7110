/*
 * Base activity that reports the current user's online status to the server and sets the inherited
 * isHienThiQcBanner flag to false. On each resume it marks mUser online and starts a HomeWatcher
 * whose Home-press callback marks mUser offline. On pause the watcher is stopped. mUser is never
 * assigned here, so subclasses must set it before any status update can happen.
 */
package com.velvatia.chat.base;

import android.os.Bundle;
import android.util.Log;

import com.velvatia.chat.ads.MyBaseActivityWithAds;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.ServerUtil;

/**
 * Custom activity base. This activity must be extended to check user status
 */
public class BaseActivity extends MyBaseActivityWithAds {
    private static final String TAG = BaseActivity.class.getSimpleName();
    protected User mUser;

    private HomeWatcher homeWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so this value applies to every subclass screen.
        isHienThiQcBanner = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while mUser is still null, such as before a subclass has loaded the user.
        if (mUser != null) {
            ServerUtil.updateUserStatus(mUser.getUserId(), true);
        }
        startListenerHomePress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopListenerHomePress();
    }

    private void startListenerHomePress() {
        // A new watcher is created on every resume; onPause always comes first and stops the
        // previous one, so only one watcher is active at a time.
        homeWatcher = new HomeWatcher(this);
        homeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Log.e(TAG, "onHomePressed: ");
                if (mUser != null) {
                    ServerUtil.updateUserStatus(mUser.getUserId(), false);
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
