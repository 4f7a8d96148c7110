package com.quickblox.sample.groupchatwebrtc;

import com.quickblox.sample.core.CoreApp;

/**
 * The application class of the call module; the app's MyApplication extends it.
 */
public class QB_App extends CoreApp {
}
