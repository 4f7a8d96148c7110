/*
 * Stand-in for the Firebase Auth sign-in service, in memory for the process.
 *
 * Token format (the Google Sign-In and Facebook Login stand-ins hand out these tokens): the
 * account's email and display name, each URL-encoded (java.net.URLEncoder, UTF-8), joined by "|":
 *     token = URLEncoder.encode(email, "UTF-8") + "|" + URLEncoder.encode(name, "UTF-8")
 * GoogleAuthProvider.getCredential(idToken, null) and FacebookAuthProvider.getCredential(token)
 * carry such a token.
 *
 * One account per email: the first provider that signs an email in owns it, and the uid is
 * derived from the email (the same email always gets the same uid). The same email through the
 * other provider fails with FirebaseAuthUserCollisionException.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, FirebaseUser> sAccounts = new HashMap<>();
    private static FirebaseUser sCurrentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return sCurrentUser;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.getToken();
        String[] parts = token == null ? new String[0] : token.split("\\|", -1);
        String email = "";
        String name = "";
        try {
            if (parts.length == 2) {
                email = URLDecoder.decode(parts[0], "UTF-8").trim();
                name = URLDecoder.decode(parts[1], "UTF-8");
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            email = "";
        }
        if (email.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Malformed sign-in token: " + token));
        }
        String accountKey = email.toLowerCase(Locale.ROOT);
        FirebaseUser user = sAccounts.get(accountKey);
        if (user == null) {
            user = new FirebaseUser(email, name, credential.getProvider());
            sAccounts.put(accountKey, user);
        } else if (!user.getProviders().contains(credential.getProvider())) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "An account already exists with the same email address but different sign-in credentials."));
        }
        sCurrentUser = user;
        final FirebaseUser signedIn = user;
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return signedIn;
            }
        });
    }

    public synchronized void signOut() {
        sCurrentUser = null;
    }

    /** For tests: forgets every account and signs out. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            sAccounts.clear();
            sCurrentUser = null;
        }
    }
}
