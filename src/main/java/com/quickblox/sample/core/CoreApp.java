package com.quickblox.sample.core;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The application base of the QuickBlox call module: keeps the instance and reads the QuickBlox
 * settings that the app ships in assets/qb_config.json.
 */
public class CoreApp extends Application {
    private static final String TAG = CoreApp.class.getSimpleName();
    private static final String QB_CONFIG_FILE = "qb_config.json";
    private static CoreApp sInstance;
    private QbConfigs mQbConfigs;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static CoreApp getInstance() {
        return sInstance;
    }

    /** The settings from assets/qb_config.json, or null when the file is missing or unreadable. */
    public QbConfigs getQbConfigs() {
        if (mQbConfigs == null) {
            mQbConfigs = readQbConfigs();
        }
        return mQbConfigs;
    }

    private QbConfigs readQbConfigs() {
        try (InputStream in = getAssets().open(QB_CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            QbConfigs configs = new QbConfigs(json.getString("users_password"), json.getString("users_tag"));
            if (TextUtils.isEmpty(configs.usersPassword) || TextUtils.isEmpty(configs.usersTag)) {
                Log.e(TAG, "readQbConfigs: empty settings in " + QB_CONFIG_FILE);
                return null;
            }
            return configs;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "readQbConfigs: " + e.getMessage());
            return null;
        }
    }

    /** The users' default password and the tag of the random video chat room. */
    public static class QbConfigs {
        public final String usersPassword;
        public final String usersTag;

        QbConfigs(String usersPassword, String usersTag) {
            this.usersPassword = usersPassword;
            this.usersTag = usersTag;
        }
    }
}
