/*
 * Stand-in for Firebase Storage: a small working replacement that keeps each stored file under
 * the app's own files folder, at <files dir>/firebase-storage/<reference path>. A download URL is
 * the stored file's file:// Uri, which Picasso and Glide load.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private final File mRoot;

    private FirebaseStorage(File root) {
        mRoot = root;
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firebase-storage"));
    }

    public StorageReference getReference() {
        return new StorageReference(mRoot, "");
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }

    /** The reference of a download URL that this storage gave; IllegalArgumentException if none. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String root = mRoot.getAbsolutePath() + "/";
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null || !uri.getPath().startsWith(root)) {
            throw new IllegalArgumentException("Not a download URL of this storage: " + url);
        }
        return getReference(uri.getPath().substring(root.length()));
    }
}
