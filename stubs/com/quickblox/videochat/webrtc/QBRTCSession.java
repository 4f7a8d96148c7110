package com.quickblox.videochat.webrtc;

import java.util.List;

/**
 * Stand-in for the QuickBlox SDK's call session, without media: it keeps the opponents and the
 * conference type, and goes from NEW to ACTIVE (startCall) to CLOSED (hangUp).
 */
public class QBRTCSession {
    public enum State {
        NEW,
        ACTIVE,
        CLOSED
    }

    private final List<Integer> mOpponents;
    private final QBRTCTypes.QBConferenceType mConferenceType;
    private State mState = State.NEW;

    QBRTCSession(List<Integer> opponents, QBRTCTypes.QBConferenceType conferenceType) {
        mOpponents = opponents;
        mConferenceType = conferenceType;
    }

    public List<Integer> getOpponents() {
        return mOpponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return mConferenceType;
    }

    public State getState() {
        return mState;
    }

    /** Calls the opponents; only a new session starts. */
    public void startCall() {
        if (mState == State.NEW) {
            mState = State.ACTIVE;
        }
    }

    public void hangUp() {
        mState = State.CLOSED;
    }
}
