/*
 * Holds one confession post: author id, id, text, time, a list of liking user strings, comments
 * and image paths. It can also log its scalar fields.
 */
package com.velvatia.chat.models;

import android.util.Log;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization of an instance also needs each list it holds, and every Comment inside, to be
 * serializable.
 */
public class Confession implements Serializable{
    /**
     * TAG is static, so it is not written when an instance is serialized.
     */
    private static final String TAG = Confession.class.getSimpleName();
    private String userId;
    private String confesstionId;
    private String confesstionText;
    private String time;
    private List<String> userLike;
    private List<Comment> comments;
    private List<String> imgPaths;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getConfesstionId() {
        return confesstionId;
    }

    public void setConfesstionId(String confesstionId) {
        this.confesstionId = confesstionId;
    }

    public String getConfesstionText() {
        return this.confesstionText;
    }
    public void setConfesstionText(String confesstionText) {
        this.confesstionText = confesstionText;
    }
    public String getTime() {
        return this.time;
    }
    public void setTime(String time){
        this.time = time;
    }

    public List<String> getUserLike() {
        return userLike;
    }

    /**
     * Setters store the given list itself, so later changes to the caller's list show through the
     * getters.
     */
    public void setUserLike(List<String> userLike) {
        this.userLike = userLike;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    /**
     * getPaths and setPaths read and write the imgPaths field.
     */
    public List<String> getPaths() {
        return imgPaths;
    }

    public void setPaths(List<String> paths) {
        this.imgPaths = paths;
    }

    public void logConfession(){
        // Logs at error level and leaves out the like, comment and path lists; any field never set
        // prints as null.
        Log.e(TAG, "logConfession: " + userId + "==" + confesstionId +"==" + confesstionText + "==" + time + "==");
    }
}
