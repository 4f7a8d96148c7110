/*
 * Turns a broadcast intent into a status-bar notification. onReceive reads an integer type extra.
 * For the one type it handles, pushNotify posts a notification on the ChatService channel, titled
 * with the app name and saying that a confession is validated. Tapping the notification opens
 * MainActivity.
 */
package com.velvatia.chat.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.velvatia.chat.R;
import com.velvatia.chat.service.ChatService;
import com.velvatia.chat.views.activity.MainActivity;

public class AlarmNotifyReceiver extends BroadcastReceiver {
    public static final String KEY_TYPE = "type";
    public static final int TYPE_VALIDATE_FAKE_CONFESSION = 1;
    /**
     * Passed as the id to notify. Posting again with an id that is still shown replaces that
     * notification instead of adding a second one.
     */
    public static int mNotificationId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing extra yields 0, which matches no case, so the broadcast is ignored.
            int type = intent.getIntExtra(KEY_TYPE, 0);
            switch (type) {
                case TYPE_VALIDATE_FAKE_CONFESSION:
                    pushNotify(context.getString(R.string.app_name), context, context.getString(R.string.confession_is_validated));
                    break;
            }
        }
    }

    private void pushNotify(String title, Context context, String msg) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, ChatService.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher512)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setDefaults(Notification.DEFAULT_SOUND
                                | Notification.DEFAULT_VIBRATE)
                        .setOngoing(false);

        Intent intent = new Intent(context, MainActivity.class);

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
        // reused and its extras are replaced.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }
}
