/*
 * Callback that delivers either a single Confession or a whole list of them.
 */
package com.velvatia.chat.listener;

import com.velvatia.chat.models.Confession;

import java.util.List;

public interface OnGetConfessionListener {
    void onGetConfessionSucces(Confession confession);

    void onGetAllConfessionSuccess(List<Confession> confessionList);
}
