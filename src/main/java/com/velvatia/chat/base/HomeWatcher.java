/*
 * Turns the system's close-dialogs broadcast into listener calls. A "homekey" reason calls
 * onHomePressed, "recentapps" calls onHomeLongPressed, and any other reason is ignored.
 */
package com.velvatia.chat.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Watches the Home and recent-apps keys through the ACTION_CLOSE_SYSTEM_DIALOGS broadcast.
 */
public class HomeWatcher {
    private static final String TAG = HomeWatcher.class.getSimpleName();
    private static final String KEY_REASON = "reason";
    private static final String REASON_HOME = "homekey";
    private static final String REASON_RECENT_APPS = "recentapps";
    private Context mContext;
    private IntentFilter mFilter;
    private OnHomePressedListener mListener;
    private InnerReceiver mReceiver;

    public HomeWatcher(Context context) {
        mContext = context;
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    /**
     * Set the listener before calling startWatch. The receiver is created only here, so startWatch
     * and stopWatch do nothing until this has been called.
     */
    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
        mReceiver = new InnerReceiver();
    }

    public void startWatch() {
        if (mReceiver != null) {
            // The receiver is registered on the context given to the constructor, so pair each
            // startWatch with a stopWatch on that same object.
            mContext.registerReceiver(mReceiver, mFilter);
        }
    }

    public void stopWatch() {
        if (mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "stopWatch: " + e.getMessage());
            }
        }
    }

    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(KEY_REASON);
            // Broadcasts without a reason are dropped, and so are broadcasts after the listener
            // was set to null.
            if (reason == null || mListener == null) {
                return;
            }
            if (reason.equals(REASON_HOME)) {
                mListener.onHomePressed();
            } else if (reason.equals(REASON_RECENT_APPS)) {
                mListener.onHomeLongPressed();
            }
        }
    }
}
