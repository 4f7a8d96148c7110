/*
 * Stand-in for the sticker service's manager: there is no sticker server, so the pack is the
 * placeholder images shipped under assets/stickers/ (<n>.png), and a sticker's code is
 * "[[sticker_<n>]]". loadSticker hands the image of a code to Picasso; an unknown code loads
 * nothing.
 */
package vc908.stickerfactory;

import android.content.Context;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StickersManager {
    private static final String TAG = StickersManager.class.getSimpleName();
    private static final String PACK_FOLDER = "stickers";
    private static final Pattern CODE = Pattern.compile("\\[\\[sticker_(\\w+)\\]\\]");

    private final Context mContext;

    private StickersManager(Context context) {
        mContext = context;
    }

    /** The key would open the sticker server; the stand-in's pack ships with the app. */
    public static void initialize(String apiKey, Context context) {
        Log.e(TAG, "initialize: stickers from assets/" + PACK_FOLDER);
    }

    /** The user id would key the server's statistics; there is no server. */
    public static void setUserID(String userId) {
        Log.e(TAG, "setUserID: " + userId);
    }

    public static StickersManager with(Context context) {
        return new StickersManager(context);
    }

    public RequestCreator loadSticker(String code) {
        Matcher matcher = CODE.matcher(code == null ? "" : code);
        String path = matcher.matches()
                ? "file:///android_asset/" + PACK_FOLDER + "/" + matcher.group(1) + ".png" : null;
        return Picasso.with(mContext).load(path);
    }

    /** The codes of the shipped pack, in file name order. */
    public static List<String> getPackCodes(Context context) {
        List<String> codes = new ArrayList<>();
        try {
            String[] files = context.getAssets().list(PACK_FOLDER);
            Arrays.sort(files);
            for (String file : files) {
                if (file.endsWith(".png")) {
                    codes.add("[[sticker_" + file.substring(0, file.length() - 4) + "]]");
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getPackCodes: " + e.getMessage());
        }
        return codes;
    }
}
