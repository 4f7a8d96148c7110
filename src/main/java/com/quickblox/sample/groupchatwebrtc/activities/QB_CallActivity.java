/*
 * Shows the call that another screen left in QB_WebRtcSessionManager and ends it when this screen
 * is finished. The extra set by start decides whether this screen starts the call. The hang-up
 * button only finishes the activity, and onDestroy does the hanging up, so every way of closing
 * the screen ends the call the same way.
 */
package com.quickblox.sample.groupchatwebrtc.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quickblox.sample.groupchatwebrtc.utils.QB_WebRtcSessionManager;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.velvatia.chat.R;

/**
 * The call screen for the current session of QB_WebRtcSessionManager: shows the call type and the
 * opponents, starts an outgoing call, and hangs up when the button is tapped or the screen closes.
 */
public class QB_CallActivity extends AppCompatActivity {
    private static final String TAG = QB_CallActivity.class.getSimpleName();
    private static final String EXTRA_IS_INCOMING_CALL = "is_incoming_call";
    private QBRTCSession mSession;

    public static void start(Context context, boolean isIncomingCall) {
        Intent intent = new Intent(context, QB_CallActivity.class);
        intent.putExtra(EXTRA_IS_INCOMING_CALL, isIncomingCall);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qb_activity_call);
        mSession = QB_WebRtcSessionManager.getInstance(this).getCurrentSession();
        // With no session there is nothing to show. Finishing here leaves mSession null, so
        // onDestroy skips the hang-up.
        if (mSession == null) {
            Log.e(TAG, "onCreate: no current session");
            finish();
            return;
        }
        TextView txtCallType = findViewById(R.id.txt_call_type);
        txtCallType.setText(mSession.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                ? R.string.qb_video_call : R.string.qb_audio_call);
        TextView txtOpponents = findViewById(R.id.txt_call_opponents);
        // The session's opponents are joined with ", ", so a list of 12 and 34 shows as "12, 34"
        // inside the formatted string.
        txtOpponents.setText(getString(R.string.qb_call_opponents, TextUtils.join(", ", mSession.getOpponents())));
        findViewById(R.id.btn_hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only an outgoing call is started here; an incoming one was started by the caller.
        if (!getIntent().getBooleanExtra(EXTRA_IS_INCOMING_CALL, false)) {
            mSession.startCall();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed only to be recreated, as on
        // rotation, so the call is hung up only when the screen really closes.
        if (isFinishing() && mSession != null) {
            mSession.hangUp();
            QB_WebRtcSessionManager manager = QB_WebRtcSessionManager.getInstance(this);
            // The manager is cleared only if it still holds this session, so a newer session
            // stored by another screen is kept.
            if (manager.getCurrentSession() == mSession) {
                manager.setCurrentSession(null);
            }
        }
    }
}
