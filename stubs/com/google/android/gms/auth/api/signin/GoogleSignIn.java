/*
 * Stand-in for Google Sign-In's entry point: a client over the stand-in sign-in screen, and the
 * account read back from that screen's result (an ApiException with CANCELED when there is none).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import standin.signin.SignInStandInActivity;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(SignInStandInActivity.EXTRA_EMAIL) == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        boolean tokenRequested = data.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID) != null;
        return Tasks.forResult(new GoogleSignInAccount(
                tokenRequested ? SignInStandInActivity.tokenOf(data) : null));
    }
}
