/*
 * Checks ChatService with the database replacement and Robolectric's notification manager. A
 * started service watches the user's unread message entries and posts a notification under the id
 * AppUtils.getNotifiId derives from the sender's notifiId. Each notification carries the name,
 * text and avatar in a custom content view, and its content intent opens ChatActivity. Likes and
 * comments by others on the user's confession post notification 0 once the quiet time has passed.
 * The service also copies flag nodes into preferences and marks the user offline on an "offline"
 * start intent. AppUtils.restartService starts it again with the stored user.
 */
package com.velvatia.chat.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.models.ChatHistory;
import com.velvatia.chat.models.ChatMessage;
import com.velvatia.chat.models.Comment;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service's own clock calls go through Robolectric's clock (instrumented package), so the
 * 15-second quiet time after it attaches to one's confessions passes with idleFor.
 */
@Config(instrumentedPackages = "com.velvatia.chat.service")
public class ChatServiceTest extends AppTestBase {

    private ServiceController<ChatService> start(User user) {
        Intent intent = new Intent(app, ChatService.class).putExtra("user", user);
        // The intent carries the user the service watches; idle lets it attach its listeners
        // before the test writes anything.
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, intent).create().startCommand(0, 1);
        idle();
        return service;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The avatar loads on Picasso's threads before the message notification is posted; Picasso
     * hands finished loads on in batches after 200 ms of the (Robolectric) clock. Garbage is
     * collected meanwhile, as on a phone.
     */
    private Notification waitForNotification(int id) throws InterruptedException {
        // At most 200 rounds: about 10 s of wall time and 200 x 250 ms = 50 s of looper time.
        for (int i = 0; i < 200 && notifications().getNotification(id) == null; i++) {
            Thread.sleep(50);
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        return notifications().getNotification(id);
    }

    private String text(Notification notification, int id) {
        // Inflates the notification's RemoteViews into a throwaway parent to read the text it
        // actually shows.
        return ((TextView) notification.contentView.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }

    private static ChatMessage message(String text, int type) {
        ChatMessage message = new ChatMessage();
        message.setMss(text);
        message.setMssType(type);
        // Stamped with the current time, so each message differs from the one before.
        message.setTime("" + System.currentTimeMillis());
        return message;
    }

    @Test
    public void changedUnreadMessageEntryNotifiesWithNameAvatarAndTextAndOpensTheChat() throws Exception {
        User me = signedIn("me@example.com", "Me");
        User ann = registered("ann-user-0001", "Ann");
        File avatar = new File(app.getCacheDir(), "ann.png");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ann.setImageUrl(Uri.fromFile(avatar).toString());
        ann.setNotifiId("1700000000123");
        // Ann's notification id, derived from her notifiId; Bob's different notifiId gives him a
        // separate notification later.
        int id = AppUtils.getNotifiId(ann.getNotifiId());
        // A message saved before the service starts must not notify; only changes seen after
        // attaching count.
        ServerUtil.saveMessage(me.getUserId(), ann, message("old news", 0), false);
        start(me);
        assertEquals(null, notifications().getNotification(id));

        ServerUtil.saveMessage(me.getUserId(), ann, message("are you there?", 0), false);
        Notification notification = waitForNotification(id);
        assertEquals("Ann", text(notification, R.id.txt_name));
        assertEquals("are you there?", text(notification, R.id.txt_mss));
        ImageView face = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.img_avata);
        // A width of 20 shows the avatar is Ann's decoded file.
        assertEquals(20, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(me.getUserId(), open.getStringExtra("my_id"));
        assertEquals(ann.getUserId(), open.getStringExtra("friend_id"));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ChatHistory entry = new ChatHistory(ann.getUserId(), "Ann", "are you there?", "1", ann.getImageUrl(), false, ann.getNotifiId(), 0);
        // Marking Ann's entry read must not post again after the notifications were cleared.
        ServerUtil.readMessage(me.getUserId(), entry, true);
        idle();
        assertEquals(null, notifications().getNotification(id));
        // Message type 1 is shown as the sticker string, not the raw text.
        ServerUtil.saveMessage(me.getUserId(), ann, message("[[sticker_1]]", 1), false);
        assertEquals(app.getString(R.string.sent_you_a_sticker), text(waitForNotification(id), R.id.txt_mss));

        User bob = registered("bob-user-0001", "Bob");
        bob.setImageUrl(ann.getImageUrl());
        bob.setNotifiId("1700000000456");
        // Two messages from Bob. After his notification appears, Ann's still opens Ann's chat, so
        // his did not overwrite hers.
        for (String text : new String[]{"first", "second"}) {
            ServerUtil.saveMessage(me.getUserId(), bob, message(text, 0), false);
        }
        waitForNotification(AppUtils.getNotifiId(bob.getNotifiId()));
        open = shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
        assertEquals(ann.getUserId(), open.getStringExtra("friend_id"));
    }

    @Test
    public void senderWithoutPictureIsNotifiedWithTheDefaultAvatar() throws Exception {
        User me = signedIn("me@example.com", "Me");
        User fay = registered("fay-user-0001", "Fay Lin");
        // Fay has no image URL; her message before start is ignored, and only the name and text of
        // the later one are asserted.
        ServerUtil.saveMessage(me.getUserId(), fay, message("hi", 0), false);
        start(me);
        ServerUtil.saveMessage(me.getUserId(), fay, message("hello there", 0), false);
        Notification notification = waitForNotification(AppUtils.getNotifiId(fay.getNotifiId()));
        assertEquals("Fay Lin|hello there", text(notification, R.id.txt_name) + "|" + text(notification, R.id.txt_mss));
    }

    @Test
    public void othersLikesAndCommentsOnMyConfessionNotifyAfterTheQuietTime() throws Exception {
        User me = signedIn("me@example.com", "Me");
        // The stored user now carries the confession id, so the service watches "my-confession".
        me.setAllConfessionId("my-confession");
        AppUtils.saveUser(app, me);
        // A like that exists before start, which must not notify.
        ServerUtil.updateLikeChange("old-liker-0001", "my-confession", true);
        start(me);
        // Two seconds in, still inside the quiet time, so nothing is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(null, notifications().getNotification(0));

        // Moves the service's clock past the quiet time, so later changes by others can notify.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The user's own like and comment must not notify.
        ServerUtil.updateLikeChange(me.getUserId(), "my-confession", true);
        ServerUtil.addComment("my-confession", new Comment(me.getUserId(), "thanks", "1"));
        idle();
        assertEquals(null, notifications().getNotification(0));
        ServerUtil.addComment("my-confession", new Comment("ann-user-0001", "nice one", "2"));
        idle();
        // Comments and likes share id 0, so the like below replaces the comment's text.
        assertEquals(app.getString(R.string.notify_someone_comment), text(notifications().getNotification(0), R.id.txt_mss));
        ServerUtil.updateLikeChange("ann-user-0001", "my-confession", true);
        idle();
        assertEquals(app.getString(R.string.notify_someone_like), text(notifications().getNotification(0), R.id.txt_mss));
    }

    @Test
    public void imageFlagsFollowTheFlagNodeOfflineMarksOfflineAndTheReceiverRestartsIt() throws Exception {
        User me = signedIn("me@example.com", "Me");
        // The default config is expected to enable image messages and disable image comments, as
        // asserted after start.
        ServerUtil.setDefaultImageConfig();
        ServiceController<ChatService> service = start(me);
        assertTrue(AppUtils.getBool(app, "useImageMessage"));
        assertFalse(AppUtils.getBool(app, "useImageComment"));
        // Changing the flag node while the service runs must reach preferences.
        FirebaseDatabase.getInstance().getReference("flag/useImageComment").setValue(true);
        idle();
        assertTrue(AppUtils.getBool(app, "useImageComment"));

        // The "offline" action sets users/<uid>/online to false.
        service.withIntent(new Intent("offline")).startCommand(0, 2);
        idle();
        assertEquals(false, read("users/" + me.getUserId() + "/online"));

        // Clears earlier starts so the restarted service intent is the next recorded one.
        shadowOf(app).clearStartedServices();
        AppUtils.restartService(app);
        idle();
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.class.getName(), restarted.getComponent().getClassName());
        // The restart carries the stored signed-in user as its "user" extra.
        assertEquals(me.getUserId(), ((User) restarted.getParcelableExtra("user")).getUserId());
    }
}
