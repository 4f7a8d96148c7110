/*
 * Tests ChatActivity's one-to-one chat screen: the header, the message list, sending text and
 * stickers, typing flags, image messages, and behaviour when closed or offline. @Before creates
 * both users, and open() builds the activity with their ids. friendSends writes a message as the
 * friend's phone would, through ServerUtil.saveConversation. Rows are read only after laidOut
 * measures the RecyclerView in a 1080×4000 box, since view holders exist only once laid out. The
 * database paths checked are messages/<owner>/<other> for each side's chat-list entry and
 * conversation/<key> for the shared thread.
 */
package com.velvatia.chat.views.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.models.ChatMessage;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatActivityTest extends AppTestBase {
    /**
     * mMe and mFriend hold the user ids made in twoUsers. mChat is the screen under test, set by
     * open() or by a test's own controller.
     */
    private String mMe;
    private String mFriend;
    private ChatActivity mChat;

    @Before
    public void twoUsers() throws Exception {
        mMe = signedIn("me@example.com", "Me").getUserId();
        mFriend = registered("friend-user-0001", "Friend").getUserId();
    }


    /**
     * Each call builds a new activity and replaces mChat, so views found earlier belong to the old
     * screen.
     */
    private void open() {
        Intent intent = new Intent().putExtra("my_id", mMe).putExtra("friend_id", mFriend);
        mChat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
    }

    /** The friend's phone sends a message a minute old. */
    private String friendSends(String text) {
        ChatMessage message = new ChatMessage();
        message.setMss(text);
        // The time is epoch milliseconds as a string, set 60 s back. The same string is returned
        // so a test can compare the formatted time label.
        message.setTime("" + (System.currentTimeMillis() - 60000));
        message.setUserID(mFriend);
        ServerUtil.saveConversation(mFriend, mMe, message);
        idle();
        return message.getTime();
    }

    /** The list measured and laid out on a tall screen, its rows bound. */
    public static RecyclerView laidOut(RecyclerView rcv) {
        // EXACTLY specs force a full measure, and a 4000 px tall box leaves room for every row in
        // these tests to be bound.
        rcv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rcv.layout(0, 0, 1080, 4000);
        return rcv;
    }

    private RecyclerView rows() {
        return laidOut((RecyclerView) mChat.findViewById(R.id.rcv_mss));
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound row, so asking
        // past the end fails here with a NullPointerException.
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.txt_mss)).getText().toString();
    }

    private void send(String text) {
        ((EditText) mChat.findViewById(R.id.txt_input)).setText(text);
        // The idle() after the click lets the database writes and the list update land before the
        // caller asserts.
        mChat.findViewById(R.id.btn_send).performClick();
        idle();
    }

    @Test
    public void chatShowsTheFriendAndSendsTextToBothChatLists() {
        // Sent before open(), so the chat shows it as existing history in row 0.
        String helloTime = friendSends("hello");
        open();
        View bar = mChat.getSupportActionBar().getCustomView();
        assertEquals("Friend (Online)", ((TextView) bar.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("hello", rowText(0));

        // Leading and trailing spaces are trimmed before the message is stored and shown, and the
        // input box is cleared.
        send("  hi there ");
        assertEquals("", ((EditText) mChat.findViewById(R.id.txt_input)).getText().toString());
        assertEquals("hi there", rowText(1));
        // The friend's entry for me is unread and carries my name, while my own entry for the
        // friend is read and carries the friend's name.
        Map<?, ?> theirs = (Map<?, ?>) read("messages/" + mFriend + "/" + mMe);
        assertEquals("hi there", theirs.get("mss"));
        assertEquals("Me", theirs.get("name"));
        assertEquals(false, theirs.get("readed"));
        Map<?, ?> mine = (Map<?, ?>) read("messages/" + mMe + "/" + mFriend);
        assertEquals("Friend", mine.get("name"));
        assertEquals(true, mine.get("readed"));

        TextView time = row(0).findViewById(R.id.txt_time);
        // The time label stays hidden until its row is tapped, then shows AppUtils.getTime of the
        // message's time string.
        assertEquals(View.GONE, time.getVisibility());
        row(0).performClick();
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(AppUtils.getTime(helloTime), time.getText().toString());

        // Tapping the header avatar opens ShowImageSetAvatar with the friend's User as a
        // parcelable extra.
        bar.findViewById(R.id.img_user).performClick();
        Intent avatar = shadowOf(mChat).getNextStartedActivity();
        assertEquals(ShowImageSetAvatar.class.getName(), avatar.getComponent().getClassName());
        assertEquals(mFriend, ((User) avatar.getParcelableExtra("user")).getUserId());
    }

    @Test
    public void conversationKeyIsTheSameBothWaysAndTheTypingFlagIsNoMessage() {
        open();
        // Sent after open(), so it arrives through the live listener; a count of 1 shows it was
        // added to the list.
        friendSends("written from the other side");
        assertEquals(1, rows().getAdapter().getItemCount());

        TextView typing = mChat.findViewById(R.id.txt_typing);
        // A typing flag pushed by the friend toggles txt_typing, visible for true and gone for
        // false.
        ServerUtil.pushTyping(true, mFriend, mMe);
        idle();
        assertEquals(View.VISIBLE, typing.getVisibility());
        ServerUtil.pushTyping(false, mFriend, mMe);
        idle();
        assertEquals(View.GONE, typing.getVisibility());

        // The key is built with the friend first, yet it matches where the activity writes my
        // flag, so getConversation gives the same key in either order.
        String myFlag = "conversation/" + AppUtils.getConversation(mFriend, mMe) + "/" + mMe;
        ((EditText) mChat.findViewById(R.id.txt_input)).setText("h");
        idle();
        assertEquals(true, read(myFlag));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(false, read(myFlag));
        assertEquals(1, rows().getAdapter().getItemCount());
    }

    @Test
    public void aClosedChatNoLongerListsMessagesNorTyping() {
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("my_id", mMe).putExtra("friend_id", mFriend)).setup();
        idle();
        // After destroy, neither a new message nor a typing flag reaches the screen, so its
        // listeners are gone.
        mChat = screen.pause().stop().destroy().get();
        friendSends("sent after the chat was closed");
        ServerUtil.pushTyping(true, mFriend, mMe);
        idle();
        assertEquals(0, rows().getAdapter().getItemCount());
        assertEquals(View.GONE, mChat.findViewById(R.id.txt_typing).getVisibility());
    }

    @Test
    public void emptyTextIsIgnoredStickerKeyboardSendsStickersAndNoNetworkAlerts() {
        open();
        // Text of spaces alone writes nothing under messages and adds no row.
        send("   ");
        assertNull(read("messages"));
        assertEquals(0, rows().getAdapter().getItemCount());

        View frame = mChat.findViewById(R.id.stick_frame);
        // The sticker button opens the sticker frame. The keyboard fragment's first child is the
        // emoji row: its first key types its own label, and its last key erases that emoji.
        mChat.findViewById(R.id.btn_stickers).performClick();
        assertEquals(View.VISIBLE, frame.getVisibility());
        ViewGroup keys = (ViewGroup) mChat.getSupportFragmentManager().findFragmentById(R.id.stick_frame).getView();
        ViewGroup emoji = (ViewGroup) keys.getChildAt(0);
        EditText input = mChat.findViewById(R.id.txt_input);
        input.setText("");
        emoji.getChildAt(0).performClick();
        assertEquals(((TextView) emoji.getChildAt(0)).getText().toString(), input.getText().toString());
        emoji.getChildAt(emoji.getChildCount() - 1).performClick();
        assertEquals("", input.getText().toString());
        ((ViewGroup) ((ViewGroup) keys.getChildAt(1)).getChildAt(0)).getChildAt(0).performClick();
        idle();
        // The first cell in the keyboard's second group sends sticker 1. It is stored with mssType
        // 1 and mss "[[sticker_1]]", and the row shows img_sticker instead of text.
        Map<?, ?> theirs = (Map<?, ?>) read("messages/" + mFriend + "/" + mMe);
        assertEquals(1L, theirs.get("mssType"));
        assertEquals("[[sticker_1]]", theirs.get("mss"));
        assertNotNull(row(0).findViewById(R.id.img_sticker));
        // Back closes the open sticker frame first instead of finishing the activity.
        mChat.onBackPressed();
        assertEquals(View.GONE, frame.getVisibility());
        assertFalse(mChat.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) mChat.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, sending shows the mss_request_internet dialog and adds no row,
        // so the list keeps only the sticker.
        shadowOf(cm).setActiveNetworkInfo(null);
        send("are you there");
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(mChat.getString(R.string.mss_request_internet), alert.getText().toString());
        assertEquals(1, rows().getAdapter().getItemCount());
    }

    @Test
    public void imageIsStoredAtOnceAsAPhotoAndShownOnceUploadedWithTheFlag() throws Exception {
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 40×30 PNG on disk, so the picked file URI points to a readable image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open();
        // The image flow runs once with useImageMessage off and once with it on. Both picks store
        // a photo entry in the conversation, yet the list ends with one row.
        for (boolean useImageMessage : new boolean[]{false, true}) {
            AppUtils.saveBool(app, "useImageMessage", useImageMessage);
            mChat.findViewById(R.id.btn_image).performClick();
            Intent picker = shadowOf(mChat).getNextStartedActivityForResult().intent;
            shadowOf(mChat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            idle();
        }
        Map<?, ?> conversation = (Map<?, ?>) read("conversation/" + AppUtils.getConversation(mMe, mFriend));
        int photos = 0;
        for (Object child : conversation.values()) {
            // Photo entries are the children with hasImage true. Each starts with ready false, and
            // its mss is a file URI to a local copy that exists.
            if (child instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) child).get("hasImage"))) {
                photos++;
                assertEquals(false, ((Map<?, ?>) child).get("ready"));
                assertTrue(new File(Uri.parse((String) ((Map<?, ?>) child).get("mss")).getPath()).isFile());
            }
        }
        assertEquals(2, photos);
        // The friend's chat-list entry shows the a_photo string rather than the file URI.
        assertEquals(mChat.getString(R.string.a_photo), read("messages/" + mFriend + "/" + mMe + "/mss"));
        assertEquals(1, rows().getAdapter().getItemCount());
        assertNotNull(row(0).findViewById(R.id.img));
    }
}
