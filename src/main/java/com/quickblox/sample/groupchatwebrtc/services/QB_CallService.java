/*
 * Runs a QuickBlox chat login for a caller that cannot wait on it directly. start packs the user
 * and a PendingIntent into the start intent, onStartCommand unpacks them, and the login callback
 * sends the outcome back through that PendingIntent. A caller that made the PendingIntent with
 * Activity.createPendingResult receives the outcome in onActivityResult with result code 1002.
 */
package com.quickblox.sample.groupchatwebrtc.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

/**
 * Logs the QuickBlox user into chat and answers through the PendingIntent it was started with:
 * result code 1002, extras login_result (boolean) and login_error_message.
 */
public class QB_CallService extends Service {
    private static final String TAG = QB_CallService.class.getSimpleName();
    private static final String EXTRA_QB_USER = "qb_user";
    private static final String EXTRA_PENDING_INTENT = "pending_intent";
    private static final int LOGIN_RESULT_CODE = 1002;
    private static final String EXTRA_LOGIN_RESULT = "login_result";
    private static final String EXTRA_LOGIN_ERROR_MESSAGE = "login_error_message";

    public static void start(Context context, QBUser qbUser, PendingIntent pendingIntent) {
        Intent intent = new Intent(context, QB_CallService.class);
        intent.putExtra(EXTRA_QB_USER, qbUser);
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        context.startService(intent);
    }

    /**
     * A null intent is skipped. START_NOT_STICKY means the system does not recreate the service
     * after killing it, so an interrupted login is not redone.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            QBUser qbUser = (QBUser) intent.getSerializableExtra(EXTRA_QB_USER);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
            loginToChat(qbUser, pendingIntent);
        }
        return START_NOT_STICKY;
    }

    private void loginToChat(QBUser qbUser, final PendingIntent pendingIntent) {
        // The login is asynchronous, so the answer is sent from the callback after this method has
        // returned.
        QBChatService.getInstance().login(qbUser, new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle params) {
                sendLoginResult(pendingIntent, true, null);
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, "loginToChat: " + e.getMessage());
                // On failure the SDK's message goes out as login_error_message with login_result
                // false; on success that extra is null.
                sendLoginResult(pendingIntent, false, e.getMessage());
            }
        });
    }

    private void sendLoginResult(PendingIntent pendingIntent, boolean isSuccess, String errorMessage) {
        if (pendingIntent == null) {
            // Activity.createPendingResult gives null on hosts without an activity manager.
            Log.e(TAG, "sendLoginResult: no PendingIntent to answer through");
            return;
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_LOGIN_RESULT, isSuccess);
        result.putExtra(EXTRA_LOGIN_ERROR_MESSAGE, errorMessage);
        try {
            // send fills this intent's extras and the result code into the PendingIntent before
            // firing it. CanceledException means the target no longer accepts results, and the
            // answer is then only logged.
            pendingIntent.send(this, LOGIN_RESULT_CODE, result);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendLoginResult: " + e.getMessage());
        }
    }

    /**
     * Returning null means the service cannot be bound; it is reached only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
