/*
 * Callback that delivers a User together with an int position on success.
 */
package com.velvatia.chat.listener;

import com.velvatia.chat.models.User;

public interface OnGetUserListener {
    void onSuccess(User user, int position);
}
