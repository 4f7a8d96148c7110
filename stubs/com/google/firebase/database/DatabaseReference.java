/*
 * Stand-in for the Firebase Realtime Database reference: a path in the in-process tree of
 * FirebaseDatabase. setValue stores what ValueMapper makes of the object (null removes).
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path);
    }

    /** A child by a relative path ("a/b" is child a, then b). */
    public DatabaseReference child(String path) {
        StringBuilder full = new StringBuilder(mPath);
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (segment.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid path: '" + path + "' (no '.', '#', '$', '[' or ']')");
            }
            full.append(full.length() == 0 ? "" : "/").append(segment);
        }
        return new DatabaseReference(full.toString());
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().newPushKey());
    }

    public String getKey() {
        return keyOfPath();
    }

    public void setValue(Object value) {
        FirebaseDatabase.getInstance().write(mPath, ValueMapper.toStore(value));
    }

    public void removeValue() {
        FirebaseDatabase.getInstance().write(mPath, null);
    }

    @Override
    public String toString() {
        return "/" + mPath;
    }
}
