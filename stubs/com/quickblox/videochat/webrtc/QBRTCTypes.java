package com.quickblox.videochat.webrtc;

/**
 * Stand-in for the QuickBlox SDK's video chat types: the conference type of a call.
 */
public final class QBRTCTypes {
    private QBRTCTypes() {
    }

    public enum QBConferenceType {
        QB_CONFERENCE_TYPE_VIDEO,
        QB_CONFERENCE_TYPE_AUDIO
    }
}
