/*
 * Tests the video and audio call actions of ChatActivity against an in-process QuickBlox server.
 * Each chat is opened with the two user ids, and answerLogin then runs the login service the
 * activity started and feeds its answer back through onActivityResult; only after that do the call
 * items show. A friend can be called only once qbAccountOf signs up a QuickBlox user tagged with
 * the start of the friend's id. The tests then check the started QB_CallActivity, the session's
 * opponents and conference type, and the push event sent. The @Before reset clears static server
 * state and the saved QuickBlox user that would otherwise leak between tests.
 */
package com.velvatia.chat.views.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.server.QBInProcessServer;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.sample.groupchatwebrtc.activities.QB_CallActivity;
import com.quickblox.sample.groupchatwebrtc.services.QB_CallService;
import com.quickblox.sample.groupchatwebrtc.utils.QB_WebRtcSessionManager;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatActivityCallTest extends AppTestBase {

    /** An empty QuickBlox server and no saved QuickBlox user (the prefs helper outlives the test's app). */
    @Before
    public void emptyQuickBlox() {
        // Starts every test with no QuickBlox users and no sent events, so a tag lookup finds only
        // this test's friend and the last sent event is this test's push.
        QBInProcessServer.resetForTests();
        SharedPrefsHelper.getInstance().clearAllData();
    }

    /** Runs the login service the activity started and hands its answer back as its PendingIntent would. */
    public static void answerLogin(Activity activity) {
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric's createPendingResult gives null: a broadcast PendingIntent records the answer.
        service.putExtra("pending_intent", PendingIntent.getBroadcast(activity, 0, new Intent("login"), PendingIntent.FLAG_MUTABLE));
        // The service is created and given start id 1 with no flags. It writes its answer to the
        // pending intent, which lands in the application's recorded broadcasts.
        Robolectric.buildService(QB_CallService.class, service).create().startCommand(0, 1);
        idle();
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The newest broadcast is the login answer; it is delivered with request code and result
        // code both 1002.
        shadowOf(activity).callOnActivityResult(1002, 1002, sent.get(sent.size() - 1));
        idle();
    }

    /** The friend's phone logged into QuickBlox from a chat: tagged with the start of their id. */
    private static int qbAccountOf(User friend) throws Exception {
        QBUser user = new QBUser();
        user.setLogin("device-of-" + friend.getUserId());
        user.setPassword("YOUR_QB_USER_PASSWORD");
        StringifyArrayList<String> tags = new StringifyArrayList<>();
        // The tag is the first ten characters of the friend's id, for example "friend0001" for
        // "friend0001abcdef". Every id passed here is at least ten characters long, or substring
        // would throw.
        tags.add(friend.getUserId().substring(0, 10));
        user.setTags(tags);
        // This QuickBlox id is what the tests later expect as the only session opponent and the
        // only push recipient.
        return QBInProcessServer.signUp(user).getId();
    }

    private ChatActivity openChat(User me, User friend) {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("my_id", me.getUserId()).putExtra("friend_id", friend.getUserId());
        // setup() takes the activity through create, start and resume. The idle() after it lets
        // queued start-up work run before answerLogin reads the started service.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        answerLogin(chat);
        return chat;
    }

    private static MenuItem action(Activity activity, int id) {
        // The call items are looked up on the app-compat action bar Toolbar, so this relies on
        // that view id being present.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    @Test
    public void loginShowsCallActionsAndTooltipOnceAndVideoTapCallsFriend() throws Exception {
        User me = signedIn("me@example.com", "Me");
        User friend = registered("friend0001abcdef", "Friend");
        ChatActivity chat = openChat(me, friend);
        MenuItem video = action(chat, R.id.action_video_call);
        assertTrue(video.isVisible());
        assertTrue(action(chat, R.id.action_audio_call).isVisible());
        // Clicking the tooltip's content stores the "guilde_video" flag, which is why the tooltip
        // is not showing in the second chat below.
        shadowOf(app).getLatestPopupWindow().getContentView().performClick();
        assertTrue(AppUtils.getBool(app, "guilde_video"));

        // The friend has no QuickBlox account yet: nothing starts.
        video.getActionView().performClick();
        idle();
        assertNull(shadowOf(chat).getNextStartedActivity());

        // Once the friend's tagged account exists, the same tap finds it and starts
        // QB_CallActivity with a video session aimed only at that id.
        int friendQbId = qbAccountOf(friend);
        video.getActionView().performClick();
        idle();
        assertEquals(QB_CallActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        QBRTCSession session = QB_WebRtcSessionManager.getInstance(app).getCurrentSession();
        assertEquals(Collections.singletonList(friendQbId), session.getOpponents());
        assertEquals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO, session.getConferenceType());
        List<QBEvent> events = QBInProcessServer.getSentEvents();
        // The newest sent event is the call push; it names the caller by display name and goes
        // only to the friend's QuickBlox id.
        QBEvent push = events.get(events.size() - 1);
        assertEquals(Collections.singletonList(friendQbId), push.getUserIds());
        assertEquals("Me is calling you", push.getMessage());

        // A second chat logs in with the saved QuickBlox user; the accepted tooltip stays away.
        ChatActivity second = openChat(me, registered("friend0002abcdef", "Other"));
        assertTrue(action(second, R.id.action_video_call).isVisible());
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void lookupErrorShowsSnackbarWhoseRetryCalls() throws Exception {
        User me = signedIn("me2@example.com", "Me");
        User friend = registered("friend0003abcdef", "Friend");
        ChatActivity chat = openChat(me, friend);
        int friendQbId = qbAccountOf(friend);
        // With the server unreachable, the lookup fails. The activity shows a snackbar joining its
        // own message and the error text, and starts no call.
        QBInProcessServer.setReachable(false);
        action(chat, R.id.action_audio_call).getActionView().performClick();
        idle();
        TextView text = chat.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Nobody could be found to call.: Connection failed", text.getText().toString());
        assertNull(shadowOf(chat).getNextStartedActivity());

        // With the server reachable again, the snackbar's retry runs the lookup once more. Because
        // the audio item was tapped, the call starts as an audio conference.
        QBInProcessServer.setReachable(true);
        chat.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(QB_CallActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        QBRTCSession session = QB_WebRtcSessionManager.getInstance(app).getCurrentSession();
        assertEquals(Collections.singletonList(friendQbId), session.getOpponents());
        assertEquals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO, session.getConferenceType());
    }
}
