/*
 * Checks that screens mark the signed-in user online when shown and offline when the home key is
 * pressed. It does this by reading users/<uid>/online and checkTime of users/<uid>/timeStamp from
 * the database replacement. Each test first calls away(), which sets the user offline with an old
 * timestamp, then shows a screen. It simulates key presses with the close-system-dialogs broadcast
 * and its reason extra. One test routes the offline step through ChatService's OFFLINE start
 * intent, and another checks the service when its task is removed.
 */
package com.velvatia.chat.base;

import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;
import com.velvatia.chat.AppConfig;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.models.User;
import com.velvatia.chat.service.ChatService;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.ChatActivity;
import com.velvatia.chat.views.activity.MainActivity;
import com.velvatia.chat.views.activity.UserAllConfessionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BaseActivityTest extends AppTestBase {
    /**
     * Set by away(); presence() reads under this id, so away() must run before presence() in every
     * test.
     */
    private String mUserId;

    private User away() throws Exception {
        User me = signedIn("me@example.com", "Me");
        mUserId = me.getUserId();
        ServerUtil.updateUserStatus(mUserId, false);
        // An old timestamp, so a later check can see that a shown screen wrote a new one.
        FirebaseDatabase.getInstance().getReference("users/" + mUserId + "/timeStamp").setValue("1000");
        idle();
        return me;
    }

    private String presence() {
        // Joins the online flag and checkTime's verdict on the stored timestamp against now; for
        // example "false|true" means offline with checkTime true.
        return read("users/" + mUserId + "/online") + "|" + ServerUtil.checkTime((String) read("users/" + mUserId + "/timeStamp"), System.currentTimeMillis());
    }

    private void press(String reason) {
        // Sent to the app's registered receivers; the reason extra separates "homekey" from
        // "recentapps", and only the former is expected to change presence.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        idle();
    }

    @Test
    public void screenGoesOnlineOnResumeAndOfflineOnHome() throws Exception {
        away();
        ActivityController<UserAllConfessionActivity> screen = Robolectric.buildActivity(UserAllConfessionActivity.class).setup();
        idle();
        assertEquals("true|true", presence());
        press("recentapps");
        assertEquals("true|true", presence());
        press("homekey");
        assertEquals("false|true", presence());
        // Once paused, the screen no longer reacts to home, so an online status set after the
        // pause survives the key press.
        screen.pause();
        ServerUtil.updateUserStatus(mUserId, true);
        press("homekey");
        assertEquals("true|true", presence());
    }

    @Test
    public void mainScreenGoesOfflineOnHomeThroughTheService() throws Exception {
        User me = away();
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, new Intent().putExtra("user", me)).create().startCommand(0, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals("true|true", presence());
        // Clears earlier starts so the next started service is the one sent for the home key.
        shadowOf(app).clearStartedServices();
        press("homekey");
        Intent offline = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.class.getName() + "|" + AppConfig.OFFLINE, offline.getComponent().getClassName() + "|" + offline.getAction());
        // Robolectric only records started services, so the recorded OFFLINE intent is delivered
        // to the running service by hand.
        service.withIntent(offline).startCommand(0, 2);
        idle();
        assertEquals("false|true", presence());
        // Pausing and resuming the main screen puts the user back online.
        main.pause().resume();
        idle();
        assertEquals("true|true", presence());
    }

    @Test
    public void chatGoesOfflineOnHomeAndServiceWhenTaskRemoved() throws Exception {
        User me = away();
        Intent chat = new Intent().putExtra("my_id", mUserId).putExtra("friend_id", registered("friend-1", "Friend").getUserId());
        Robolectric.buildActivity(ChatActivity.class, chat).setup();
        idle();
        assertEquals("true|true", presence());
        press("homekey");
        assertEquals("false|true", presence());

        ServerUtil.updateUserStatus(mUserId, true);
        // The service is started while the user is online; removing its task must turn the online
        // flag off, and only the flag is checked.
        ChatService service = Robolectric.buildService(ChatService.class, new Intent().putExtra("user", me)).create().startCommand(0, 1).get();
        idle();
        service.onTaskRemoved(new Intent());
        idle();
        assertTrue(presence().startsWith("false"));
    }
}
