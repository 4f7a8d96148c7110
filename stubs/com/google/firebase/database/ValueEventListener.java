/*
 * Stand-in for the Firebase Realtime Database value listener: called on the main thread with the
 * whole node, now and after each change at or below it.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
