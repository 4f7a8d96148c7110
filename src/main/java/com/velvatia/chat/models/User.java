/*
 * A user record that can be passed between Android components as a Parcelable. It also carries two
 * helpers: the storage path of an uploaded avatar and the list form of the joined confession ids.
 * The parcel constructor and writeToParcel must agree field by field, in the same order and with
 * the same encoding.
 */
package com.velvatia.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A user as stored under users/<userId>. sex is the index of the sex spinner ("0" or "1"),
 * allConfessionId holds the user's confession ids joined by "|".
 */
public class User implements Parcelable {
    private String userId;
    private String name;
    private String email;
    private String imageUrl;
    private String phone;
    private String age;
    private String sex;
    private String notifiId;
    private String allConfessionId;
    private boolean online;
    private String timeStamp;
    private boolean useUploadedAva;

    public User() {
    }

    /**
     * Fields are read in exactly the order writeToParcel wrote them: nine strings, then online,
     * timeStamp and useUploadedAva. A new field must be added at the same place in both methods,
     * or every later field is read shifted.
     */
    protected User(Parcel in) {
        userId = in.readString();
        name = in.readString();
        email = in.readString();
        imageUrl = in.readString();
        phone = in.readString();
        age = in.readString();
        sex = in.readString();
        notifiId = in.readString();
        allConfessionId = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false, and any non-zero byte reads as
        // true.
        online = in.readByte() != 0;
        timeStamp = in.readString();
        useUploadedAva = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(imageUrl);
        dest.writeString(phone);
        dest.writeString(age);
        dest.writeString(sex);
        dest.writeString(notifiId);
        dest.writeString(allConfessionId);
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeString(timeStamp);
        dest.writeByte((byte) (useUploadedAva ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 says the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android rebuilds parcelled Users through this public static CREATOR, and newArray supplies
     * arrays of them.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * The storage path of the avatar that this user uploaded; one file per user.
     */
    public static String getAvatarFileReferenceFromServer(String userId) {
        // A user id "abc" gives "avatars/abc.png", so a later upload for the same id lands on the
        // same path.
        return "avatars/" + userId + ".png";
    }

    /**
     * The ids in allConfessionId; the empty pieces that a removal leaves behind are dropped.
     */
    public ArrayList<String> getArrayListConfessionIds() {
        ArrayList<String> ids = new ArrayList<>();
        // A null allConfessionId gives an empty list.
        if (allConfessionId != null) {
            // split takes a regex, so the bar is escaped; an unescaped "|" matches the empty
            // string and would split between every character. For "|a||b|", split gives "", "a",
            // "", "b" because it already drops trailing empties, and the empty check then keeps
            // "a" and "b".
            for (String id : allConfessionId.split("\\|")) {
                if (!TextUtils.isEmpty(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getNotifiId() {
        return notifiId;
    }

    public void setNotifiId(String notifiId) {
        this.notifiId = notifiId;
    }

    public String getAllConfessionId() {
        return allConfessionId;
    }

    public void setAllConfessionId(String allConfessionId) {
        this.allConfessionId = allConfessionId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isUseUploadedAva() {
        return useUploadedAva;
    }

    public void setUseUploadedAva(boolean useUploadedAva) {
        this.useUploadedAva = useUploadedAva;
    }
}
