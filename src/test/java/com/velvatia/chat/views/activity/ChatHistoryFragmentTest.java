/*
 * Tests the chat-history list on MainActivity's second page. friendWrote stores one message under
 * both sides' chat-list entries through ServerUtil.saveMessage, using the given read flag for my
 * side. The list is then laid out with ChatActivityTest.laidOut and its cells read. The tests
 * check newest-first order, bold for unread, tap to open ChatActivity and mark read, long-press
 * deletion of my entry only, and taps after a row is removed. They also check that a destroyed
 * activity no longer updates the list.
 */
package com.velvatia.chat.views.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.adapters.ChatHistoryAdapter;
import com.velvatia.chat.models.ChatMessage;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.ServerUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.velvatia.chat.views.activity.ChatActivityTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ChatHistoryFragmentTest extends AppTestBase {

    /** The friend's phone writes the friend's entry in my chat list (and mine in theirs). */
    private static void friendWrote(User me, User friend, String text, int type, long ago, boolean read) {
        ChatMessage message = new ChatMessage();
        message.setMss(text);
        message.setMssType(type);
        // ago is subtracted from the current time in milliseconds, so 0 gives a message stamped
        // now.
        message.setTime("" + (System.currentTimeMillis() - ago));
        // My entry for the friend takes the given read flag, while the friend's entry for me is
        // always saved as read.
        ServerUtil.saveMessage(me.getUserId(), friend, message, read);
        ServerUtil.saveMessage(friend.getUserId(), me, message, true);
        idle();
    }

    private static TextView cell(RecyclerView list, int position, int id) {
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static boolean bold(TextView view) {
        // A null typeface counts as not bold; only a typeface whose style is exactly BOLD counts.
        return view.getTypeface() != null && view.getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void chatListIsNewestFirstUnreadBoldTapOpensAndReadsLongPressDeletes() throws Exception {
        User me = signedIn("me@example.com", "Me");
        User ann = registered("ann-user-0001", "Ann");
        User bob = registered("bob-user-0001", "Bob");
        // Ann's entry is a two-hour-old read sticker (type 1) and Bob's a one-minute-old unread
        // text. So Bob is listed first, Ann's preview shows the sticker string rather than the raw
        // token, and only Bob's name is bold.
        friendWrote(me, ann, "[[sticker_2]]", 1, 7200000, true);
        friendWrote(me, bob, "see you", 0, 60000, false);

        // Page index 1 of the view pager holds the chat-history list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        RecyclerView list = main.findViewById(R.id.rcv_chat_history);
        assertEquals("Bob", cell(list, 0, R.id.txt_username).getText().toString());
        assertEquals("see you", cell(list, 0, R.id.txt_mss).getText().toString());
        assertEquals("Ann", cell(list, 1, R.id.txt_username).getText().toString());
        assertEquals(main.getString(R.string.sticker), cell(list, 1, R.id.txt_mss).getText().toString());
        assertEquals(true, bold(cell(list, 0, R.id.txt_username)));
        assertEquals(false, bold(cell(list, 1, R.id.txt_mss)));

        // Tapping Bob's row opens ChatActivity with both ids and sets readed true on my entry for
        // Bob, so his name is no longer bold.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(me.getUserId(), chat.getStringExtra("my_id"));
        assertEquals(bob.getUserId(), chat.getStringExtra("friend_id"));
        assertEquals(true, read("messages/" + me.getUserId() + "/" + bob.getUserId() + "/readed"));
        assertEquals(false, bold(cell(list, 0, R.id.txt_username)));

        // The same long-press is answered first with the negative button, which keeps the row, and
        // then the positive one. The positive deletes only my entry for Ann, leaves hers for me,
        // and drops the list to one row.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.chat_ask_delete),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            ask.getButton(button).performClick();
            idle();
        }
        assertNull(read("messages/" + me.getUserId() + "/" + ann.getUserId()));
        assertNotNull(read("messages/" + ann.getUserId() + "/" + me.getUserId()));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aTapAfterARemovalAboveOpensThatRowAndAClosedListStopsListening() throws Exception {
        User me = signedIn("me@example.com", "Me");
        User ann = registered("ann-user-0001", "Ann");
        friendWrote(me, ann, "older", 0, 60000, true);
        friendWrote(me, registered("bob-user-0001", "Bob"), "newer", 0, 1000, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        RecyclerView list = laidOut((RecyclerView) main.get().findViewById(R.id.rcv_chat_history));
        ((ChatHistoryAdapter) list.getAdapter()).removeItem(0);
        // Removing row 0 from the adapter leaves Ann at position 0, and the tap on that position
        // opens a chat with Ann.
        laidOut(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(ann.getUserId(), shadowOf(main.get()).getNextStartedActivity().getStringExtra("friend_id"));

        // After destroy, a new entry written for Cy does not reach the list, which keeps its one
        // row.
        main.pause().stop().destroy();
        friendWrote(me, registered("cy-user-0001", "Cy"), "after closing", 0, 0, false);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
