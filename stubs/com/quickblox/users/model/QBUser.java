package com.quickblox.users.model;

import com.quickblox.core.helper.StringifyArrayList;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for the QuickBlox SDK's user model: id (given by the server at sign-up), login,
 * password, full name, tags and the time of the user's last request.
 */
public class QBUser implements Serializable {
    private Integer mId;
    private String mLogin;
    private String mPassword;
    private String mFullName;
    private StringifyArrayList<String> mTags;
    private Date mLastRequestAt;

    public Integer getId() {
        return mId;
    }

    public void setId(Integer id) {
        mId = id;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public StringifyArrayList<String> getTags() {
        return mTags;
    }

    public void setTags(StringifyArrayList<String> tags) {
        mTags = tags;
    }

    public Date getLastRequestAt() {
        return mLastRequestAt;
    }

    public void setLastRequestAt(Date lastRequestAt) {
        mLastRequestAt = lastRequestAt;
    }
}
