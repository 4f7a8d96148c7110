/*
 * Stand-in for Google Sign-In's client: the sign-in Intent opens the stand-in sign-in screen.
 * There is no Google account on a server to revoke, so revokeAccess completes at once.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import standin.signin.SignInStandInActivity;

public class GoogleSignInClient {
    static final String EXTRA_SERVER_CLIENT_ID = "standin.signin.server_client_id";

    private final Context mContext;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        return SignInStandInActivity.newIntent(mContext, "Google")
                .putExtra(EXTRA_SERVER_CLIENT_ID, mOptions.mServerClientId);
    }

    public Task<Void> revokeAccess() {
        return Tasks.forResult(null);
    }
}
