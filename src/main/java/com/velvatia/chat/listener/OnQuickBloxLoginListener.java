/*
 * Callback with no-argument success and error methods for a login outcome.
 */
package com.velvatia.chat.listener;

public interface OnQuickBloxLoginListener {
    void onSuccess();
    void onError();
}
