/*
 * Callback that receives a Comment for each add, remove or change notification.
 */
package com.velvatia.chat.listener;

import com.velvatia.chat.models.Comment;

public interface OnCommentChangeListener {
    void onCommentAdded(Comment comment);

    void onCommentRemoved(Comment comment);

    void onCommentChanged(Comment comment);
}
