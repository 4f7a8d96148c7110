/*
 * Stand-in for Fabric's kit type: something Fabric.with installs into the app.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onInstall(Context context);
}
