/*
 * List adapter that shows one row per user id and opens a chat when a row is tapped. Each row
 * shows the user's name, avatar and Online/Offline text, fetched from the server. getView inflates
 * a row and hands it to a ViewHolder, which first sets the click handler and then requests the
 * user asynchronously, filling the views when the reply arrives. A tap runs MyAdmobController's
 * full-screen ad step with a callback that starts ChatActivity with both ids.
 */
package com.velvatia.chat.duy_update;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvatia.chat.MyApplication;
import com.velvatia.chat.R;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.ads.MyAdmobController;
import com.velvatia.chat.listener.OnGetUserListener;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.ChatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UsersLikeAdapter extends ArrayAdapter<String> {
    private ArrayList<String> mListUserId;

    private Context mContext;

    LayoutInflater inflater;

    public UsersLikeAdapter(Context mContext, ArrayList<String> _mListUserId) {
        super(mContext, R.layout.duy_item_userlike, _mListUserId);
        this.mContext = mContext;
        mListUserId = _mListUserId;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row, binds it again and sends a new
        // server request for that user.
        View view = inflater.inflate(R.layout.duy_item_userlike, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        viewHolder.loadDataAndSetOnClick(position);
        return view;
    }

    /**
     * The intent is built inside the Idelegate callback, so navigation waits until
     * MyAdmobController invokes it. The my_id extra carries the current user and friend_id carries
     * the tapped user.
     */
    private void startChat(String you, String friend) {
        MyAdmobController.showAdsFullBeforeDoAction(new Idelegate() {
            @Override
            public void callBack(Object eventID, int actionCode) {
                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.putExtra("my_id", you);
                intent.putExtra("friend_id", friend);
                mContext.startActivity(intent);
            }
        });
    }

    public class ViewHolder {

        private View rootItemCmt;
        private TextView mTxtCmt;

        private TextView mTxtName, mTxtTime;
        private CircleImageView mImgAvata;

        public ViewHolder(View itemView) {
            // Ids come from the duy_item_userlike layout; mTxtCmt shows the online state here, and
            // mTxtTime is looked up but not filled.
            rootItemCmt = itemView.findViewById(R.id.root_item_cmt);
            mTxtCmt = (TextView) itemView.findViewById(R.id.txt_cmt);
            mTxtName = (TextView) itemView.findViewById(R.id.txt_name);
            mTxtTime = (TextView) itemView.findViewById(R.id.txt_time);
            mImgAvata = (CircleImageView) itemView.findViewById(R.id.img_avata);
        }

        public void loadDataAndSetOnClick(int position) {
            // The position is resolved to an id once, so the click handler and the fetch both use
            // the same user.
            final String userId = mListUserId.get(position);
            rootItemCmt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //start chat
                    User userYou = MyApplication.getInstance().getUser_2();
                    // Requires a current user with a non-empty id. Tapping your own entry does
                    // nothing, because the ids must differ before startChat is called.
                    if (userYou != null && userYou.getUserId() != null && !userYou.getUserId().equals("")) {
                        if (!userId.equals(userYou.getUserId())) {
                            startChat(userYou.getUserId(), userId);
                        }
                    }
                }
            });
            // The callback writes into this holder's views whenever the reply arrives, which can
            // be after the row is on screen.
            ServerUtil.getUser(mContext, userId, false, new OnGetUserListener() {
                @Override
                public void onSuccess(User user, int requestCode) {
                    mTxtName.setText(user.getName());
                    ServerUtil.displayUserImageAvatar(user, mContext, mImgAvata);
                    // The status text shows isOnline as of the fetch and is not refreshed while
                    // the row stays visible.
                    if (user.isOnline()) {
                        mTxtCmt.setText("Online");
                    } else {
                        mTxtCmt.setText("Offline");
                    }
                }
            }, 2222);
        }
    }
}
