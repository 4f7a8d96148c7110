/*
 * Sends one QuickBlox push event telling the given users who is calling. The request is
 * fire-and-forget: success is ignored and failure is only logged.
 */
package com.quickblox.sample.groupchatwebrtc.utils;

import android.util.Log;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.sample.core.CoreApp;
import com.velvatia.chat.R;

import java.util.ArrayList;

/**
 * Tells the callees by push that the caller is calling them.
 */
public class QB_PushNotificationSender {
    private static final String TAG = QB_PushNotificationSender.class.getSimpleName();

    private QB_PushNotificationSender() {
    }

    public static void sendPushMessage(ArrayList<Integer> recipients, String senderName) {
        // The recipients are copied into the SDK list type that QBEvent.setUserIds takes.
        StringifyArrayList<Integer> userIds = new StringifyArrayList<>();
        userIds.addAll(recipients);
        QBEvent event = new QBEvent();
        event.setUserIds(userIds);
        // senderName is formatted into the qb_push_calling string, and this needs CoreApp's
        // instance to exist.
        event.setMessage(CoreApp.getInstance().getString(R.string.qb_push_calling, senderName));
        QBPushNotifications.createEvent(event, new QBEntityCallbackImpl<QBEvent>() {
            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, "sendPushMessage: " + e.getMessage());
            }
        });
    }
}
