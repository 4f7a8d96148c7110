/*
 * A Serializable comment record with a no-argument constructor and a setter for each field, so it
 * can be created empty and filled one field at a time. The three-argument constructor leaves
 * commentId null and cmtType at 0, a text comment, until they are set.
 */
package com.velvatia.chat.models;

import java.io.Serializable;

/**
 * One comment under confession/<id>/comments. cmtType 0 is a text comment; with 2 the comment
 * field holds the download URL of the image.
 */
public class Comment implements Serializable {
    private String userId;
    private String comment;
    private String time;
    private String commentId;
    private int cmtType = 0;

    public Comment() {
    }

    public Comment(String userId, String comment, String time) {
        this.userId = userId;
        this.comment = comment;
        this.time = time;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public int getCmtType() {
        return cmtType;
    }

    public void setCmtType(int cmtType) {
        this.cmtType = cmtType;
    }
}
