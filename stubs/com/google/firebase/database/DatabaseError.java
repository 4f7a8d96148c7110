/*
 * Stand-in for the Firebase Realtime Database error handed to onCancelled. The in-process
 * database has no access rules, so it never cancels a listener and never makes one.
 */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
