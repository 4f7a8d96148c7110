/*
 * Stand-in for Firebase Storage's error: a failed upload, or no file at a reference.
 */
package com.google.firebase.storage;

public class StorageException extends Exception {
    StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
