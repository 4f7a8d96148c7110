/*
 * Stand-in for a Firebase Auth user: an account of the in-memory FirebaseAuth, with a uid
 * derived from its email (so the same email gets the same uid each time).
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FirebaseUser {
    private final String mUid;
    private final String mEmail;
    private final String mDisplayName;
    private final String mProvider;

    FirebaseUser(String email, String displayName, String provider) {
        mUid = uidOf(email);
        mEmail = email;
        mDisplayName = displayName;
        mProvider = provider;
    }

    private static String uidOf(String email) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(email.trim().toLowerCase(Locale.ROOT).getBytes("UTF-8"));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 14; i++) uid.append(String.format("%02x", hash[i]));
            return uid.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /** The sign-in stand-ins hand over no photo. */
    public Uri getPhotoUrl() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }

    public String getProviderId() {
        return "firebase";
    }

    /** The provider that owns the account: "google.com" or "facebook.com". */
    public List<String> getProviders() {
        return Collections.singletonList(mProvider);
    }

    /** A Task of an id token for this account (the uid and the time it was asked for). */
    public Task<String> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(mUid + "." + System.currentTimeMillis());
    }

    public boolean isAnonymous() {
        return false;
    }
}
