package com.quickblox.core.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringUtils;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the QuickBlox server: one in-process user registry (sign-up, sign-in, delete, users
 * by tag), the time of each user's last chat activity, and a record of the push events sent (there
 * is no device to reach). The SDK stand-ins (QBUsers, QBChatService, QBPushNotifications) call it
 * and answer their callbacks on the main thread, as the real SDK's async calls do. Another device's
 * user can be simulated by calling signIn and chatLogin here directly. Taken off the network
 * (setReachable(false)), it fails every request and changes nothing.
 */
public final class QBInProcessServer {
    private static final Map<Integer, QBUser> sUsers = new LinkedHashMap<>();
    private static final Map<Integer, Long> sChatActivity = new HashMap<>();
    private static final List<QBEvent> sSentEvents = new ArrayList<>();
    private static int sNextId = 1;
    private static boolean sReachable = true;

    private QBInProcessServer() {
    }

    /** Forgets every user, chat activity and push event, and comes back on the network. */
    public static synchronized void resetForTests() {
        sUsers.clear();
        sChatActivity.clear();
        sSentEvents.clear();
        sNextId = 1;
        sReachable = true;
    }

    public static synchronized void setReachable(boolean reachable) {
        sReachable = reachable;
    }

    private static void checkReachable() throws QBResponseException {
        if (!sReachable) {
            throw new QBResponseException(0, "Connection failed");
        }
    }

    /** Posts the answer to the main thread; a null callback is allowed (fire and forget). */
    public static <T> void deliver(final QBEntityCallback<T> callback, final T result,
                                   final QBResponseException error) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(result, new Bundle());
                }
            }
        });
    }

    /** A new account with a new id; 422 when the login is taken or login/password are missing. */
    public static synchronized QBUser signUp(QBUser user) throws QBResponseException {
        checkReachable();
        if (user == null || StringUtils.isEmpty(user.getLogin()) || StringUtils.isEmpty(user.getPassword())) {
            throw new QBResponseException(422, "login and password are required");
        }
        if (findByLogin(user.getLogin()) != null) {
            throw new QBResponseException(422, "login has already been taken");
        }
        QBUser stored = copy(user, true);
        stored.setId(sNextId++);
        sUsers.put(stored.getId(), stored);
        return copy(stored, false);
    }

    /** Checks login (or id) and password, 401 otherwise; the user's lastRequestAt becomes now. */
    public static synchronized QBUser signIn(QBUser user) throws QBResponseException {
        checkReachable();
        QBUser stored = authenticate(user);
        stored.setLastRequestAt(new Date());
        return copy(stored, false);
    }

    public static synchronized void deleteUser(int userId) throws QBResponseException {
        checkReachable();
        if (sUsers.remove(userId) == null) {
            throw new QBResponseException(404, "user " + userId + " not found");
        }
        sChatActivity.remove(userId);
    }

    /** The users holding any of the tags, in sign-up order; page counts from 1. */
    public static synchronized ArrayList<QBUser> getUsersByTags(Collection<String> tags, int page, int perPage)
            throws QBResponseException {
        checkReachable();
        ArrayList<QBUser> result = new ArrayList<>();
        int skip = (Math.max(page, 1) - 1) * perPage;
        for (QBUser user : sUsers.values()) {
            if (user.getTags() == null || Collections.disjoint(user.getTags(), tags)) {
                continue;
            }
            if (skip > 0) {
                skip--;
            } else if (result.size() < perPage) {
                result.add(copy(user, false));
            }
        }
        return result;
    }

    /** Logs the user into chat (401 on a wrong password) and marks their chat activity now. */
    public static QBUser chatLogin(QBUser user) throws QBResponseException {
        return chatLogin(user, System.currentTimeMillis());
    }

    /** The same, at the given time: another device's user who was last active then. */
    public static synchronized QBUser chatLogin(QBUser user, long timeMillis) throws QBResponseException {
        checkReachable();
        QBUser stored = authenticate(user);
        sChatActivity.put(stored.getId(), timeMillis);
        return copy(stored, false);
    }

    /** Whole seconds since the user's last chat activity, or null when they never used chat. */
    public static synchronized Long getLastChatActivitySeconds(int userId) {
        Long time = sChatActivity.get(userId);
        return time == null ? null : (System.currentTimeMillis() - time) / 1000;
    }

    /** Records a push event; 422 when it has no recipient. */
    public static synchronized QBEvent sendEvent(QBEvent event) throws QBResponseException {
        checkReachable();
        if (event.getUserIds() == null || event.getUserIds().isEmpty()) {
            throw new QBResponseException(422, "no recipients");
        }
        sSentEvents.add(event);
        return event;
    }

    /** The push events sent so far, oldest first. */
    public static synchronized List<QBEvent> getSentEvents() {
        return new ArrayList<>(sSentEvents);
    }

    private static QBUser authenticate(QBUser user) throws QBResponseException {
        QBUser stored = null;
        if (user != null) {
            stored = user.getId() != null ? sUsers.get(user.getId()) : findByLogin(user.getLogin());
        }
        if (stored == null || !stored.getPassword().equals(user.getPassword())) {
            throw new QBResponseException(401, "Unauthorized");
        }
        return stored;
    }

    private static QBUser findByLogin(String login) {
        for (QBUser user : sUsers.values()) {
            if (user.getLogin().equals(login)) {
                return user;
            }
        }
        return null;
    }

    private static QBUser copy(QBUser user, boolean withPassword) {
        QBUser copy = new QBUser();
        copy.setId(user.getId());
        copy.setLogin(user.getLogin());
        copy.setPassword(withPassword ? user.getPassword() : null);
        copy.setFullName(user.getFullName());
        if (user.getTags() != null) {
            StringifyArrayList<String> tags = new StringifyArrayList<>();
            tags.addAll(user.getTags());
            copy.setTags(tags);
        }
        copy.setLastRequestAt(user.getLastRequestAt());
        return copy;
    }
}
