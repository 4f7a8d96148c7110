/*
 * Stand-in for Firebase Auth's collision error: the email already belongs to an account of
 * another provider. LoginFragment looks for this class name in the exception's text.
 */
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {
    FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
