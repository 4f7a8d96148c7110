/*
 * Callback that receives a boolean typing state through its onSuccess method.
 */
package com.velvatia.chat.listener;

public interface OnTypingChangeListener {
    void onSuccess(boolean isTyping);
}
