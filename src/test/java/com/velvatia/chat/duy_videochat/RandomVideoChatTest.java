/*
 * Checks random video chat against an in-process QuickBlox server. With the server unreachable,
 * the home screen reports a failed login. Once reachable, it signs in with the room tag and
 * enables the start button. The start intent opens LoadingVideoCallActivity, which queries the
 * room users' chat activity off the main thread. The test polls until an error snackbar appears or
 * the screen finishes. When alone, the error's action closes the screen. With others but none
 * recently active, the action leaves it open. With one recent user, it starts a call to that user
 * only.
 */
package com.velvatia.chat.duy_videochat;

import android.content.Intent;
import android.widget.TextView;

import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.server.QBInProcessServer;
import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.sample.groupchatwebrtc.activities.QB_CallActivity;
import com.quickblox.sample.groupchatwebrtc.utils.QB_WebRtcSessionManager;
import com.quickblox.users.model.QBUser;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.views.activity.ChatActivityCallTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RandomVideoChatTest extends AppTestBase {

    /** Someone in the random video chat room on another phone, last active in chat at chatTime (0: never). */
    private static QBUser inRoom(String name, long chatTime) throws Exception {
        QBUser user = new QBUser();
        user.setLogin(name + "@example.com");
        user.setPassword("pw");
        user.setFullName(name);
        StringifyArrayList<String> tags = new StringifyArrayList<>();
        // The same tag the home screen's login is asserted to carry below.
        tags.add("comvelvati");
        user.setTags(tags);
        QBInProcessServer.signUp(user);
        QBUser signedIn = QBInProcessServer.signIn(user);
        // chatTime 0 skips the chat login, so this user has no chat activity at all.
        if (chatTime > 0) {
            QBInProcessServer.chatLogin(user, chatTime);
        }
        return signedIn;
    }

    private static LoadingVideoCallActivity search(Intent intent) throws Exception {
        return answered(Robolectric.buildActivity(LoadingVideoCallActivity.class, intent).setup().get());
    }

    /** The users' chat activity is asked off the main thread: waits for the error or the call. */
    private static LoadingVideoCallActivity answered(LoadingVideoCallActivity loading) throws Exception {
        idle();
        // Up to 250 rounds of 20 ms, about 5 s of wall time, ending early once the screen finishes
        // or the snackbar text view exists.
        for (int i = 0; i < 250 && !loading.isFinishing()
                && loading.findViewById(android.support.design.R.id.snackbar_text) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return loading;
    }

    @Test
    public void loginInRoomThenCallsOnlySomeoneRecentlyActive() throws Exception {
        // Runs ChatActivityCallTest's emptyQuickBlox on a fresh instance, since this class does
        // not extend that test.
        new ChatActivityCallTest().emptyQuickBlox();
        signedIn("video@example.com", "Vic");
        // The first home screen is built while the server is unreachable, so its login fails and
        // the status shows the failure text.
        QBInProcessServer.setReachable(false);
        NewHomeActivity offline = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        idle();
        assertEquals(offline.getString(R.string.qb_video_chat_login_failed),
                ((TextView) offline.findViewById(R.id.txt_video_chat_status)).getText().toString());
        QBInProcessServer.setReachable(true);
        NewHomeActivity home = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        idle();
        // The start button stays disabled until the login is answered.
        assertFalse(home.findViewById(R.id.btn_start_video_chat).isEnabled());
        ChatActivityCallTest.answerLogin(home);
        assertEquals(Collections.singletonList("comvelvati"), SharedPrefsHelper.getInstance().getQbUser().getTags());
        assertEquals(home.getString(R.string.qb_video_chat_ready), ((TextView) home.findViewById(R.id.txt_video_chat_status)).getText().toString());
        home.findViewById(R.id.btn_start_video_chat).performClick();
        // The same start intent is reused for every search below.
        Intent start = shadowOf(home).getNextStartedActivity();

        // Alone in the room: the error's action closes the screen.
        LoadingVideoCallActivity loading = search(start);
        TextView text = loading.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(loading.getString(R.string.qb_loading_users_error), text.getText().toString());
        loading.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(loading.isFinishing());

        // Others in the room, but none active in chat 1-120 s ago: the error's action stays.
        long now = System.currentTimeMillis();
        inRoom("Never", 0);
        // Neither counts: one never logged into chat, and the other was active 200 s ago.
        inRoom("Long", now - 200_000);
        loading = search(start);
        loading.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertFalse(loading.isFinishing());

        // Active 5 s ago, inside the window.
        QBUser recent = inRoom("Recent", now - 5_000);
        synchronized (QBInProcessServer.class) {
            // The server answers the activity query only after this block: the screen stays free.
            loading = Robolectric.buildActivity(LoadingVideoCallActivity.class, start).setup().get();
            idle();
            // Not finishing yet, because no call can start before the blocked answer arrives.
            assertFalse(loading.isFinishing());
        }
        // Leaving the synchronized block lets the answer through, and the screen finishes after
        // starting the call.
        assertTrue(answered(loading).isFinishing());
        assertEquals(QB_CallActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        // The session's only opponent is the recent user; "Never" and "Long" are left out.
        assertEquals(Collections.singletonList(recent.getId()), QB_WebRtcSessionManager.getInstance(app).getCurrentSession().getOpponents());
    }
}
