/*
 * Single-method callback, onAccept, that takes no arguments and returns nothing.
 */
package com.velvatia.chat.listener;

public interface OnAcceptTooltip {
    void onAccept();
}
