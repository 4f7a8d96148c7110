/*
 * Drives the account tab of MainActivity: showing and editing the profile, changing the avatar,
 * keeping data that other screens saved, and confirming logout. openAccountTab signs a user in,
 * builds MainActivity and keeps the AccountSettingFragment's root view in mView, which text and
 * click then query. Each test calls it first, because both helpers dereference mView. Saved values
 * are checked on screen, in the locally stored user and by reading database paths under
 * users/<id>.
 */
package com.velvatia.chat.views.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.LoginActivity;
import com.velvatia.chat.views.activity.MainActivity;
import com.velvatia.chat.views.activity.ShowImageSetAvatar;
import com.velvatia.chat.views.activity.UserAllConfessionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountSettingFragmentTest extends AppTestBase {
    private MainActivity mActivity;
    /**
     * This is the root view of the AccountSettingFragment, set by openAccountTab. It stays null if
     * no such fragment is attached, and then the helpers throw.
     */
    private View mView;

    private User openAccountTab() throws Exception {
        User me = signedIn("me@example.com", "Me");
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // If several AccountSettingFragments are attached, the last one in the manager's list is
        // used.
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AccountSettingFragment) {
                mView = fragment.getView();
            }
        }
        return me;
    }

    private String text(int id) {
        return ((TextView) mView.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        mView.findViewById(id).performClick();
        idle();
    }

    @Test
    public void accountShowsInfoExpandsAndSavesEdits() throws Exception {
        User me = openAccountTab();
        // The three fields are joined with "|" so that one assert reports all of them. 25 is the
        // age this test expects for the signed-in user.
        assertEquals("Me|me@example.com|25", text(R.id.txt_name) + "|" + text(R.id.txt_edit_email) + "|" + text(R.id.txt_edit_age));
        View info = mView.findViewById(R.id.layout_info);
        assertEquals(View.GONE, info.getVisibility());
        // btn_more_info toggles layout_info: it goes from GONE to VISIBLE, then back to GONE on
        // the second tap.
        click(R.id.btn_more_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        click(R.id.btn_more_info);
        assertEquals(View.GONE, info.getVisibility());

        // Each edit is a pair of btn_done taps, one before the fields are changed and one after.
        click(R.id.btn_done);
        ((TextView) mView.findViewById(R.id.txt_edit_name)).setText("  ");
        click(R.id.btn_done);
        // A name of only spaces is rejected with the name_not_valid toast. The edit field then
        // shows the stored name again, and the database keeps it.
        assertEquals(mActivity.getString(R.string.name_not_valid), ShadowToast.getTextOfLatestToast());
        assertEquals("Me", text(R.id.txt_edit_name));
        assertEquals("Me", read("users/" + me.getUserId() + "/name"));

        click(R.id.btn_done);
        ((TextView) mView.findViewById(R.id.txt_edit_name)).setText("Neo");
        ((Spinner) mView.findViewById(R.id.sp_sex)).setSelection(1);
        click(R.id.btn_done);
        assertEquals("Neo", text(R.id.txt_name));
        // Sex is saved as the spinner position, so selecting index 1 stores 1.
        assertEquals("Neo|1", read("users/" + me.getUserId() + "/name") + "|" + read("users/" + me.getUserId() + "/sex"));
        // The locally stored user takes the new name too, not only the database.
        assertEquals("Neo", AppUtils.getUser(app).getName());
    }

    @Test
    public void avatarViewChangeAndMyConfessionsResult() throws Exception {
        User me = openAccountTab();
        ShadowActivity main = shadowOf(mActivity);
        // Tapping the avatar opens a list dialog. Item 0 opens ShowImageSetAvatar, and item 1
        // starts an activity for result with request code 203.
        click(R.id.img_avata);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(ShowImageSetAvatar.class.getName(), main.getNextStartedActivity().getComponent().getClassName());
        // A real 20x20 PNG in the cache dir gives the image view something it can decode.
        File file = new File(app.getCacheDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a path Uri: ImageView decodes file:// ones with ImageDecoder, which fails on Java 17 here
        Uri uri = Uri.parse(file.getPath());
        click(R.id.btn_change_info);
        ShadowActivity.IntentForResult mine = main.getNextStartedActivityForResult();
        // My confessions opens for result with request code 105.
        assertEquals(UserAllConfessionActivity.class.getName() + "|105", mine.intent.getComponent().getClassName() + "|" + mine.requestCode);
        ImageView avatar = mView.findViewById(R.id.img_avata);
        // The old drawable is kept so that assertNotSame can prove the result replaced it.
        Object before = avatar.getDrawable();
        // A result with RESULT_CODE_CHANGE_AVA and a Uri under KEY_URI sets the avatar at once.
        main.receiveResult(mine.intent, UserAllConfessionActivity.RESULT_CODE_CHANGE_AVA,
                new Intent().putExtra(UserAllConfessionActivity.KEY_URI, uri));
        assertNotNull(avatar.getDrawable());
        assertNotSame(before, avatar.getDrawable());
        click(R.id.img_avata);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult crop = main.getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        // The cropped Uri is under the "crop.result" extra. After RESULT_OK, the user is flagged
        // useUploadedAva and a file appears in the app's files dir under firebase-storage, at this
        // user's avatar reference.
        main.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("crop.result", uri));
        idle();
        assertEquals(true, read("users/" + me.getUserId() + "/useUploadedAva"));
        assertTrue(new File(app.getFilesDir(), "firebase-storage/" + User.getAvatarFileReferenceFromServer(me.getUserId())).exists());
    }

    /** Saving the tab keeps what other screens wrote meanwhile: a confession, an uploaded avatar. */
    @Test
    public void saveKeepsConfessionsAndAvatarWrittenElsewhere() throws Exception {
        User me = openAccountTab();
        Confession confession = new Confession();
        // The confession id is built from the user id and a fixed time string.
        confession.setConfesstionId(AppUtils.getConfessionId(me.getUserId(), "1700000000000"));
        confession.setTime("1700000000000");
        ServerUtil.addConfession(app, me.getUserId(), confession);
        // none.png is never written; the test only checks the useUploadedAva flag that this call
        // leaves.
        ServerUtil.updateUserAvatar(app, me.getUserId(), new File(app.getCacheDir(), "none.png").getPath());
        click(R.id.btn_done);
        ((TextView) mView.findViewById(R.id.txt_edit_name)).setText("Neo");
        click(R.id.btn_done);
        // Saving must keep the allConfessionId and useUploadedAva that were written after the tab
        // loaded its user, alongside the new name.
        assertEquals("Neo|" + confession.getConfesstionId() + "|true", read("users/" + me.getUserId() + "/name") + "|"
                + read("users/" + me.getUserId() + "/allConfessionId") + "|" + read("users/" + me.getUserId() + "/useUploadedAva"));
    }

    @Test
    public void logoutAsksThenSignsOutToLogin() throws Exception {
        openAccountTab();
        click(R.id.btn_logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button leaves the user signed in; the negative button below is the one that
        // logs out.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        click(R.id.btn_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Logout clears the auth user, the stored user and the app's getUser_2 user, opens
        // LoginActivity and finishes MainActivity.
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(null, AppUtils.getUser(app).getUserId());
        assertEquals(null, app.getUser_2().getUserId());
        assertEquals(LoginActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }
}
