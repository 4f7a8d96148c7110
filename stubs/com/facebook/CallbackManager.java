/*
 * Stand-in for Facebook Login's CallbackManager: takes the activity result of the stand-in sign-in
 * screen (started by login.LoginManager) and answers the callback registered with LoginManager.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import standin.signin.SignInStandInActivity;

public class CallbackManager {
    private FacebookCallback<LoginResult> mCallback;

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Used by LoginManager.registerCallback. */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /** True when the result was the Facebook sign-in's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE) {
            return false;
        }
        if (mCallback != null) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                mCallback.onSuccess(new LoginResult(new AccessToken(SignInStandInActivity.tokenOf(data))));
            } else {
                mCallback.onCancel();
            }
        }
        return true;
    }
}
