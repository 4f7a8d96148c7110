/*
 * Callbacks for opening a comment's editor or asking to remove it.
 */
package com.velvatia.chat.duy_update;

import com.velvatia.chat.models.Comment;

public interface OnEditOrAskRemoveComment {
    void onOpenEditComment(Comment comment);
    void onAskRemoveComment(Comment cmt);
}
