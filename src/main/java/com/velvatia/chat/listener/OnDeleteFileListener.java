/*
 * Reports an outcome through separate no-argument success and failure callbacks.
 */
package com.velvatia.chat.listener;

public interface OnDeleteFileListener {
    void onSuccess();
    void onFailure();
}
