/*
 * Reads and writes one private preferences file, "qb_prefs", through a single shared instance.
 * saveQbUser writes the user's five fields in one edit, and getQbUser rebuilds a QBUser from them,
 * with hasQbUser deciding whether one exists. save puts loose text values into the same file, and
 * clearAllData wipes them together with the user.
 */
package com.quickblox.sample.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.sample.core.CoreApp;
import com.quickblox.users.model.QBUser;

import java.util.Arrays;

/**
 * The call module's preferences: the saved QuickBlox user (id, login, password, full name, tags)
 * and plain values such as the current room name.
 */
public class SharedPrefsHelper {
    private static final String PREFS_NAME = "qb_prefs";
    private static final String QB_USER_ID = "qb_user_id";
    private static final String QB_USER_LOGIN = "qb_user_login";
    private static final String QB_USER_PASSWORD = "qb_user_password";
    private static final String QB_USER_FULL_NAME = "qb_user_full_name";
    private static final String QB_USER_TAGS = "qb_user_tags";
    private static SharedPrefsHelper sInstance;
    private final SharedPreferences mPrefs;

    private SharedPrefsHelper() {
        // CoreApp.onCreate must already have run, because it sets the instance read here; before
        // that, CoreApp.getInstance returns null.
        mPrefs = CoreApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPrefsHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SharedPrefsHelper();
        }
        return sInstance;
    }

    /** Stores the value's text. */
    public void save(String key, Object value) {
        // String.valueOf turns null into the text "null" and a number such as 5 into "5", so the
        // value always comes back as a String.
        mPrefs.edit().putString(key, String.valueOf(value)).apply();
    }

    public void saveQbUser(QBUser qbUser) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(QB_USER_ID, qbUser.getId());
        editor.putString(QB_USER_LOGIN, qbUser.getLogin());
        editor.putString(QB_USER_PASSWORD, qbUser.getPassword());
        editor.putString(QB_USER_FULL_NAME, qbUser.getFullName());
        // Tags are joined with commas, so ["a","b"] is stored as "a,b". No tags is stored as the
        // empty string, which getQbUser reads back as an empty list.
        editor.putString(QB_USER_TAGS, qbUser.getTags() == null ? "" : TextUtils.join(",", qbUser.getTags()));
        editor.apply();
    }

    public boolean hasQbUser() {
        // Both keys must exist. Passing a null login or password to putString removes that key, so
        // such a user counts as not saved.
        return mPrefs.contains(QB_USER_LOGIN) && mPrefs.contains(QB_USER_PASSWORD);
    }

    /** The saved user, or null when none is saved. */
    public QBUser getQbUser() {
        if (!hasQbUser()) {
            return null;
        }
        QBUser user = new QBUser();
        // An id that was never stored reads as 0.
        user.setId(mPrefs.getInt(QB_USER_ID, 0));
        user.setLogin(mPrefs.getString(QB_USER_LOGIN, null));
        user.setPassword(mPrefs.getString(QB_USER_PASSWORD, null));
        user.setFullName(mPrefs.getString(QB_USER_FULL_NAME, null));
        StringifyArrayList<String> tags = new StringifyArrayList<>();
        String savedTags = mPrefs.getString(QB_USER_TAGS, "");
        if (!savedTags.isEmpty()) {
            tags.addAll(Arrays.asList(savedTags.split(",")));
        }
        user.setTags(tags);
        return user;
    }

    /** Forgets the saved user and every other value. */
    public void clearAllData() {
        mPrefs.edit().clear().apply();
    }
}
