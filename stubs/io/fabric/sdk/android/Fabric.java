/*
 * Stand-in for Fabric, the crash reporting kits' host: with(fabric) installs each kit once per
 * process (later calls, e.g. from each new activity, find it installed).
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Fabric {
    private static final String TAG = Fabric.class.getSimpleName();
    private static final Set<Class<?>> sInstalled = new HashSet<>();

    private final Context mContext;
    private final Kit[] mKits;
    private final boolean mDebuggable;

    private Fabric(Builder builder) {
        mContext = builder.mContext.getApplicationContext();
        mKits = builder.mKits;
        mDebuggable = builder.mDebuggable;
    }

    public static synchronized void with(Fabric fabric) {
        for (Kit kit : fabric.mKits) {
            // This stub installs kits per class, so a later call can still add a new kit; real
            // Fabric keeps its first instance and ignores later calls.
            if (sInstalled.add(kit.getClass())) {
                kit.onInstall(fabric.mContext);
                if (fabric.mDebuggable) {
                    Log.e(TAG, "with: installed " + kit.getClass().getSimpleName());
                }
            }
        }
    }

    public static class Builder {
        private final Context mContext;
        private Kit[] mKits = new Kit[0];
        private boolean mDebuggable;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder kits(Kit... kits) {
            mKits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            mDebuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(this);
        }
    }
}
