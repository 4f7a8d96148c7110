/*
 * Callback that receives a clicked position together with a RecyclerView adapter.
 */
package com.velvatia.chat.listener;

import android.support.v7.widget.RecyclerView;

public interface OnRecycleViewItemClickListener {
    void onItemClickLitener(int position, RecyclerView.Adapter adapter);
}
