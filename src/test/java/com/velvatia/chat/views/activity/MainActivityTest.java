/*
 * Runs the main screen against the test database and checks its tabs, the two one-time tooltips,
 * the random-chat and video-chat menu items, how random chat picks a partner, and the sign-out of
 * a blocked user. Each test seeds users and BlockUsers entries before start, because the screen
 * reads them at startup. start then lets pending work run so the screen has reacted before any
 * assertion.
 */
package com.velvatia.chat.views.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.velvatia.chat.AppConfig;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.duy_videochat.NewHomeActivity;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {


    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Checks that the newest popup is showing with the given text, taps it and checks that it
     * closed; the popup is returned so a later start can be compared with it.
     */
    private PopupWindow tapTooltip(String text) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(text, ((TextView) popup.getContentView()).getText().toString());
        popup.getContentView().performClick();
        idle();
        assertFalse(popup.isShowing());
        return popup;
    }

    /**
     * Clicks the random chat item and returns the FRIEND_ID of the chat it opened, or null when it
     * opened nothing.
     */
    private String randomChatPartner(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_random_chat);
        idle();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        return chat == null ? null : chat.getStringExtra(AppConfig.FRIEND_ID);
    }

    @Test
    public void mainScreenShowsTabsGuidesOnceAndOpensChats() throws Exception {
        signedIn("me@example.com", "Me");
        registered("other-user-1", "Other");
        // BlockUsers gets an entry that is not the signed-in user, so the list exists but blocks
        // nobody here.
        FirebaseDatabase.getInstance().getReference("BlockUsers/0").setValue("someone-else");
        MainActivity activity = start();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals("Confessions|Chats|Account", tabs.getTabAt(0).getText() + "|" + tabs.getTabAt(1).getText() + "|" + tabs.getTabAt(2).getText());
        // No dialog appears for a user who is not blocked.
        assertNull(ShadowDialog.getLatestDialog());
        // The confession tip comes first, and tapping it brings up the chat tip.
        tapTooltip(activity.getString(R.string.tooltip_add_new_confession));
        PopupWindow chatTip = tapTooltip(activity.getString(R.string.tooltip_chat));
        assertTrue(AppUtils.getBool(app, AppConfig.GUILDE_CONFESS) && AppUtils.getBool(app, AppConfig.GUILDE_CHAT));
        // Once both guide flags are saved, a second start shows no new popup, so the newest popup
        // is still the chat tip.
        start();
        assertEquals(chatTip, shadowOf(app).getLatestPopupWindow());

        // The only other registered user is the one picked.
        assertEquals("other-user-1", randomChatPartner(activity));
        shadowOf(activity).clickMenuItem(R.id.action_video_chat);
        assertEquals(NewHomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void randomChatSkipsSelfAndOfflineAndPrefersRecentlyActive() throws Exception {
        signedIn("me@example.com", "Me");
        registered("offline-user", "Away");
        FirebaseDatabase.getInstance().getReference("users/offline-user/online").setValue(false);
        MainActivity activity = start();
        // With only an offline user besides the signed-in one, no chat opens and the no-user toast
        // shows.
        assertNull(randomChatPartner(activity));
        assertEquals(activity.getString(R.string.no_user_online), ShadowToast.getTextOfLatestToast());

        Set<String> recent = new HashSet<>();
        // Users 0 to 10, eleven in all, get a timeStamp ten minutes (600000 ms) old, while users
        // 11 to 20, ten in all, are left as registered and collected as recent.
        for (int i = 0; i < 21; i++) {
            User user = registered("user-" + i, "User " + i);
            if (i < 11) {
                FirebaseDatabase.getInstance().getReference("users/user-" + i + "/timeStamp").setValue("" + (System.currentTimeMillis() - 600000));
            } else {
                recent.add(user.getUserId());
            }
        }
        // Ten draws in a row must each land among the ten recent users, so the stale ones are not
        // picked while recent ones exist.
        for (int i = 0; i < 10; i++) {
            assertTrue(recent.contains(randomChatPartner(activity)));
        }
    }

    @Test
    public void blockedUserIsSignedOut() throws Exception {
        User me = signedIn("me@example.com", "Me");
        // Putting the signed-in user's own id in BlockUsers triggers the blocked dialog at start.
        FirebaseDatabase.getInstance().getReference("BlockUsers/0").setValue(me.getUserId());
        MainActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.user_blocked), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog signs out of Firebase, clears the stored user id, opens
        // LoginActivity and finishes this screen.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AppUtils.getUser(app).getUserId());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
