/*
 * Callback that delivers one ChatMessage on success and has no error method.
 */
package com.velvatia.chat.listener;

import com.velvatia.chat.models.ChatMessage;

public interface OnGetConversationListoner {
    void onSuccess(ChatMessage chatMessages);
}
