/*
 * Lays out the status text and the start button, then runs the inherited QuickBlox sign-up or
 * login, whose two callbacks update the screen with the outcome. Only success enables the button.
 * A failed login leaves the button as the layout set it and reports the failure with the status
 * text and a toast.
 */
package com.velvatia.chat.duy_videochat;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatia.chat.R;
import com.velvatia.chat.listener.OnQuickBloxLoginListener;
import com.velvatia.chat.views.MyQB_AutoLoginActivity;

/**
 * The random video chat screen: logs the app user into the shared QuickBlox room, then its button
 * opens LoadingVideoCallActivity, which calls someone online in that room.
 */
public class NewHomeActivity extends MyQB_AutoLoginActivity {
    private static final String TAG = NewHomeActivity.class.getSimpleName();
    private TextView mTxtStatus;
    private Button mBtnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_home);
        mTxtStatus = findViewById(R.id.txt_video_chat_status);
        mBtnStart = findViewById(R.id.btn_start_video_chat);
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap opens a new LoadingVideoCallActivity, and this screen is not finished.
                startActivity(new Intent(NewHomeActivity.this, LoadingVideoCallActivity.class));
            }
        });

        signUpOrLoginUserToQuickBloxAPI(new OnQuickBloxLoginListener() {
            @Override
            public void onSuccess() {
                mTxtStatus.setText(R.string.qb_video_chat_ready);
                // This is the only place that enables the button, after the login has succeeded.
                mBtnStart.setEnabled(true);
            }

            @Override
            public void onError() {
                Log.e(TAG, "QuickBlox login failed");
                mTxtStatus.setText(R.string.qb_video_chat_login_failed);
                Toast.makeText(NewHomeActivity.this, R.string.qb_video_chat_login_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
