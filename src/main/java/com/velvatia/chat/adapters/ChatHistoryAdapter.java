/*
 * Shows one row per ChatHistory with a name, a message preview, a time and an avatar, and puts
 * unread rows in bold. Taps go to an OnRecycleViewItemClickListener set after construction.
 * removeItem lets the caller drop a row with its removal animation.
 */
package com.velvatia.chat.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatia.chat.AppConfig;
import com.velvatia.chat.R;
import com.velvatia.chat.listener.OnRecycleViewItemClickListener;
import com.velvatia.chat.models.ChatHistory;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatHistoryAdapter extends RecyclerView.Adapter<ChatHistoryAdapter.MyViewHolder> {
    /**
     * Held by reference, so removeItem also removes the entry from the caller's list.
     */
    private List<ChatHistory> mList;

    private Context mContext;
    private OnRecycleViewItemClickListener mListener;

    public ChatHistoryAdapter(Context context, List<ChatHistory> list) {
        mList = list;
        mContext = context;
    }

    /**
     * Replaces any earlier listener. Rows bound before the call use it too, because the click
     * handler reads the field at tap time.
     */
    public void setOnItemClickListener(OnRecycleViewItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_chat_history, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        ChatHistory chat = mList.get(position);

        holder.mTxtName.setText(chat.getName());
        // Sticker and image rows show a fixed label instead of their content. Types outside the
        // three known codes leave the text unchanged, so a recycled row can keep an earlier
        // preview.
        switch (chat.getMssType()) {
            case AppConfig.TYPE_TEXT:
                holder.mTxtMss.setText(chat.getMss());
                break;
            case AppConfig.TYPE_STICKER:
                holder.mTxtMss.setText(mContext.getString(R.string.sticker));
                break;
            case AppConfig.TYPE_IMAGE:
                holder.mTxtMss.setText(mContext.getString(R.string.a_photo));
                break;
        }
        // If AppUtils.getTime throws NumberFormatException, nothing here catches it, unlike in
        // ChatAdapter, so it leaves the bind.
        holder.mTxtTime.setText(AppUtils.getTime(chat.getTime()));
        // Passes the user id and image url to ServerUtil, which fills the circle view.
        ServerUtil.displayUserImageAvatar(chat.getU_id(), chat.getImg_url(), mContext, holder.mImg);
        // Both branches set the typeface because holders are recycled; without the NORMAL branch a
        // read row could stay bold after showing an unread one.
        if (!chat.isReaded()) {
            holder.mTxtName.setTypeface(null, Typeface.BOLD);
            holder.mTxtMss.setTypeface(null, Typeface.BOLD);
        } else {
            holder.mTxtName.setTypeface(null, Typeface.NORMAL);
            holder.mTxtMss.setTypeface(null, Typeface.NORMAL);
        }


        // Reports the row's current position, which removeItem shifts without a rebind. Clicks do
        // nothing until a listener is set, or while a data change awaits its layout.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mListener.onItemClickLitener(holder.getAdapterPosition(), ChatHistoryAdapter.this);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * The position must be in range or List.remove throws IndexOutOfBoundsException.
     * notifyItemRemoved animates the removal and shifts later rows instead of reloading the whole
     * list.
     */
    public void removeItem(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView mImg;
        private TextView mTxtName;
        private TextView mTxtMss;
        private TextView mTxtTime;
        /**
         * Public, unlike the other views, so code outside the holder can reach the row's
         * foreground layout.
         */
        public LinearLayout viewForeground;

        public MyViewHolder(View itemView) {
            super(itemView);
            mImg = (CircleImageView) itemView.findViewById(R.id.img_user);
            mTxtName = (TextView) itemView.findViewById(R.id.txt_username);
            mTxtMss = (TextView) itemView.findViewById(R.id.txt_mss);
            mTxtTime = (TextView) itemView.findViewById(R.id.txt_time);
            viewForeground = (LinearLayout) itemView.findViewById(R.id.view_forground);
        }
    }
}
