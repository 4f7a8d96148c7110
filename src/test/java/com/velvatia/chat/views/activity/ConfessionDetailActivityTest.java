/*
 * Tests ConfessionDetailActivity: showing one confession, likes, comments with edit and removal
 * limited to their own author, image comments behind a flag, chat with the author and the owner's
 * edit flow. open() signs in and stores an hour-old confession under confession/<id>, with the id
 * from AppUtils.getConfessionId, then opens the screen by that id. comments() reads the
 * confession's comments map, and rows() lays the comment list out in a 1080×1920 box. dialog() and
 * edit() act on the latest AlertDialog, so they must follow the click that shows it.
 */
package com.velvatia.chat.views.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.adapters.CommentAdapter;
import com.velvatia.chat.duy_update.UsersLikeDialogActivity;
import com.velvatia.chat.models.Comment;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.dialogs.ImageDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfessionDetailActivityTest extends AppTestBase {
    /**
     * mMe, mId and mActivity are set by open(): the signed-in user, the confession id, and the
     * screen showing it.
     */
    private User mMe;
    private String mId;
    private ConfessionDetailActivity mActivity;

    /** Signed in as "Me"; userId's confession (an hour old) is open in the detail screen. */
    private void open(String userId) throws Exception {
        mMe = signedIn("me@x.org", "Me");
        registered("author", "Author");
        // Epoch milliseconds an hour back, as a string; the same value goes into the confession's
        // time and its id.
        String time = "" + (System.currentTimeMillis() - 3600000);
        Confession c = new Confession();
        // A null userId makes me the author, which the owner test relies on.
        c.setUserId(userId == null ? mMe.getUserId() : userId);
        c.setTime(time);
        c.setConfesstionText("A confession long enough to post");
        c.setConfesstionId(AppUtils.getConfessionId(c.getUserId(), time));
        mId = c.getConfesstionId();
        // The confession is written straight to the database, so the screen has to load it by id.
        FirebaseDatabase.getInstance().getReference("confession").child(mId).setValue(c);
        idle();
        mActivity = Robolectric.buildActivity(ConfessionDetailActivity.class,
                new Intent().putExtra("confessionId", mId)).setup().get();
        idle();
    }


    private Map<?, ?> comments() {
        Map<?, ?> map = (Map<?, ?>) read("confession/" + mId + "/comments");
        // A missing comments node reads as null; an empty map keeps size() and iteration usable in
        // the tests.
        return map == null ? java.util.Collections.emptyMap() : map;
    }

    private RecyclerView rows() {
        RecyclerView rv = mActivity.findViewById(R.id.rcv_cmt);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void send(String comment) {
        ((EditText) mActivity.findViewById(R.id.txt_input)).setText(comment);
        mActivity.findViewById(R.id.btn_send).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void edit(String text) {
        // The edit dialog's EditText is the first child of the app-compat custom frame.
        ViewGroup frame = dialog().findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) frame.getChildAt(0)).setText(text);
        // The positive button submits the edit, and idle() lets the write and the list reload
        // land.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void detailShowsTheConfessionLikesCommentsAndChatsWithTheAuthor() throws Exception {
        // Nobody signed in: the screen closes.
        assertTrue(Robolectric.buildActivity(ConfessionDetailActivity.class,
                new Intent().putExtra("confessionId", "c1")).setup().get().isFinishing());
        // A confession by another user, so the screen shows that user's name and the button to
        // chat with them.
        open("author");
        assertEquals("A confession long enough to post", text(mActivity.getWindow().getDecorView(), R.id.txt_confess));
        assertEquals("Author", text(mActivity.getWindow().getDecorView(), R.id.txt_name));

        // A like stores my id under userLike/<my id>, and the count goes from 0 to 1. Tapping the
        // count opens UsersLikeDialogActivity with the liker ids, and a second like removes the
        // whole userLike node and sets the count back to 0.
        mActivity.findViewById(R.id.btn_like).performClick();
        idle();
        assertEquals(mMe.getUserId(), read("confession/" + mId + "/userLike/" + mMe.getUserId()));
        assertEquals("1", text(mActivity.getWindow().getDecorView(), R.id.txt_like_count));
        mActivity.findViewById(R.id.txt_like_count).performClick();
        Intent likes = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(UsersLikeDialogActivity.class.getName(), likes.getComponent().getClassName());
        assertEquals(Arrays.asList(mMe.getUserId()), likes.getStringArrayListExtra("list_user_id"));
        mActivity.findViewById(R.id.btn_like).performClick();
        idle();
        assertNull(read("confession/" + mId + "/userLike"));
        assertEquals("0", text(mActivity.getWindow().getDecorView(), R.id.txt_like_count));

        // The comment is trimmed before storing. It carries my userId, clears the input, and
        // raises the comment count to 1.
        send("  Nice one  ");
        Map<?, ?> stored = (Map<?, ?>) comments().values().iterator().next();
        assertEquals("Nice one", stored.get("comment"));
        assertEquals(mMe.getUserId(), stored.get("userId"));
        assertEquals("", text(mActivity.getWindow().getDecorView(), R.id.txt_input));
        RecyclerView rv = rows();
        // getChildCount counts laid-out rows, and a 1920 px tall box holds every row these tests
        // create.
        assertEquals(1, rv.getChildCount());
        assertEquals("Nice one", text(rv.getChildAt(0), R.id.txt_cmt));
        assertEquals("1", text(mActivity.getWindow().getDecorView(), R.id.txt_cmt_count));

        // For another user's confession, this button opens ChatActivity with me as my_id and the
        // author as friend_id.
        mActivity.findViewById(R.id.btn_add_chat).performClick();
        Intent chat = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(mMe.getUserId(), chat.getStringExtra("my_id"));
        assertEquals("author", chat.getStringExtra("friend_id"));
    }

    @Test
    public void onlyOwnCommentsAreEditedOrRemovedAndEmptyTextIsRejected() throws Exception {
        open("author");
        // The author's comment, 9 s old, written through ServerUtil.addComment; the list shows it
        // at row 0 and mine after it.
        Comment first = new Comment("author", "Frist", "" + (System.currentTimeMillis() - 9000));
        ServerUtil.addComment(mId, first);
        idle();
        // A blank comment is refused with a toast, and the stored count stays at 1.
        send("   ");
        assertEquals("Please write a comment first.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, comments().size());
        send("Mine");
        RecyclerView rv = rows();
        assertEquals(2, rv.getChildCount());
        // Another user's row hides edit and remove. Tapping it opens a chat with its author, while
        // tapping my own row starts nothing.
        View other = rv.getChildAt(0), mine = rv.getChildAt(1);
        assertEquals(View.GONE, other.findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.btn_remove).getVisibility());
        other.performClick();
        assertEquals("author", shadowOf(mActivity).getNextStartedActivity().getStringExtra("friend_id"));
        mine.performClick();
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        mine.findViewById(R.id.btn_edit).performClick();
        // A blank edit is refused with the "empty input" toast and the stored text stays "Mine".
        edit("  ");
        assertEquals("empty input", ShadowToast.getTextOfLatestToast());
        // The stored comment is matched by its "comment=" field in the map's string form.
        assertTrue(comments().toString().contains("comment=Mine,"));
        // The list is laid out again before the second edit, and its row 1 is still mine.
        rows().getChildAt(1).findViewById(R.id.btn_edit).performClick();
        edit("Changed");
        assertTrue(comments().toString().contains("comment=Changed,"));
        rv = rows();
        assertEquals(2, rv.getChildCount());
        assertEquals("Changed", text(rv.getChildAt(1), R.id.txt_cmt));

        rv.getChildAt(1).findViewById(R.id.btn_remove).performClick();
        // Declining the removal keeps both comments.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, comments().size());
        // The author's comment is corrected through editContentComment. After my comment is
        // removed, the one row left shows "First", so the list picked up that edit too.
        first.setComment("First");
        ServerUtil.editContentComment(mId, first);
        idle();
        rows().getChildAt(1).findViewById(R.id.btn_remove).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, comments().size());
        rv = rows();
        assertEquals(1, rv.getChildCount());
        assertEquals("First", text(rv.getChildAt(0), R.id.txt_cmt));
        // The comment count label follows the removal back down to 1.
        assertEquals("1", text(mActivity.getWindow().getDecorView(), R.id.txt_cmt_count));
    }

    @Test
    public void aCommentRowReboundBeforeItsAuthorArrivesShowsOnlyTheNewAuthor() throws Exception {
        User me = signedIn("me@x.org", "Me");
        registered("author", "Author");
        // The adapter is given two comments, the second by me, and null as its third argument; the
        // helper is told to expect "Me".
        assertReboundRowNamesOnly(new CommentAdapter(app, Arrays.asList(new Comment("author", "first", "1"),
                new Comment(me.getUserId(), "second", "2")), null), "Me");
    }

    @Test
    public void imageCommentsOnlyWithTheFlagAndTheirFileGoesWithThem() throws Exception {
        open("author");
        Comment photo = new Comment("author", "file:///elsewhere/p.png", "" + System.currentTimeMillis());
        // cmtType 2 marks an image comment. With useImageComment unset, the image button is hidden
        // and this comment is not listed at all.
        photo.setCmtType(2);
        ServerUtil.addComment(mId, photo);
        idle();
        assertEquals(View.GONE, mActivity.findViewById(R.id.btn_img).getVisibility());
        assertEquals(0, rows().getChildCount());

        // The screen is built again after the flag is set, and now it shows both the image button
        // and the author's image comment.
        AppUtils.saveBool(app, "useImageComment", true);
        mActivity = Robolectric.buildActivity(ConfessionDetailActivity.class,
                new Intent().putExtra("confessionId", mId)).setup().get();
        idle();
        mActivity.findViewById(R.id.btn_img).performClick();
        IntentForResult pick = shadowOf(mActivity).getNextStartedActivityForResult();
        File png = new File(app.getCacheDir(), "pick.png");
        // A real PNG written with ImageIO, so the picked URI names a readable image.
        ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        assertEquals(2, comments().size());
        RecyclerView rv = rows();
        assertEquals(2, rv.getChildCount());
        View mine = rv.getChildAt(1);
        String url = null;
        // My picked image is stored as a comment whose text is a file URI and whose cmtType is 2;
        // the file it names exists.
        for (Object c : comments().values()) {
            if (mMe.getUserId().equals(((Map<?, ?>) c).get("userId"))) {
                url = (String) ((Map<?, ?>) c).get("comment");
                assertEquals(2L, ((Number) ((Map<?, ?>) c).get("cmtType")).longValue());
            }
        }
        File stored = new File(Uri.parse(url).getPath());
        assertTrue(stored.isFile());
        // The author's image row hides the remove button for me.
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.btn_remove).getVisibility());

        // Tapping my image opens an ImageDialog whose image view has a loaded drawable.
        mine.findViewById(R.id.img_cmt).performClick();
        idle();
        ImageDialog shown = (ImageDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertNotNull(((ImageView) shown.findViewById(R.id.img)).getDrawable());
        shown.dismiss();

        // Confirming removal deletes both the comment and the stored image file, leaving one row.
        mine.findViewById(R.id.btn_remove).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, comments().size());
        assertFalse(stored.exists());
        assertEquals(1, rows().getChildCount());
    }

    @Test
    public void theOwnerGetsTheEditButtonAndTheEditedTextIsReloaded() throws Exception {
        // With me as owner, the chat button shows the edit icon, and tapping my own avatar starts
        // nothing.
        open(null);
        ImageView button = mActivity.findViewById(R.id.btn_add_chat);
        assertEquals(R.drawable.duy_icon_edit, shadowOf(button.getDrawable()).getCreatedFromResId());
        mActivity.findViewById(R.id.img_avata).performClick();
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // The edit button starts InputConfessionActivity for a result, passing the confession as a
        // Serializable extra with the same id.
        button.performClick();
        IntentForResult edit = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(InputConfessionActivity.class.getName(), edit.intent.getComponent().getClassName());
        Confession c = (Confession) edit.intent.getSerializableExtra("confess_input");
        assertEquals(mId, c.getConfesstionId());
        c.setConfesstionText("The text after the edit, long enough");
        // The edited text is written before RESULT_OK is delivered. Idling the looper 1 s then
        // shows the new text, so the screen reloads the confession after the result.
        ServerUtil.editContentConfession(mMe.getUserId(), c);
        shadowOf(mActivity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("The text after the edit, long enough",
                text(mActivity.getWindow().getDecorView(), R.id.txt_confess));
    }
}
