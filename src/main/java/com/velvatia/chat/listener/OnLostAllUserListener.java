/*
 * Callback that delivers a list of User objects on success.
 */
package com.velvatia.chat.listener;

import com.velvatia.chat.models.User;

import java.util.List;

public interface OnLostAllUserListener {
    void onSuccess(List<User> userList);
}
