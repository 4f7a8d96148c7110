/*
 * Stand-in for Facebook Login's access token: the token made by the stand-in sign-in screen
 * (standin.signin.SignInStandInActivity.tokenOf), which the Firebase Auth stand-in reads.
 */
package com.facebook;

public class AccessToken {
    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "AccessToken{" + mToken + "}";
    }
}
