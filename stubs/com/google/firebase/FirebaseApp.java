/*
 * Stand-in for FirebaseApp: keeps the application context that the Storage replacement keeps its
 * files under. Like the service's own start-up hook, it also finds the running application by
 * itself, so the stores work before anyone called initializeApp.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static final String TAG = FirebaseApp.class.getSimpleName();
    private static final FirebaseApp INSTANCE = new FirebaseApp();
    private static Context sContext;

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        sContext = context.getApplicationContext();
        return INSTANCE;
    }

    public static FirebaseApp getInstance() {
        return INSTANCE;
    }

    /** The running application, else the context given to initializeApp. */
    public Context getApplicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) return (Context) app;
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "getApplicationContext: " + e.getMessage());
        }
        if (sContext == null) throw new IllegalStateException("FirebaseApp is not initialized");
        return sContext;
    }
}
