/*
 * Stand-in for Firebase Auth's Facebook provider: a credential from the Facebook Login
 * stand-in's access token (format in FirebaseAuth).
 */
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken);
    }
}
