package com.quickblox.sample.core.utils;

import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;

/**
 * Error snackbars of the call module: a message, optionally the error's text, and an action
 * button; the snackbar stays until the action is tapped.
 */
public class ErrorUtils {

    private ErrorUtils() {
    }

    public static void showSnackbar(View view, int errorMessageResource, int actionLabel,
                                        View.OnClickListener clickListener) {
        showSnackbar(view, errorMessageResource, null, actionLabel, clickListener);
    }

    /** clickListener may be null: the action then only closes the snackbar. */
    public static void showSnackbar(View view, int errorMessageResource, String error,
                                        int actionLabel, View.OnClickListener clickListener) {
        String message = view.getContext().getString(errorMessageResource);
        if (!TextUtils.isEmpty(error)) {
            message = message + ": " + error;
        }
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(actionLabel, clickListener != null ? clickListener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snackbar closes itself when its action is tapped.
            }
        });
        snackbar.show();
    }
}
