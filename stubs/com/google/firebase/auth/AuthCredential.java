/*
 * Stand-in for a Firebase Auth credential: the provider and the sign-in stand-in's token (the
 * format is described in FirebaseAuth).
 */
package com.google.firebase.auth;

public class AuthCredential {
    private final String mProvider;
    private final String mToken;

    AuthCredential(String provider, String token) {
        mProvider = provider;
        mToken = token;
    }

    public String getProvider() {
        return mProvider;
    }

    String getToken() {
        return mToken;
    }
}
