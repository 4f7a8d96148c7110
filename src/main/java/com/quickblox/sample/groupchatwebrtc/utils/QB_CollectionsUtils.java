/*
 * Maps the chosen users to their ids in the collection's iteration order. An empty collection
 * gives an empty list, and duplicate users give duplicate ids.
 */
package com.quickblox.sample.groupchatwebrtc.utils;

import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Collection helpers of the call module.
 */
public class QB_CollectionsUtils {

    private QB_CollectionsUtils() {
    }

    public static ArrayList<Integer> getIdsSelectedOpponents(Collection<QBUser> selectedUsers) {
        ArrayList<Integer> opponentsIds = new ArrayList<>();
        for (QBUser user : selectedUsers) {
            opponentsIds.add(user.getId());
        }
        return opponentsIds;
    }
}
