/*
 * Runs as a started Android service that turns Firebase Realtime Database events into
 * notifications. On creation it makes a notification channel and goes foreground (API 26+), then
 * mirrors three boolean flags from the "flag" node into local storage. Start commands find the
 * user, either from the intent's "user" extra or from stored data. They then listen on
 * messages/<userId> for unread chat changes and on each of the user's confession ids for likes and
 * comments. A shared time stamp mutes confession events for 15 seconds after each reattach. The
 * actions "offline" and "topic_notify" mark the user offline or reattach the confession listeners.
 */
package com.velvatia.chat.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.velvatia.chat.AppConfig;
import com.velvatia.chat.R;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.models.ChatHistory;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.ChatActivity;
import com.velvatia.chat.views.activity.MainActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class ChatService extends Service {

    private final String TAG = ChatService.class.getSimpleName();
    /**
     * Set once by getUser(Intent) and kept by later calls; every listener callback dereferences
     * it, so listeners are only attached after it is set.
     */
    private User user;

    /**
     * Becomes true only after the messages listener has been attached, so later start commands
     * skip the lookup and attach; while false, each start command retries.
     */
    boolean getUser = false;
    /**
     * Picasso holds its targets weakly: the avatar loads of notifications not yet posted are kept
     * here, or a garbage collection during the load drops the notification.
     */
    private final ArrayList<Target> mAvatarTargets = new ArrayList<>();
    /**
     * Shared by the foreground notification and every notification posted here; the channel itself
     * is created only on API 26+.
     */
    public static final String CHANNEL_ID = "MY_CH";


    /**
     * Listens on confession/<id>/userLike, where each child's value is read as the id string of
     * the user who liked.
     */
    private ChildEventListener userLikeChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
            Log.e("OnChildLikeAdded:like", dataSnapshot.toString());
            // The current user's own likes never produce a notification.
            if (!((String) dataSnapshot.getValue()).equals(user.getUserId())) {
                // skip the existing children replayed right after the listener is attached
                if (System.currentTimeMillis() - tempTimeFirstAttachedTopicNotifyListener > TIME_CHECK_FIRST_TIME_ATTACHED_NOTIFY) {
                    showOnlyMessNotification(getString(R.string.notify_someone_like));
                }
            }

        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };
    /**
     * Listens on confession/<id>/comments, where each child holds the author in its "userId"
     * field.
     */
    private ChildEventListener userCommentChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
            Log.e("OnChildCommentAdded:cmt", dataSnapshot.toString());
            if (!((String) dataSnapshot.child("userId").getValue()).equals(user.getUserId())) {
                // Same 15-second mute as the like listener, measured from the same shared stamp.
                if (System.currentTimeMillis() - tempTimeFirstAttachedTopicNotifyListener > TIME_CHECK_FIRST_TIME_ATTACHED_NOTIFY) {
                    showOnlyMessNotification(getString(R.string.notify_someone_comment));
                }
            }
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };
    /**
     * Written by setListenerUserTopicNotifications before its 2-second delayed attach, so the mute
     * window covers about 13 seconds after the listeners are actually added.
     */
    private long tempTimeFirstAttachedTopicNotifyListener;
    /**
     * 15 * 1000 = 15000 ms.
     */
    final long TIME_CHECK_FIRST_TIME_ATTACHED_NOTIFY = 15 * 1000;

    public ChatService() {
    }

    /**
     * Attached to messages/<userId>; only changed children are acted on, so newly added
     * conversation entries produce no notification.
     */
    private ChildEventListener childEventListener = new ChildEventListener() {

        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
            if (dataSnapshot != null) {
                // Only changes that leave "readed" false post a notification, so marking a chat
                // read does not notify again.
                boolean isReaded = (boolean) dataSnapshot.child("readed").getValue();
                if (!isReaded) {
                    ChatHistory chat = dataSnapshot.getValue(ChatHistory.class);
                    // The current user's id becomes the "my_id" extra of the notification's chat
                    // intent.
                    showNotification(user.getUserId(), chat);
                }
            }
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate:");
        // The channel must exist before startForeground, because the notification is built against
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build();
            // Foreground id 1; showOnlyMessNotification posts with id 0, so the two never replace
            // each other.
            startForeground(1, notification);
        }
        // Attached on every creation, independent of whether a user is known yet.
        startFlagListen(getApplicationContext());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    /**
     * When extras exist, user comes only from the "user" parcelable and the stored user is not
     * consulted. Only when the intent or its extras are absent does it fall back to AppUtils, and
     * with no stored user it shows a toast and stops.
     */
    public void getUser(Intent intent) {
        if (user == null) {
            Bundle bundle = null;
            if (intent != null) bundle = intent.getExtras();
            if (bundle != null) {
                user = bundle.getParcelable("user");
            } else {
                user = AppUtils.getUser(getApplicationContext());
                if (user == null) {
                    Toast.makeText(this, "can not find user", Toast.LENGTH_SHORT).show();
                    // stopSelf does not end this method; hasUser() below is false, so nothing is
                    // attached.
                    stopSelf();
                }
            }
        }
        // Initializes Firebase before the database reference is taken below.
        FirebaseApp.initializeApp(getApplicationContext());
        // An empty user id attaches nothing and leaves the getUser flag false for a retry.
        if (hasUser() && !TextUtils.isEmpty(user.getUserId())) {
            FirebaseDatabase.getInstance().getReference("messages").child(user.getUserId())
                    .addChildEventListener(childEventListener);
            getUser = true;
            //intent got here has user
            setListenerUserTopicNotifications();
        }
    }


    /**
     * Returns START_STICKY once a user is known, otherwise START_REDELIVER_INTENT so the system
     * redelivers the intent and its extras after a kill.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // "offline" only updates the server status, then continues to the normal lookup
                // below.
                if (action.equals("offline")) {
                    if (user != null) {
                        ServerUtil.updateUserStatus(user.getUserId(), false);
                    }
                } else if (action.equals("topic_notify")) {
                    // With a known user, "topic_notify" returns early and skips the lookup; with
                    // none it falls through to getUser.
                    if (user != null) {
                        setListenerUserTopicNotifications();
                        return hasUser() ? START_STICKY : START_REDELIVER_INTENT;
                    }
                }
            }
        }
        Log.e(TAG, "onStartCommand: ");
        if (!getUser) {
            getUser(intent);
        }
        return hasUser() ? START_STICKY : START_REDELIVER_INTENT;
    }

    /**
     * Reads the stored user through AppUtils rather than the field. An empty confession list
     * attaches nothing and leaves the time stamp unchanged. Removing before adding keeps one
     * registration of each listener per reference across repeated calls.
     */
    private void setListenerUserTopicNotifications() {
        User user = AppUtils.getUser(getApplicationContext());
        final ArrayList<String> userConfessionIds = user.getArrayListConfessionIds();
        if (userConfessionIds.size() > 0) {
            for (String confessionId : userConfessionIds) {
                FirebaseDatabase.getInstance().getReference("confession").child(confessionId).child("userLike").removeEventListener(userLikeChildEventListener);
                FirebaseDatabase.getInstance().getReference("confession").child(confessionId).child("comments").removeEventListener(userCommentChildEventListener);
            }
            // Stamped before the delay, so events replayed right after the attach fall inside the
            // 15-second mute.
            tempTimeFirstAttachedTopicNotifyListener = System.currentTimeMillis();
            // new Handler() uses the calling thread's Looper; service callbacks run on the main
            // thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (String confessionId : userConfessionIds) {
                        // Removed again here too: an earlier call's add may have run since the
                        // removals above.
                        FirebaseDatabase.getInstance().getReference("confession").child(confessionId).child("userLike").removeEventListener(userLikeChildEventListener);
                        FirebaseDatabase.getInstance().getReference("confession").child(confessionId).child("comments").removeEventListener(userCommentChildEventListener);
                        FirebaseDatabase.getInstance().getReference("confession").child(confessionId).child("userLike").addChildEventListener(userLikeChildEventListener);
                        FirebaseDatabase.getInstance().getReference("confession").child(confessionId).child("comments").addChildEventListener(userCommentChildEventListener);
                    }
                }
            }, 2_000);
        }
    }

    /**
     * Decides the START_STICKY / START_REDELIVER_INTENT choice and gates listener attachment.
     */
    private boolean hasUser() {
        return user != null;
    }

    /**
     * Text depends on mssType: TYPE_TEXT is the message itself, TYPE_STICKER a sticker, TYPE_IMAGE
     * a photo. Other values leave the layout's default text. It is posted once the avatar bitmap
     * loads, with the default avatar when the load fails.
     */
    public void showNotification(final String id, final ChatHistory chat) {
        Log.e(TAG, "showNotification: ");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // Built from R.layout.notification_layout, with the message, name, time and avatar views
        // filled in below.
        final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);

        switch (chat.getMssType()) {
            case AppConfig.TYPE_TEXT:
                contentView.setTextViewText(R.id.txt_mss, chat.getMss());
                break;
            case AppConfig.TYPE_STICKER:
                contentView.setTextViewText(R.id.txt_mss, getString(R.string.sent_you_a_sticker));
                break;
            case AppConfig.TYPE_IMAGE:
                contentView.setTextViewText(R.id.txt_mss, getString(R.string.sent_you_a_photo));
                break;
        }
        contentView.setTextViewText(R.id.txt_name, chat.getName());
        // The time shown is when the notification is built, not when the message was sent.
        contentView.setTextViewText(R.id.txt_time, AppUtils.getTimeInHouse(System.currentTimeMillis()));
        // ServerUtil hands back the avatar as an Object; concatenating it with "" turns it into
        // the URL string, and a null avatar becomes "null".
        Idelegate idelegate = new Idelegate() {
            @Override
            public void callBack(Object avatar, int position) {
                Picasso.with(ChatService.this).load(avatar + "").placeholder(R.drawable.account).noFade().into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The load has finished, so the strong reference kept for it is dropped.
                        mAvatarTargets.remove(this);
                        Bitmap bit = AppUtils.getCircularBitmap(bitmap);
                        contentView.setImageViewBitmap(R.id.img_avata, bit);
                        Intent chatIntent = new Intent(ChatService.this, ChatActivity.class);
                        chatIntent.putExtra("my_id", id);
                        chatIntent.putExtra("friend_id", chat.getU_id());
                        // The request code comes from the chat's notifiId and matches the notify
                        // id below, so a conversation reuses its PendingIntent.
                        // FLAG_UPDATE_CURRENT refreshes that intent's extras.
                        PendingIntent pendingIntent = PendingIntent.getActivity(ChatService.this, AppUtils.getNotifiId(chat.getNotifiId()), chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setAutoCancel(false)
                                .setCustomContentView(contentView)
                                .setOngoing(false)
                                .setSmallIcon(R.drawable.ic_chat)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setVibrate(new long[]{500, 0, 0, 500})
                                .setLights(Color.WHITE, 3000, 3000)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


                        NotificationManager managerCompat = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        int notifiId = AppUtils.getNotifiId(chat.getNotifiId());
                        Log.e(TAG, "notifiId: " + notifiId);
                        // Posting with an id already shown replaces that notification instead of
                        // adding one.
                        managerCompat.notify(notifiId, builder.build());

                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // Decodes the bundled default avatar and reuses the success path, so a
                        // failed load still posts the notification.
                        onBitmapLoaded(BitmapFactory.decodeResource(getResources(), R.drawable.account), null);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // Called as the load is submitted.
                        mAvatarTargets.add(this);
                    }
                });
            }
        };
        // The delegate above runs only if ServerUtil invokes its callBack.
        ServerUtil.displayUserImageAvatarOnNotification(chat.getU_id(), chat.getImg_url(), getApplicationContext(), contentView, idelegate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e(TAG, "onDestroy: ");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (user != null) {
            ServerUtil.updateUserStatus(user.getUserId(), false);
        }
        Log.e(TAG, "onTaskRemoved: ");
        if (Build.VERSION.SDK_INT == 19) AppUtils.restartService(getApplicationContext());
    }

    /**
     * Shows the current user's own name and avatar with the given text, and opens MainActivity
     * when tapped.
     */
    public void showOnlyMessNotification(String mess) {
        Log.e(TAG, "showNotification: ");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        contentView.setTextViewText(R.id.txt_mss, mess);
        contentView.setTextViewText(R.id.txt_name, user.getName());
        contentView.setTextViewText(R.id.txt_time, AppUtils.getTimeInHouse(System.currentTimeMillis()));

        // The load is asynchronous and its result only updates contentView; notify below runs
        // right after submitting it.
        Picasso.with(this).load(user.getImageUrl()).placeholder(R.drawable.account).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Bitmap bit = AppUtils.getCircularBitmap(bitmap);
                contentView.setImageViewBitmap(R.id.img_avata, bit);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
        Intent chatIntent = new Intent(ChatService.this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every such
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(ChatService.this, 0, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setAutoCancel(false)
                .setCustomContentView(contentView)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_chat)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{500, 0, 0, 500})
                .setLights(Color.WHITE, 3000, 3000)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


        NotificationManager managerCompat = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Fixed id 0, so each like or comment notification replaces the previous one.
        managerCompat.notify(0, builder.build());
    }

    /**
     * Mirrors three known keys of the "flag" node into local storage through AppUtils.saveBool,
     * and ignores other keys. onChildAdded covers the values present on attach, and onChildChanged
     * applies later edits the same way.
     */
    private void startFlagListen(final Context context) {
        //flag control
        FirebaseDatabase.getInstance().getReference("flag").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.e(TAG, "onChildAdded:mss" + dataSnapshot);
                if (dataSnapshot.getKey().equals("useImageComment")) {
                    boolean useImageComment = (boolean) dataSnapshot.getValue();
                    AppUtils.saveBool(context, "useImageComment", useImageComment);
                }
                if (dataSnapshot.getKey().equals("useImageConfession")) {
                    boolean useImageConfession = (boolean) dataSnapshot.getValue();
                    AppUtils.saveBool(context, "useImageConfession", useImageConfession);
                }
                if (dataSnapshot.getKey().equals("useImageMessage")) {
                    boolean useImageMessage = (boolean) dataSnapshot.getValue();
                    AppUtils.saveBool(context, "useImageMessage", useImageMessage);
                }

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.e(TAG, "onChildChanged:mss" + dataSnapshot);
                if (dataSnapshot.getKey().equals("useImageComment")) {
                    boolean useImageComment = (boolean) dataSnapshot.getValue();
                    AppUtils.saveBool(context, "useImageComment", useImageComment);
                }
                if (dataSnapshot.getKey().equals("useImageConfession")) {
                    boolean useImageConfession = (boolean) dataSnapshot.getValue();
                    AppUtils.saveBool(context, "useImageConfession", useImageConfession);
                }
                if (dataSnapshot.getKey().equals("useImageMessage")) {
                    boolean useImageMessage = (boolean) dataSnapshot.getValue();
                    AppUtils.saveBool(context, "useImageMessage", useImageMessage);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

}
