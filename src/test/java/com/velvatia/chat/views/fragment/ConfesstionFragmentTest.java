/*
 * Exercises the confession feed on MainActivity and its adapter. It covers hiding very recent
 * posts, newest-first order, likes, owner edit and removal, image rows and their dialog,
 * pull-to-refresh and paging at the bottom. Tests seed data through put, which writes under
 * confession/<id> directly, then build MainActivity and reach rows through feed. feed forces a
 * layout so that the RecyclerView has row views. Outcomes are checked on the row views and at the
 * database paths the actions write. put, feed, text and answer are public static, so other test
 * classes can call them.
 */
package com.velvatia.chat.views.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.adapters.ConfesstionAdapter;
import com.velvatia.chat.duy_update.UsersLikeDialogActivity;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.ChatActivity;
import com.velvatia.chat.views.activity.ConfessionDetailActivity;
import com.velvatia.chat.views.activity.InputConfessionActivity;
import com.velvatia.chat.views.activity.MainActivity;
import com.velvatia.chat.views.dialogs.ImageDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfesstionFragmentTest extends AppTestBase {

    /** A confession written as another phone would, ageMs old. */
    public static Confession put(String userId, String text, long ageMs, String... paths) {
        Confession c = new Confession();
        c.setUserId(userId);
        // The time is a millisecond timestamp string, ageMs in the past. The id is derived from
        // the user and that string.
        c.setTime("" + (System.currentTimeMillis() - ageMs));
        c.setConfesstionText(text);
        c.setConfesstionId(AppUtils.getConfessionId(userId, c.getTime()));
        // With no paths, the field is left unset rather than set to an empty list.
        if (paths.length > 0) {
            c.setPaths(Arrays.asList(paths));
        }
        // The confession is written straight to the database rather than through the app's save
        // code.
        FirebaseDatabase.getInstance().getReference("confession").child(c.getConfesstionId()).setValue(c);
        idle();
        return c;
    }


    /** Lays the screen out and returns the feed. */
    public static RecyclerView feed(Activity activity) {
        idle();
        View root = activity.getWindow().getDecorView();
        // Laying out the whole decor view at 1080x1920 makes the RecyclerView create the rows that
        // fit on that height. Rows below that height are not children, so getChildAt counts
        // visible rows only.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return (RecyclerView) activity.findViewById(R.id.rcv_confession);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Taps a button of the newest dialog, which must be an AlertDialog. button is
     * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static View row(Activity activity, int position) {
        // Each call lays out the screen again through feed, so a row read after an action shows
        // its rebound content.
        return feed(activity).getChildAt(position);
    }

    private static void pull(View refresh) throws Exception {
        long t = SystemClock.uptimeMillis();
        // The gesture goes down at y=100, moves every 50 px from 150 to 1200 (22 moves), then
        // lifts at 1200. That is an 1100 px drag straight down, with event times stepping with y.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 100, 0));
        for (int y = 150; y <= 1200; y += 50) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 500, 1200, 0));
        // Robolectric draws no frames: end the spinner's animation as its last frame would.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // onAnimationEnd is protected on View, so it is reached through reflection with
        // setAccessible.
        end.invoke(((ViewGroup) refresh).getChildAt(1));
        idle();
    }

    @Test
    public void feedShowsNewestFirstLikesOpensDetailChatAndLikers() throws Exception {
        User me = signedIn("me@example.com", "Me");
        registered("ann", "Ann");
        // The three confessions are 10 minutes, 1 minute and 5 seconds old. The feed holds only
        // the first two, newest first.
        put("ann", "An older confession from Ann here", 600000);
        Confession newest = put("ann", "The newest visible confession of Ann", 60000);
        put("ann", "Too young to be shown in the feed yet", 5000);
        String likes = "confession/" + newest.getConfesstionId() + "/userLike";
        // A like from bob is preset, so the count starts at 1.
        FirebaseDatabase.getInstance().getReference(likes).child("bob").setValue("bob");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView list = feed(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("The newest visible confession of Ann", text(list.getChildAt(0), R.id.txt_confess));
        assertEquals("Ann", text(list.getChildAt(0), R.id.txt_name));
        assertEquals("An older confession from Ann here", text(list.getChildAt(1), R.id.txt_confess));
        // Remove is hidden on a confession by someone else.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btn_remove).getVisibility());

        // Liking adds the user's id under userLike, with the id as its value. A second tap removes
        // it and leaves only bob.
        row(activity, 0).findViewById(R.id.btn_like).performClick();
        assertEquals("2", text(row(activity, 0), R.id.txt_like_count));
        Map<String, String> both = new HashMap<>();
        both.put("bob", "bob");
        both.put(me.getUserId(), me.getUserId());
        assertEquals(both, read(likes));
        row(activity, 0).findViewById(R.id.btn_like).performClick();
        assertEquals("1", text(row(activity, 0), R.id.txt_like_count));
        assertEquals(Collections.singletonMap("bob", "bob"), read(likes));

        ShadowActivity screen = shadowOf(activity);
        // Tapping the count opens UsersLikeDialogActivity with the likers' ids under list_user_id.
        row(activity, 0).findViewById(R.id.txt_like_count).performClick();
        Intent likers = screen.getNextStartedActivity();
        assertEquals(UsersLikeDialogActivity.class.getName(), likers.getComponent().getClassName());
        assertEquals(Arrays.asList("bob"), likers.getStringArrayListExtra("list_user_id"));
        row(activity, 0).performClick();
        Intent detail = screen.getNextStartedActivity();
        assertEquals(ConfessionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(newest.getConfesstionId(), detail.getStringExtra("confessionId"));
        // On someone else's confession, btn_add_chat opens a chat with the author; the next test
        // shows it opens the editor on one's own.
        row(activity, 0).findViewById(R.id.btn_add_chat).performClick();
        Intent chat = screen.getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(me.getUserId(), chat.getStringExtra("my_id"));
        assertEquals("ann", chat.getStringExtra("friend_id"));
    }

    @Test
    public void ownerEditsAndRemovesAfterConfirm() throws Exception {
        User me = signedIn("me@example.com", "Me");
        // The confessions are 15 and about 13 minutes old, so mine is newer and becomes row 0.
        Confession old = put(me.getUserId(), "My first confession, quite old now", 900000);
        Confession mine = put(me.getUserId(), "My second confession, a bit newer", 800000);
        // allConfessionId lists ids separated by "|". It is saved on the server and locally, so
        // both confessions count as the user's own.
        me.setAllConfessionId(old.getConfesstionId() + "|" + mine.getConfesstionId());
        ServerUtil.saveUser(me);
        AppUtils.saveUser(app, me);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // On one's own confession, btn_add_chat opens InputConfessionActivity for result and hands
        // it the confession under confess_input.
        row(activity, 0).findViewById(R.id.btn_add_chat).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InputConfessionActivity.class.getName(), edit.intent.getComponent().getClassName());
        Confession handed = (Confession) edit.intent.getSerializableExtra("confess_input");
        assertEquals(mine.getConfesstionId(), handed.getConfesstionId());
        // The text is changed in the database while the editor is open, so the row can only show
        // it if the feed reads the server again after RESULT_OK.
        FirebaseDatabase.getInstance().getReference("confession/" + mine.getConfesstionId() + "/confesstionText")
                .setValue("My second confession, edited meanwhile");
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("My second confession, edited meanwhile", text(row(activity, 0), R.id.txt_confess));

        row(activity, 0).findViewById(R.id.btn_remove).performClick();
        // Cancelling the confirmation changes nothing. Confirming deletes confession/<id> and
        // drops the id from allConfessionId, which leaves old's id with its trailing "|".
        answer(DialogInterface.BUTTON_NEGATIVE);
        row(activity, 0).findViewById(R.id.btn_remove).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(read("confession/" + mine.getConfesstionId()));
        assertEquals(old.getConfesstionId() + "|", read("users/" + me.getUserId() + "/allConfessionId"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        RecyclerView list = feed(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("My first confession, quite old now", text(list.getChildAt(0), R.id.txt_confess));
    }

    @Test
    public void aRowReboundBeforeItsAuthorArrivesShowsOnlyTheNewAuthor() {
        registered("ann", "Ann");
        registered("zed", "Zed");
        // The adapter is built directly over two confessions and handed to the inherited
        // assertReboundRowNamesOnly, along with the one name the rebound row may show.
        assertReboundRowNamesOnly(new ConfesstionAdapter(app, Arrays.asList(
                put("ann", "Ann's confession", 60000), put("zed", "Zed's confession", 70000)), "me", null), "Zed");
    }

    @Test
    public void imagesShowOnlyWithTheFlagAndOpenInADialog() {
        User me = registered("me", "Me");
        AppUtils.saveUser(app, me);
        put("me", "A confession that carries three images", 60000,
                "file:///none/1.jpg", "file:///none/2.jpg", "file:///none/3.jpg");
        Activity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without useImageConfession, the image area stays GONE even though the confession has
        // paths.
        assertEquals(View.GONE, row(plain, 0).findViewById(R.id.ll_image).getVisibility());

        // The flag is saved before a second MainActivity is built, and that activity shows the
        // images.
        AppUtils.saveBool(app, "useImageConfession", true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = row(activity, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_image).getVisibility());
        ViewGroup lineOne = (ViewGroup) row.findViewById(R.id.ll_image_line_1);
        // Three images are split into two on the first line and one on the second.
        assertEquals(2, lineOne.getChildCount());
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.ll_image_line_2)).getChildCount());
        lineOne.getChildAt(0).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImageDialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void pullRefreshesAndTheBottomLoadsOlderOnes() throws Exception {
        signedIn("me@example.com", "Me");
        registered("ann", "Ann");
        registered("zed", "Zed");
        // There are 103 confessions with alternating authors, aged 100 seconds plus i seconds.
        // Number 0 is the newest and number 102 the oldest.
        for (int i = 0; i < 103; i++) {
            put(i % 2 == 0 ? "zed" : "ann", "Confession number " + i + " of the long feed", 100000 + i * 1000);
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first load shows 100 of them.
        assertEquals(100, feed(activity).getAdapter().getItemCount());

        // This one is 40 seconds old, newer than all 103.
        put("ann", "A fresh confession arrived meanwhile", 40000);
        pull(activity.findViewById(R.id.swiperefreshlayout));
        RecyclerView list = feed(activity);
        assertEquals("A fresh confession arrived meanwhile", text(list.getChildAt(0), R.id.txt_confess));
        // The refresh reloads the first page: the fresh confession is on top and there are still
        // 100 rows.
        assertEquals(100, list.getAdapter().getItemCount());

        // Back up and down again at the bottom before the page arrives: the page is added once.
        list.scrollBy(0, 1000000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        list = feed(activity);
        // 104 is every confession: the 103 seeded ones plus the fresh one.
        assertEquals(104, list.getAdapter().getItemCount());
        list.scrollBy(0, 1000000);
        list = feed(activity);
        assertEquals(104, list.getAdapter().getItemCount());
        assertEquals("Confession number 102 of the long feed",
                text(list.getChildAt(list.getChildCount() - 1), R.id.txt_confess));
        // Number 102, the oldest, is last, and the list cannot scroll further down.
        assertFalse(list.canScrollVertically(1));
    }
}
