/*
 * Stand-in for the sticker service's utils: a device id made once (a random UUID) and kept in
 * SharedPreferences.
 */
package vc908.stickerfactory.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class Utils {
    private static final String PREFS = "sticker_stand_in";
    private static final String KEY_DEVICE_ID = "device_id";

    private Utils() {
    }

    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
