/*
 * Tests the login screen's Google and Facebook flows under Robolectric. Each button opens
 * SignInStandInActivity; signIn answers it by filling in or backing out of its form and hands the
 * result back to LoginActivity. LoginActivity then shows the buttons again, swaps in
 * RegisterFragment for a new account, or opens MainActivity and starts ChatService for a
 * registered one. assertLoggedIn checks that last outcome. logOut returns the device to signed
 * out, so a later open() starts again from the buttons.
 */
package com.velvatia.chat.views.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.models.User;
import com.velvatia.chat.service.ChatService;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.views.activity.LoginActivity;
import com.velvatia.chat.views.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.signin.SignInStandInActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginFragmentTest extends AppTestBase {

    static LoginActivity open() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Answers the sign-in screen that the login screen opened for result, as a person there does:
     * types the email and name and taps OK, or (email null) backs out.
     */
    static void signIn(LoginActivity activity, String email, String name) {
        // getNextStartedActivity removes the intent it returns, so each signIn answers one request
        // and must come after the button tap.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInStandInActivity.class.getName(), request.getComponent().getClassName());
        SignInStandInActivity screen = Robolectric.buildActivity(SignInStandInActivity.class, request).setup().get();
        // The form is the first child of the content view. Its children 0, 1 and 2 are taken as
        // the email field, the name field and the OK button.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        if (email == null) {
            screen.onBackPressed();
        } else {
            ((EditText) form.getChildAt(0)).setText(email);
            ((EditText) form.getChildAt(1)).setText(name);
            form.getChildAt(2).performClick();
        }
        // The sign-in screen must finish either way, whether the form was sent or backed out of.
        assertTrue(screen.isFinishing());
        // The result is delivered with the same request intent that was started, together with
        // whatever code and data the screen set.
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** As logout leaves the phone: signed out, an empty stored user. */
    private void logOut() {
        FirebaseAuth.getInstance().signOut();
        // An empty User is saved rather than nothing, so the stored user has no id.
        AppUtils.saveUser(app, new User());
    }

    /** MainActivity opened, ChatService started with the user, login closed. */
    private void assertLoggedIn(LoginActivity activity, String name) {
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
        // The service intent carries the user as a Parcelable under "user".
        assertEquals(name, ((User) service.getParcelableExtra("user")).getName());
        assertEquals(name, AppUtils.getUser(app).getName());
        assertTrue(activity.isFinishing());
    }

    /** Backing out of Google sign-in shows the buttons again; a new account gets the register form. */
    @Test
    public void googleNewAccountGetsRegisterForm() {
        LoginActivity activity = open();
        activity.findViewById(R.id.btn_gg_signing).performClick();
        signIn(activity, null, null);
        // Backing out keeps LoginFragment in R.id.frm and leaves rl_login visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frm) instanceof LoginFragment);

        activity.findViewById(R.id.btn_gg_signing).performClick();
        signIn(activity, "ann@example.com", "Ann Lee");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frm) instanceof RegisterFragment);
        // The register form is filled from the account's name and email and shows an avatar.
        assertEquals("Ann Lee", text(activity, R.id.txt_edit_name));
        assertEquals("ann@example.com", text(activity, R.id.txt_edit_email));
        assertNotNull(((ImageView) activity.findViewById(R.id.img_avata)).getDrawable());
        // These nulls prove that nothing else was started; the sign-in request was already taken
        // by signIn.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A registered account goes to MainActivity with ChatService; later starts skip the buttons. */
    @Test
    public void googleKnownAccountGoesToMain() throws Exception {
        signedIn("bob@example.com", "Bob");
        // Bob is registered and then signed out, and his account stays registered.
        logOut();
        LoginActivity activity = open();
        activity.findViewById(R.id.btn_gg_signing).performClick();
        signIn(activity, "bob@example.com", "Robert");
        // The name stored for Bob wins over the account's name, Robert.
        assertLoggedIn(activity, "Bob");

        // A fresh open() with Bob still signed in goes straight to MainActivity without a button
        // tap.
        assertLoggedIn(open(), "Bob");
    }

    /** Facebook registers a new account; an email taken by Google offers Google sign-in (Cancel: the buttons). */
    @Test
    public void facebookSignInAndEmailTakenByGoogle() throws Exception {
        LoginActivity activity = open();
        activity.findViewById(R.id.btn_fb_login).performClick();
        signIn(activity, "dan@example.com", "Dan");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frm) instanceof RegisterFragment);
        assertEquals("Dan", text(activity, R.id.txt_edit_name));

        // Cat is registered by signedIn, which this test treats as a Google account, so her email
        // is taken.
        signedIn("cat@example.com", "Cat");
        logOut();
        activity = open();
        activity.findViewById(R.id.btn_fb_login).performClick();
        signIn(activity, "cat@example.com", "Cat");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel closes the offer and shows the buttons again.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
        activity.findViewById(R.id.btn_fb_login).performClick();
        signIn(activity, "cat@example.com", "Cat");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offer's message is the log_in_with_other_method string. OK starts another sign-in,
        // which the next signIn answers.
        assertEquals(app.getString(R.string.log_in_with_other_method),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        signIn(activity, "cat@example.com", "Cat");
        assertLoggedIn(activity, "Cat");
    }
}
