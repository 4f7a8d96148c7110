/*
 * Stand-in for the Firebase Auth sign-in result.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
