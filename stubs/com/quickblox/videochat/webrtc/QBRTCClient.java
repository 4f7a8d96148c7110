package com.quickblox.videochat.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the QuickBlox SDK's video chat client: creates call sessions (QBRTCSession); there
 * is no media device.
 */
public class QBRTCClient {
    private static QBRTCClient sInstance;

    public static synchronized QBRTCClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new QBRTCClient();
        }
        return sInstance;
    }

    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents,
                                                      QBRTCTypes.QBConferenceType conferenceType) {
        return new QBRTCSession(new ArrayList<>(opponents), conferenceType);
    }
}
