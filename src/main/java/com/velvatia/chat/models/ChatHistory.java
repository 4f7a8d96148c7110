/*
 * Holds one chat-history entry: user id, name, message text, time, image URL, read flag, message
 * type and notification id. All of these are set through a constructor or setters.
 */
package com.velvatia.chat.models;

public class ChatHistory {
    private String u_id;
    private String name;
    private String mss;
    private String time;
    private String img_url;
    private boolean readed;
    private int mssType;
    private String notifiId;

    /**
     * The no-argument form starts unread with message type 0, and every string field is left null.
     */
    public ChatHistory(){
        this.readed = false;
        this.mssType = 0;
    }
    /**
     * The argument order differs from the field order: isRead comes before notifiId and mssType is
     * last. Swapping two adjacent string arguments still compiles.
     */
    public ChatHistory(String u_id, String name, String mss, String time, String img_url, boolean isRead, String notifiId, int mssType) {
        this.u_id = u_id;
        this.name = name;
        this.mss = mss;
        this.time = time;
        this.img_url = img_url;
        this.readed = isRead;
        this.notifiId = notifiId;
        this.mssType = mssType;
    }

    public String getU_id() {
        return u_id;
    }

    public void setU_id(String u_id) {
        this.u_id = u_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getImg_url() {
        return img_url;
    }

    /**
     * The read flag is written by setIsRead and read by isReaded.
     */
    public void setIsRead(boolean isRead) {
        this.readed = isRead;
    }
    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getNotifiId() {
        return notifiId;
    }

    public void setNotifiId(String notifiId) {
        this.notifiId = notifiId;
    }

    public boolean isReaded() {
        return readed;
    }

    public int getMssType() {
        return mssType;
    }

    public void setMssType(int mssType) {
        this.mssType = mssType;
    }
}
