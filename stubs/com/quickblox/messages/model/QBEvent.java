package com.quickblox.messages.model;

import com.quickblox.core.helper.StringifyArrayList;

/**
 * Stand-in for the QuickBlox SDK's push event: the recipients' user ids and the message.
 */
public class QBEvent {
    private StringifyArrayList<Integer> mUserIds;
    private String mMessage;

    public StringifyArrayList<Integer> getUserIds() {
        return mUserIds;
    }

    public void setUserIds(StringifyArrayList<Integer> userIds) {
        mUserIds = userIds;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
