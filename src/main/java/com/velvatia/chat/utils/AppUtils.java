/*
 * Static helpers for the chat app. The signed-in user and boolean flags live as JSON and booleans
 * in one private SharedPreferences file, and saveUser also updates the user cached in
 * MyApplication. Pure helpers derive the database keys for conversations and confessions and
 * format times and excerpts. UI helpers hide the keyboard, insert text, crop avatars and post
 * tooltips. The service helpers choose between a foreground and a plain start by SDK level, or ask
 * RestartServiceReceiver to restart the service.
 */
package com.velvatia.chat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvatia.chat.MyApplication;
import com.velvatia.chat.listener.OnAcceptTooltip;
import com.velvatia.chat.models.User;
import com.velvatia.chat.service.RestartServiceReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers: the signed-in user and the flags kept in SharedPreferences, keys of the
 * database nodes, time formats, keyboard, tooltips and service starts.
 */
public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();
    private static final String PREFS = "chat_prefs";
    private static final String KEY_USER = "user";
    private static final int SUMMARY_LENGTH = 20;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The user saved by saveUser, or null when none was saved.
     */
    public static User getUser(Context context) {
        // A missing key means no user was saved, or the saved user was removed by saveUser(null).
        String json = getPrefs(context).getString(KEY_USER, null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            User user = new User();
            // optString with a null fallback turns a key that saveUser skipped (a null field) back
            // into null instead of an empty string. optBoolean gives false for a missing flag.
            user.setUserId(object.optString("userId", null));
            user.setName(object.optString("name", null));
            user.setEmail(object.optString("email", null));
            user.setImageUrl(object.optString("imageUrl", null));
            user.setPhone(object.optString("phone", null));
            user.setAge(object.optString("age", null));
            user.setSex(object.optString("sex", null));
            user.setNotifiId(object.optString("notifiId", null));
            user.setAllConfessionId(object.optString("allConfessionId", null));
            user.setOnline(object.optBoolean("online"));
            user.setTimeStamp(object.optString("timeStamp", null));
            user.setUseUploadedAva(object.optBoolean("useUploadedAva"));
            return user;
        } catch (JSONException e) {
            Log.e(TAG, "getUser: " + e.getMessage());
            return null;
        }
    }

    public static void saveUser(Context context, User user) {
        // MyApplication's cached user follows the stored one, so every screen reads the same user.
        MyApplication.getInstance().setUser(user);
        if (user == null) {
            // ServerUtil.getUser saves the null of a missing profile: no user is stored then.
            getPrefs(context).edit().remove(KEY_USER).apply();
            return;
        }
        // putOpt leaves out null values, so only the non-null fields end up in the stored JSON.
        JSONObject object = new JSONObject();
        try {
            object.putOpt("userId", user.getUserId());
            object.putOpt("name", user.getName());
            object.putOpt("email", user.getEmail());
            object.putOpt("imageUrl", user.getImageUrl());
            object.putOpt("phone", user.getPhone());
            object.putOpt("age", user.getAge());
            object.putOpt("sex", user.getSex());
            object.putOpt("notifiId", user.getNotifiId());
            object.putOpt("allConfessionId", user.getAllConfessionId());
            object.put("online", user.isOnline());
            object.putOpt("timeStamp", user.getTimeStamp());
            object.put("useUploadedAva", user.isUseUploadedAva());
        } catch (JSONException e) {
            Log.e(TAG, "saveUser: " + e.getMessage());
        }
        getPrefs(context).edit().putString(KEY_USER, object.toString()).apply();
    }

    public static boolean getBool(Context context, String key) {
        // Gives false for a key that was never saved.
        return getPrefs(context).getBoolean(key, false);
    }

    public static void saveBool(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean checkInternetConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The key of the conversation between two users: the same whichever of them asks.
     */
    public static String getConversation(String yourId, String friendId) {
        // Sorting the two ids makes the key the same whichever user asks: ("b", "a") and ("a",
        // "b") both give "a_b".
        return yourId.compareTo(friendId) < 0 ? yourId + "_" + friendId : friendId + "_" + yourId;
    }

    /**
     * Keys ascend as times descend (newest first, as the feed shows them): getMoreConfesstion
     * pages on from the oldest shown key by key order.
     */
    public static String getConfessionId(String userId, String time) {
        // Subtracts from Long.MAX_VALUE so that later times give smaller numbers: time "1000"
        // gives 9223372036854774807 followed by "_" and the user id. Throws NumberFormatException
        // when time is not a number.
        return (Long.MAX_VALUE - Long.parseLong(time)) + "_" + userId;
    }

    /**
     * Throws NumberFormatException when millis is not a number.
     */
    public static String getTime(String millis) {
        return new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault()).format(new Date(Long.parseLong(millis)));
    }

    public static String getTimeInHouse(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * A short excerpt to follow a name in a title.
     */
    public static String summaryText(String text) {
        if (text == null) {
            return "";
        }
        // A 30-character text keeps its first 20 characters plus "...". Texts of 20 characters or
        // fewer are kept whole. The result always begins with ": ", and null gives an empty string
        // with no prefix.
        String summary = text.length() > SUMMARY_LENGTH ? text.substring(0, SUMMARY_LENGTH) + "..." : text;
        return ": " + summary;
    }

    /**
     * The notification id of a user, from the millisecond string stored as notifiId.
     */
    public static int getNotifiId(String notifiId) {
        try {
            // Folds the long into int range: "4294967296" % 2147483647 gives 2. Null or
            // non-numeric input falls into the catch and gives 0.
            return (int) (Long.parseLong(notifiId) % Integer.MAX_VALUE);
        } catch (NumberFormatException e) {
            Log.e(TAG, "getNotifiId: " + e.getMessage());
            return 0;
        }
    }

    public static boolean hasImage(List<String> paths) {
        return paths != null && !paths.isEmpty();
    }

    public static int getDp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        // Crops a centred square with the shorter side, then keeps only the pixels inside a
        // circle. For 200x100 the size is 100, left is 50 and top is 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN draws the bitmap only where the black circle is already painted, so the corners
        // stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    public static void hideKeyboard(Context context) {
        // Without an Activity there is no window to take a token from, so nothing happens.
        if (!(context instanceof Activity)) {
            return;
        }
        View view = ((Activity) context).getCurrentFocus();
        // When nothing has focus, the decor view still supplies the window token.
        if (view == null) {
            view = ((Activity) context).getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Types the text at the cursor, replacing a selection.
     */
    public static void input(EditText editText, String text) {
        // A selection can run backwards, so min and max order its ends. With no cursor both are
        // -1, which is clamped to 0, so the text is inserted at the start.
        int start = Math.max(Math.min(editText.getSelectionStart(), editText.getSelectionEnd()), 0);
        int end = Math.max(Math.max(editText.getSelectionStart(), editText.getSelectionEnd()), 0);
        editText.getText().replace(start, end, text);
    }

    public static void showTooltip(Context context, View view, String text, OnAcceptTooltip listener) {
        showTooltip(context, view, text, listener, true);
    }

    public static void showTooltipBottom(Context context, View view, String text, OnAcceptTooltip listener) {
        showTooltip(context, view, text, listener, false);
    }

    /**
     * A small popup above or below the view, shown once the view is attached; a tap closes it and
     * calls onAccept.
     */
    private static void showTooltip(Context context, final View view, String text, final OnAcceptTooltip listener, final boolean above) {
        TextView content = new TextView(context);
        content.setText(text);
        content.setTextColor(Color.WHITE);
        content.setBackgroundColor(Color.DKGRAY);
        int padding = getDp(context, 8);
        content.setPadding(padding, padding, padding, padding);
        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                listener.onAccept();
            }
        });
        // Posting runs the code after the view's layout pass, so getHeight is measured. If the
        // view is not attached to a window by then, no tooltip is shown, since showing a popup
        // without a window token fails.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (view.getWindowToken() == null) {
                    return;
                }
                int yOffset = 0;
                if (above) {
                    popup.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    // showAsDropDown places the popup below the view, so moving it up by the
                    // view's height plus the popup's height puts it above. A 48 px view and a 60
                    // px popup give -108.
                    yOffset = -(view.getHeight() + popup.getContentView().getMeasuredHeight());
                }
                popup.showAsDropDown(view, 0, yOffset);
            }
        });
    }

    /**
     * Starts a service in the foreground on Android O and later, as a plain service before.
     */
    public static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a service started this way must call startForeground soon after
            // it starts, or the system stops it.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Has RestartServiceReceiver start ChatService again.
     */
    public static void restartService(Context context) {
        context.sendBroadcast(new Intent(context, RestartServiceReceiver.class));
    }
}
