/*
 * Holds one chat message: a numeric id, text, time, sender id, type, ready and image flags, and a
 * string id.
 */
package com.velvatia.chat.models;

public class ChatMessage {
    private int mss_id;
    private String mss;
    private String time;
    private String userID;
    /**
     * A new message defaults to type 0, not ready and no image.
     */
    private int mssType = 0;
    private boolean isReady = false;
    private String m_id;

    private boolean hasImage = false;

    public int getMss_id() {
        return mss_id;
    }

    public void setMss_id(int mss_id) {
        this.mss_id = mss_id;
    }

    public String getMss() {
        return mss;
    }

    public void setMss(String mss) {
        this.mss = mss;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUserID() {
        return userID;
    }

    /**
     * Compares the given id with the stored sender. id must be non-null or equals throws, and an
     * unset userID gives false.
     */
    public boolean isOfMe(String id) {
        return id.equals(userID);
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getMssType() {
        return mssType;
    }

    public void setMssType(int mssType) {
        this.mssType = mssType;
    }

    public boolean isReady() {
        return isReady;
    }

    public void setReady(boolean ready) {
        isReady = ready;
    }

    public String getM_id() {
        return m_id;
    }

    public void setM_id(String m_id) {
        this.m_id = m_id;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }
}
