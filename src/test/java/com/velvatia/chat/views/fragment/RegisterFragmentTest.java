/*
 * Drives the registration screen under Robolectric. Each test signs a new Google account in
 * through the login screen, which leaves it on the register form, and then types, picks and clicks
 * there. Results are checked in the in-memory database (read back by stored), in the user kept by
 * the app, in toasts, and in the activities and service that get started. The helpers share the
 * mActivity field, so register must run first in each test. click and pickBirthYear call idle()
 * after acting, so the checks that follow them see the outcome.
 */
package com.velvatia.chat.views.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.models.User;
import com.velvatia.chat.service.ChatService;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.views.activity.LoginActivity;
import com.velvatia.chat.views.activity.MainActivity;
import com.velvatia.chat.views.activity.ShowImageSetAvatar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static com.velvatia.chat.views.fragment.LoginFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterFragmentTest extends AppTestBase {
    /**
     * The login activity that holds the register form; register sets it and every other helper
     * reads it.
     */
    private LoginActivity mActivity;

    /** A new Google account reaches the register form; gives its uid. */
    private String register(String email, String name) {
        mActivity = LoginFragmentTest.open();
        mActivity.findViewById(R.id.btn_gg_signing).performClick();
        LoginFragmentTest.signIn(mActivity, email, name);
        // The uid is derived from the email alone, so within a test the same email always maps to
        // the same users/<uid> entry.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets the picker to June 15 (month 5, counted from 0) of the year that lies yearsAgo before
     * the current one, then confirms it. For example, yearsAgo 30 leads to the age "30" that
     * doneSavesUserAndOpensMain expects.
     */
    private void pickBirthYear(int yearsAgo) {
        click(R.id.btn_select_age);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(Calendar.getInstance().get(Calendar.YEAR) - yearsAgo, 5, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads users/<uid> once and maps it to a User. The one-element array carries the value out of
     * the anonymous listener, which can only capture effectively final locals.
     */
    private static User stored(String uid) {
        final User[] user = new User[1];
        FirebaseDatabase.getInstance().getReference("users").child(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        user[0] = snapshot.getValue(User.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // Lets the listener run before the result is read; if the read is cancelled, user[0] stays
        // null and null is returned.
        idle();
        return user[0];
    }

    /** Name, age from the picker and sex; Done saves users/<uid> and opens MainActivity. */
    @Test
    public void doneSavesUserAndOpensMain() {
        String uid = register("eve@example.com", "Eve");
        type(R.id.txt_edit_name, "Eve Stone");
        pickBirthYear(30);
        ((Spinner) mActivity.findViewById(R.id.sp_sex)).setSelection(1);
        click(R.id.btn_done);

        User user = stored(uid);
        assertEquals("Eve Stone", user.getName());
        assertEquals("30", user.getAge());
        assertEquals("1", user.getSex());
        assertEquals("eve@example.com", user.getEmail());
        // Besides the database entry, the user that AppUtils keeps for the app must carry the new
        // name.
        assertEquals("Eve Stone", AppUtils.getUser(app).getName());
        assertEquals(MainActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // Done also starts ChatService and finishes the login activity.
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    /** The email is not editable, an empty name resets the fields, ages outside 1-99 are refused. */
    @Test
    public void formRefusesEmptyNameBadAgeAndEmailEdit() {
        register("gus@example.com", "Gus");
        click(R.id.txt_edit_email);
        assertEquals(app.getString(R.string.not_alow_edit_email), ShadowToast.getTextOfLatestToast());

        // An age is typed first, so the checks below can show that a refused name also clears the
        // age field.
        type(R.id.txt_edit_age, "41");
        type(R.id.txt_edit_name, "   ");
        click(R.id.btn_done);
        assertEquals(app.getString(R.string.name_not_valid), ShadowToast.getTextOfLatestToast());
        // The name field goes back to the display name given at sign-in.
        assertEquals("Gus", text(mActivity, R.id.txt_edit_name));
        assertEquals("", text(mActivity, R.id.txt_edit_age));
        // Nothing is started when the name is refused.
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // 0 and 100 years ago give ages just outside 1-99; the pick of 99 below is the upper edge
        // that is accepted.
        for (int yearsAgo : new int[]{0, 100}) {
            // Clears the last toast, so each pass sees only the toast of its own pick.
            ShadowToast.reset();
            pickBirthYear(yearsAgo);
            assertEquals(app.getString(R.string.retype_your_age), ShadowToast.getTextOfLatestToast());
            assertEquals("", text(mActivity, R.id.txt_edit_age));
        }
        pickBirthYear(99);
        assertEquals("99", text(mActivity, R.id.txt_edit_age));
    }

    /** The avatar menu views the avatar, or picks, crops and uploads a new one; Done keeps the registered user. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarViewAndPickCropUpload() throws Exception {
        String uid = register("fay@example.com", "Fay");
        click(R.id.img_avata);
        // Item 0 of the avatar menu opens the view of the current avatar.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(ShowImageSetAvatar.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        click(R.id.img_avata);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 starts the crop screen. The test builds that activity from this very Intent, so
        // its result can be handed back under the same request.
        Intent cropRequest = shadowOf(mActivity).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        File picked = new File(app.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Native graphics mode lets this 300x200 bitmap really be encoded into a PNG file for
            // the crop screen to load.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picture request that the crop screen started with the PNG just written.
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        ((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The result the crop screen set after the click on the second child of its root view is
        // delivered back to the register form under the crop request.
        shadowOf(mActivity).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();

        assertNotNull(((ImageView) mActivity.findViewById(R.id.img_avata)).getDrawable());
        assertTrue(stored(uid).isUseUploadedAva());
        // The uploaded file must exist in Storage at the path that User gives for this uid.
        assertTrue(FirebaseStorage.getInstance().getReference(User.getAvatarFileReferenceFromServer(uid))
                .getDownloadUrl().isSuccessful());

        // the main screen shows the registered user, not the one of the avatar step
        type(R.id.txt_edit_name, "Fay Lin");
        type(R.id.txt_edit_age, "23");
        click(R.id.btn_done);
        // MainActivity is built on its own after Done, and idle() lets it load the user before its
        // fields are read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("Fay Lin|23", text(main, R.id.txt_name) + "|" + text(main, R.id.txt_edit_age));
    }
}
