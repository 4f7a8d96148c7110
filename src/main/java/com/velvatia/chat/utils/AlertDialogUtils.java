/*
 * Builds and shows AlertDialogs whose button taps are reported through an Idelegate as
 * callBack(answer, which), where which is the tapped button's DialogInterface constant. Neither
 * method keeps state: each call builds a new dialog and shows it right away.
 */
package com.velvatia.chat.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;

import com.velvatia.chat.ads.Idelegate;

/**
 * Alerts whose answer goes to an Idelegate: the left button answers "ok", the right one
 * "cancel"; the dialog with an edit box answers the typed text.
 */
public class AlertDialogUtils {

    /**
     * Shows at once and returns; the answer arrives later through the callback. If the dialog is
     * cancelable and is dismissed with back or an outside tap, the callback is never called.
     */
    public static void showAlertDialog(Context context, String title, String message, String btnLeft,
                                       String btnRight, boolean cancelable, final Idelegate callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(btnLeft, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.callBack("ok", which);
                    }
                });
        // An empty or null title leaves the dialog without a title bar.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // With no right label only one button is shown, so "cancel" can never be answered.
        if (!TextUtils.isEmpty(btnRight)) {
            builder.setNegativeButton(btnRight, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.callBack("cancel", which);
                }
            });
        }
        builder.show();
    }

    /**
     * The edit box starts out holding text. On OK the callback gets its current content, which may
     * be an empty string.
     */
    public static void showAlertDialogWithEdittext(Context context, String title, String message, String text,
                                                   String btnOk, String btnCancel, boolean cancelable,
                                                   final Idelegate callback) {
        final EditText editText = new EditText(context);
        editText.setText(text);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setView(editText)
                .setCancelable(cancelable)
                .setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.callBack(editText.getText().toString(), which);
                    }
                })
                .setNegativeButton(btnCancel, null);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }
}
