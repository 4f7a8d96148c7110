/*
 * Drives the list of the signed-in user's own confessions. It closes with nobody signed in, lists
 * only that user's posts newest first, opens the editor for new and existing posts with request
 * code 101, removes a post after confirmation, and returns a cropped avatar URI to its caller.
 * Results from the editor and the cropper are handed back through the shadow activity, and the
 * screen passes them on as its own result codes.
 */
package com.velvatia.chat.views.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserAllConfessionActivityTest extends AppTestBase {

    /**
     * Builds a confession whose time is a millisecond string secondsAgo before now, so 120 gives
     * now minus 120000, and whose id AppUtils.getConfessionId derives from the user id and that
     * time string.
     */
    private static Confession confession(String userId, String text, long secondsAgo) {
        Confession confession = new Confession();
        confession.setUserId(userId);
        confession.setConfesstionText(text);
        confession.setTime("" + (System.currentTimeMillis() - secondsAgo * 1000));
        confession.setConfesstionId(AppUtils.getConfessionId(userId, confession.getTime()));
        return confession;
    }

    private static UserAllConfessionActivity start() {
        UserAllConfessionActivity activity = Robolectric.buildActivity(UserAllConfessionActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void listsOwnConfessionsOpensNewAndEditAndRemoves() throws Exception {
        // Nobody signed in: the screen closes.
        assertTrue(Robolectric.buildActivity(UserAllConfessionActivity.class).setup().get().isFinishing());
        User me = signedIn("me@example.com", "Me");
        Confession older = confession(me.getUserId(), "My older confession text here", 120);
        // Own posts go through ServerUtil.addConfession, while the other user's post is written
        // straight to its confession node, so it exists but belongs to someone else.
        ServerUtil.addConfession(app, me.getUserId(), older);
        Confession newer = confession(me.getUserId(), "My newer confession text here", 60);
        ServerUtil.addConfession(app, me.getUserId(), newer);
        Confession other = confession("other-user-1", "Somebody else's confession text", 90);
        FirebaseDatabase.getInstance().getReference("confession/" + other.getConfesstionId()).setValue(other);
        UserAllConfessionActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        assertEquals("Me", title.getText().toString());
        RecyclerView list = activity.findViewById(R.id.rcv_confession);
        // Measure and layout make the RecyclerView bind its rows so that getChildAt can return
        // them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Only the two own posts are counted, and the first row is the newer one, 60 seconds old
        // against 120.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals(newer.getConfesstionText(), ((TextView) first.findViewById(R.id.txt_confess)).getText().toString());

        // The edit button on a row starts the editor with request code 101 and the row's
        // confession under confess_input; the new button uses the same code and no such extra.
        first.findViewById(R.id.btn_add_chat).performClick();
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(101, edit.requestCode);
        assertEquals(newer.getConfesstionText(), ((Confession) edit.intent.getSerializableExtra("confess_input")).getConfesstionText());
        activity.findViewById(R.id.btn_new_confesstion).performClick();
        ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
        assertEquals(InputConfessionActivity.class.getName() + "|101", create.intent.getComponent().getClassName() + "|" + create.requestCode);
        assertFalse(create.intent.hasExtra("confess_input"));
        // RESULT_OK from the editor becomes RESULT_CODE_CHANGE_CONFESSION as this screen's own
        // result.
        shadow.receiveResult(create.intent, Activity.RESULT_OK, null);
        assertEquals(UserAllConfessionActivity.RESULT_CODE_CHANGE_CONFESSION, shadow.getResultCode());

        // Removal is confirmed in a dialog and then needs main-looper time, so the looper is
        // advanced one second before the database is checked.
        first.findViewById(R.id.btn_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(read("confession/" + newer.getConfesstionId()));
        // The user's allConfessionId field keeps the remaining id with pipe separators, which are
        // stripped before comparing.
        assertEquals(older.getConfesstionId(), ((String) read("users/" + me.getUserId() + "/allConfessionId")).replace("|", ""));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void avatarChangeFromToolbarReturnsItsUri() throws Exception {
        User me = signedIn("me@example.com", "Me");
        UserAllConfessionActivity activity = start();
        // A user with no posts gets the no-topic toast at start.
        assertEquals(activity.getString(R.string.user_no_topic), ShadowToast.getTextOfLatestToast());

        activity.getSupportActionBar().getCustomView().findViewById(R.id.img_user).performClick();
        // Tapping the toolbar avatar shows a list dialog, and item 1 starts the crop screen with
        // request code 203.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        Uri uri = Uri.parse(app.getCacheDir() + "/crop.png");
        // The crop result arrives as a URI under crop.result; the screen returns it under KEY_URI
        // with RESULT_CODE_CHANGE_AVA and sets useUploadedAva for the user.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("crop.result", uri));
        idle();
        assertEquals(UserAllConfessionActivity.RESULT_CODE_CHANGE_AVA, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(uri, result.getParcelableExtra(UserAllConfessionActivity.KEY_URI));
        assertEquals(true, read("users/" + me.getUserId() + "/useUploadedAva"));
    }
}
