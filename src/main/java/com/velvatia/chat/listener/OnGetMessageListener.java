/*
 * Callback that delivers a collection of ChatHistory items on success, with no error method.
 */
package com.velvatia.chat.listener;

import com.velvatia.chat.models.ChatHistory;

import java.util.Collection;

public interface OnGetMessageListener {
    void onSuccess(Collection<ChatHistory> itemList);
}
