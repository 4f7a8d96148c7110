/*
 * Stand-in for Facebook Login's LoginManager: logging in opens the stand-in sign-in screen for
 * result from the fragment; the fragment hands the result to its CallbackManager, which answers
 * the callback registered here.
 */
package com.facebook.login;

import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

import standin.signin.SignInStandInActivity;

public class LoginManager {
    /** Request code of the sign-in screen (fits a support Fragment's 16 bits). */
    public static final int REQUEST_CODE = 1100;
    private static LoginManager sInstance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    /** The stand-in grants every read permission asked for, so they are not shown. */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(
                SignInStandInActivity.newIntent(fragment.getContext(), "Facebook"), REQUEST_CODE);
    }
}
