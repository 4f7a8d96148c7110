/*
 * Stand-in for the Firebase Realtime Database child listener: called on the main thread, first
 * with onChildAdded for each existing child, then for each child added, changed or removed.
 * previousChildName is the key of the child before it in order (null for the first).
 */
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot dataSnapshot, String previousChildName);

    void onChildChanged(DataSnapshot dataSnapshot, String previousChildName);

    void onChildRemoved(DataSnapshot dataSnapshot);

    void onChildMoved(DataSnapshot dataSnapshot, String previousChildName);

    void onCancelled(DatabaseError databaseError);
}
