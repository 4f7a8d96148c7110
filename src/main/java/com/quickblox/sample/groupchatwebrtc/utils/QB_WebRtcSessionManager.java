/*
 * One process-wide holder of the current call session. Whoever creates a session stores it here,
 * and QB_CallActivity reads it and later clears it.
 */
package com.quickblox.sample.groupchatwebrtc.utils;

import android.content.Context;

import com.quickblox.videochat.webrtc.QBRTCSession;

/**
 * Holds the current call session between the screen that creates it and QB_CallActivity.
 */
public class QB_WebRtcSessionManager {
    private static QB_WebRtcSessionManager sInstance;
    private QBRTCSession mCurrentSession;

    private QB_WebRtcSessionManager() {
    }

    /**
     * The context is not used, and every call returns the same instance.
     */
    public static synchronized QB_WebRtcSessionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new QB_WebRtcSessionManager();
        }
        return sInstance;
    }

    public QBRTCSession getCurrentSession() {
        return mCurrentSession;
    }

    public void setCurrentSession(QBRTCSession session) {
        mCurrentSession = session;
    }
}
