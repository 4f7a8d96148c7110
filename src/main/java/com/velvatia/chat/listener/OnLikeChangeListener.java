/*
 * Callback that receives a list of strings through onLikeChange.
 */
package com.velvatia.chat.listener;

import java.util.List;

public interface OnLikeChangeListener {
    void onLikeChange(List<String> userLike);

}
