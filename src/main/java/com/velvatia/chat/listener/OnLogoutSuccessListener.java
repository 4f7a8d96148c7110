/*
 * Callback with separate no-argument methods, named OnSuccess and OnFailue.
 */
package com.velvatia.chat.listener;

public interface OnLogoutSuccessListener {
    void OnSuccess();
    void OnFailue();
}
