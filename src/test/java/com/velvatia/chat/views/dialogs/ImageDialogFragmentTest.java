/*
 * Checks that tapping an image opens the image dialog with that image's path, both in a chat
 * message and in a confession's detail screen. The test first saves a chat message and a
 * confession and turns on both image flags. It then builds each screen with Robolectric and taps
 * the first image. assertImageDialog is shared by both halves and dismisses each dialog when it is
 * done, so the second half cannot pass on the first dialog.
 */
package com.velvatia.chat.views.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.database.FirebaseDatabase;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.models.ChatMessage;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.ChatActivity;
import com.velvatia.chat.views.activity.ConfessionDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageDialogFragmentTest extends AppTestBase {

    /** The tapped image opens the image dialog, its image view inside, loading the image's path. */
    private static void assertImageDialog(AppCompatActivity activity, String path) {
        idle();
        // getLatestDialog returns the most recently shown dialog, so this check must run before
        // anything else opens a dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImageDialog && dialog.isShowing());
        ImageView image = dialog.findViewById(R.id.img);
        // The image view is expected to hold the loader drawable, so this checks the dialog's
        // placeholder and not the decoded picture.
        assertEquals(R.drawable.loader, shadowOf(image.getDrawable()).getCreatedFromResId());
        String shown = null;
        // The path comes from the "path" argument of an attached ImageDialogFragment. If there are
        // several, the last one in the manager's list wins. If there are none, shown stays null
        // and the assert fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImageDialogFragment) {
                shown = fragment.getArguments().getString("path");
            }
        }
        assertEquals(path, shown);
        // Once this dialog is dismissed, a later tap that opens nothing leaves it as the latest
        // dialog, and the isShowing check then fails.
        dialog.dismiss();
    }

    @Test
    public void chatAndConfessionImagesOpenInTheImageDialog() throws Exception {
        User me = signedIn("me@x.org", "Me");
        registered("f1", "Friend");
        // Both flags are saved before either activity is built below.
        AppUtils.saveBool(app, "useImageMessage", true);
        AppUtils.saveBool(app, "useImageConfession", true);
        ChatMessage message = new ChatMessage();
        message.setMss("file:///photos/chat.png");
        message.setUserID("f1");
        // The message is five seconds old and the confession below is one hour old (3600000 ms).
        message.setTime("" + (System.currentTimeMillis() - 5000));
        message.setMssType(2);
        message.setHasImage(true);
        ServerUtil.saveConversation("f1", me.getUserId(), message);
        Confession confession = new Confession();
        String time = "" + (System.currentTimeMillis() - 3600000);
        confession.setUserId("f1");
        confession.setTime(time);
        confession.setConfesstionText("A confession that has a picture");
        confession.setConfesstionId(AppUtils.getConfessionId("f1", time));
        confession.setPaths(Arrays.asList("file:///photos/confession.png"));
        FirebaseDatabase.getInstance().getReference("confession").child(confession.getConfesstionId()).setValue(confession);
        idle();

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("my_id", me.getUserId()).putExtra("friend_id", "f1")).setup().get();
        idle();
        RecyclerView messages = chat.findViewById(R.id.rcv_mss);
        // RecyclerView makes no row views until it is measured and laid out. Exact 1080x1920 specs
        // give it a full screen, so the single saved message exists as child 0.
        messages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 1080, 1920);
        messages.getChildAt(0).performClick();
        assertImageDialog(chat, "file:///photos/chat.png");

        ConfessionDetailActivity detail = Robolectric.buildActivity(ConfessionDetailActivity.class,
                new Intent().putExtra("confessionId", confession.getConfesstionId())).setup().get();
        idle();
        ((LinearLayout) detail.findViewById(R.id.ll_image_line_1)).getChildAt(0).performClick();
        // The first child of ll_image_line_1 is the confession's only image, so its path is the
        // one expected.
        assertImageDialog(detail, "file:///photos/confession.png");
    }
}
