/*
 * Shows a list of comments in a RecyclerView with two row layouts, text (type 0) and image (type
 * 2), chosen from each comment's own type. Each bind fills the time, then looks up the author in
 * the background to fill the name and avatar. Tapping a row written by someone else opens a chat
 * after the full-screen ad step. On the current user's own rows, the edit and remove buttons hand
 * the comment to the OnEditOrAskRemoveComment listener passed in. The adapter does not change the
 * list itself.
 */
package com.velvatia.chat.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvatia.chat.MyApplication;
import com.velvatia.chat.R;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.ads.MyAdmobController;
import com.velvatia.chat.duy_update.OnEditOrAskRemoveComment;
import com.velvatia.chat.listener.OnGetUserListener;
import com.velvatia.chat.models.Comment;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.ChatActivity;
import com.velvatia.chat.views.dialogs.ImageDialogFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Kept as passed, not copied, so the caller's later edits to this list show up once the caller
     * notifies the adapter.
     */
    private List<Comment> mListComments;
    /**
     * Read only here, so changing the "useImageComment" setting takes effect only in a newly built
     * adapter.
     */
    private boolean allowDisplayImage;
    private OnEditOrAskRemoveComment onEditOrAskRemoveComment;

    public CommentAdapter(Context mContext, List<Comment> mListComments, OnEditOrAskRemoveComment _onEditOrAskRemoveComment) {
        this.mContext = mContext;
        this.mListComments = mListComments;
        onEditOrAskRemoveComment = _onEditOrAskRemoveComment;

        allowDisplayImage = AppUtils.getBool(mContext, "useImageComment");
    }

    @Override
    public int getItemViewType(int position) {
        // The stored type must be 0 or 2, because onCreateViewHolder builds a holder only for
        // those two values.
        return mListComments.get(position).getCmtType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        BaseViewHolder holder = null;
        View view;
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.item_comment, parent, false);
                holder = new TextViewHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.item_image_comment, parent, false);
                holder = new ImageViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        final Comment comment = mListComments.get(position);
        final String userFriendId = comment.getUserId();
        // The author id and the current user are both dereferenced in the equals call below, so
        // neither may be null when a row is bound.
        final User userYou = MyApplication.getInstance().getUser_2();
        final BaseViewHolder holder = (BaseViewHolder) viewHolder;
        final boolean areYou = userFriendId.equals(userYou.getUserId());

        // This is the type the holder was created for, so the casts to TextViewHolder and
        // ImageViewHolder below match the layout that was inflated.
        switch (holder.getItemViewType()) {
            case 0:
                holder.mTxtCmt.setText(comment.getComment());
                setTextComment((TextViewHolder) holder, comment, areYou);
                break;
            case 2:
                // With images turned off, the image row reuses its text view for the
                // deleted-content notice and hides the image frame. The comment's path is never
                // loaded.
                if (!allowDisplayImage) {
                    holder.mTxtCmt.setVisibility(View.VISIBLE);
                    holder.mTxtCmt.setText(R.string.content_deleted);
                    (((ImageViewHolder) holder).mFrm).setVisibility(View.GONE);
                    //text & image only needs to show at most one
                } else {
                    setImageComment((ImageViewHolder) holder, comment, areYou);
                }
                break;
        }

        // The listener is set again on every bind, so a recycled row always opens a chat with its
        // current author. Your own comments, and a missing or empty own id, open nothing.
        holder.rootItemCmt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userYou != null && userYou.getUserId() != null
                        && !userYou.getUserId().equals("")
                        && !areYou) {
                    startChat(userYou.getUserId(), userFriendId);
                }
            }
        });

        holder.mTxtTime.setText(AppUtils.getTime(comment.getTime()));
        // The name and avatar are filled in asynchronously after the user lookup, unless the row
        // was rebound meanwhile to another author's comment. 2222 is the request code handed back
        // to onSuccess, and it is not checked here.
        holder.mTxtName.setTag(userFriendId);
        ServerUtil.getUser(mContext, comment.getUserId(), false, new OnGetUserListener() {
            @Override
            public void onSuccess(User user, int requestCode) {
                if (!userFriendId.equals(holder.mTxtName.getTag())) {
                    return;
                }
                holder.mTxtName.setText(user.getName());
                ServerUtil.displayUserImageAvatar(user, mContext, holder.mImgAvata);
            }
        }, 2222);
    }

    /**
     * method này có nhiệm vụ đăng ký sự kiện chỉnh sửa và xóa bình luận
     * cũng như hiển thị chúng dựa vào tham số đầu vào
     */
    private void setTextComment(final TextViewHolder holder, final Comment comment, boolean areYou) {
        // ẩn 2 nút chỉnh sửa và xóa bình luận
        holder.ivEdit.setVisibility(View.GONE);
        // Both buttons are hidden before the ownership check because holders are recycled.
        // Otherwise a row last bound to one of your comments would keep its buttons on someone
        // else's comment.
        holder.ivRemove.setVisibility(View.GONE);

        // nếu bình luận là của bạn
        // cho phép hiển thị và đăng ký sự kiện hoặc không
        if (areYou && comment.getCommentId() != null && !comment.getCommentId().equals("")) {
            // bật 2 nút chỉnh sửa và xóa bình luận lên
            holder.ivEdit.setVisibility(View.VISIBLE);
            holder.ivRemove.setVisibility(View.VISIBLE);

            // Listeners are set only on your own rows. Rows that belong to others keep older
            // listeners, but those sit on hidden buttons that cannot be tapped.
            holder.ivEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only hands the comment to the host screen, which decides how editing is
                    // shown and saved.
                    onEditOrAskRemoveComment.onOpenEditComment(comment);
                }
            });

            holder.ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEditOrAskRemoveComment.onAskRemoveComment(comment);
                }
            });
        }
    }

    /**
     * The comment text is used as the image source. The frame and spinner are turned on first
     * because a recycled row may have hidden them.
     */
    private void setImageComment(final ImageViewHolder holder, final Comment comment, boolean areYou) {

        // Bật frame hiển thị ảnh bình luận
        holder.mFrm.setVisibility(View.VISIBLE);
        // The spinner stays visible until Glide reports success or failure. Both callbacks below
        // hide it.
        holder.mLoading.setVisibility(View.VISIBLE);
        Glide.with(mContext)
                .load(comment.getComment())
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        holder.mLoading.setVisibility(View.GONE);
                        // Returning false leaves Glide's default handling in place, so the target
                        // still gets the loaded image or Glide's error result.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.mLoading.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(holder.mImgCmt);

        // không cho phép người bình luận chỉnh sửa bình luận dạng ảnh
        // Chỉ cho phép xóa
        holder.ivRemove.setVisibility(View.GONE);
        // Image comments can only be removed, not edited. The button is reset to hidden for
        // recycled rows, as in setTextComment.
        if (areYou && comment.getCommentId() != null && !comment.getCommentId().equals("")) {
            // bật nút xóa bình luận ảnh
            holder.ivRemove.setVisibility(View.VISIBLE);
            holder.ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEditOrAskRemoveComment.onAskRemoveComment(comment);
                }
            });
        }

        // A tap opens the image in a dialog, passing the same path under the "path" key.
        holder.mImgCmt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageDialogFragment dialogFragment = new ImageDialogFragment();
                Bundle args = new Bundle();
                args.putString("path", comment.getComment());
                dialogFragment.setArguments(args);
                // The cast needs the adapter's context to be a FragmentActivity, or the tap throws
                // a ClassCastException.
                FragmentManager manager = ((FragmentActivity) mContext).getSupportFragmentManager();
                dialogFragment.show(manager, "");
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListComments.size();
    }

    /**
     * Holds the views both layouts share, so item_comment and item_image_comment must both contain
     * these ids. The private fields are reachable from the adapter because this is an inner class.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {

        public View rootItemCmt;
        private CircleImageView mImgAvata;
        private TextView mTxtName;
        private TextView mTxtTime;
        private TextView mTxtCmt;

        public BaseViewHolder(View itemView) {
            super(itemView);

            rootItemCmt = itemView.findViewById(R.id.root_item_cmt);
            mTxtName = (TextView) itemView.findViewById(R.id.txt_name);
            mTxtTime = (TextView) itemView.findViewById(R.id.txt_time);
            mTxtCmt = (TextView) itemView.findViewById(R.id.txt_cmt);
            mImgAvata = (CircleImageView) itemView.findViewById(R.id.img_avata);
        }
    }

    /**
     * Text rows add the edit and remove buttons that setTextComment toggles.
     */
    public class TextViewHolder extends BaseViewHolder {

        private ImageView ivEdit;
        private ImageView ivRemove;

        public TextViewHolder(View itemView) {
            super(itemView);

            // get view
            ivEdit = (ImageView) itemView.findViewById(R.id.btn_edit);
            ivRemove = (ImageView) itemView.findViewById(R.id.btn_remove);
        }
    }

    /**
     * Image rows have a remove button but no edit button, plus the frame, image and spinner used
     * by setImageComment.
     */
    public class ImageViewHolder extends BaseViewHolder {

        private ImageView mImgCmt;

        private ImageView ivRemove;
        private ProgressBar mLoading;
        private FrameLayout mFrm;

        public ImageViewHolder(View itemView) {
            super(itemView);

            // get view
            mImgCmt = (ImageView) itemView.findViewById(R.id.img_cmt);

            ivRemove = (ImageView) itemView.findViewById(R.id.btn_remove);
            mLoading = (ProgressBar) itemView.findViewById(R.id.loading);
            mFrm = (FrameLayout) itemView.findViewById(R.id.fl_image);
        }
    }

    /**
     * The chat activity starts only when the ad controller calls back. The callback's value and
     * where arguments are ignored, and both ids go to ChatActivity under "my_id" and "friend_id".
     */
    private void startChat(String you, String friend) {
        MyAdmobController.showAdsFullBeforeDoAction(new Idelegate() {
            @Override
            public void callBack(Object value, int where) {
                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.putExtra("my_id", you);
                intent.putExtra("friend_id", friend);
                mContext.startActivity(intent);
            }
        });
    }
}
