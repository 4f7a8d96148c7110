package com.velvatia.chat.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvatia.chat.R;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.ads.MyAdmobController;
import com.velvatia.chat.duy_update.OnEditOrAskRemoveConfession;
import com.velvatia.chat.duy_update.UsersLikeDialogActivity;
import com.velvatia.chat.listener.OnGetUserListener;
import com.velvatia.chat.listener.OnLikeChangeListener;
import com.velvatia.chat.models.Comment;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.ChatActivity;
import com.velvatia.chat.views.activity.ConfessionDetailActivity;
import com.velvatia.chat.views.dialogs.ImageDialogFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * kế thừa RecyclerView Adapter, 
 * được sử dụng để hiển thị các item lời thú tội 
 * trong màn hình chính sau khi đăng nhập thành công
 */
public class ConfesstionAdapter extends RecyclerView.Adapter<ConfesstionAdapter.ViewHolder> {

    /**
     * Adapter for the confession feed. Each row shows the author, text, up to four images, like
     * and comment counts, and owner-only edit and remove actions.
     */
    private static final String TAG = ConfesstionAdapter.class.getSimpleName();

    private List<Confession> mListConfess;
    private Context mContext;
    private String yourId;
    private OnEditOrAskRemoveConfession editConfessionListener;
    private boolean allowDisplayImage;

    public ConfesstionAdapter(Context mContext, List<Confession> mListConfess, String yourId, OnEditOrAskRemoveConfession _editConfessionListener) {
        this.mContext = mContext;
        this.mListConfess = mListConfess;
        this.yourId = yourId;
        editConfessionListener = _editConfessionListener;
        // The setting is read once, so toggling image display needs a new adapter.
        allowDisplayImage = AppUtils.getBool(mContext, "useImageConfession");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_confession, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Confession confession = mListConfess.get(position);

        // hiển thị ảnh hay không
        boolean hasImage = AppUtils.hasImage(confession.getPaths()) & allowDisplayImage;
        // The non-short-circuit & means AppUtils.hasImage runs even when images are disabled. The
        // result is the same as with &&.
        if (!hasImage) {
            // nếu không có ảnh hoặc
            // có nhưng đã tắc hiển thị ảnh trong phần cài đặt
            // thì ẩn linearlayout chứa source ảnh
            holder.mLlImage.setVisibility(View.GONE);
        } else {
            holder.mLlImage.setVisibility(View.VISIBLE);

            // xóa các ảnh cũ khỏi các dòng ảnh trong linearlayout
            holder.mLlImageLineOne.removeAllViews();
            // Both lines must be cleared because the holder may be recycled from a row that had
            // images. Without this, new images would be appended to the old ones.
            holder.mLlImageLineTwo.removeAllViews();

            // và sau đó add ảnh vào lại bên trên
            getAndSetImageConfession(holder, confession.getPaths());
        }

        // hiển thị thời gian gửi thú tội
        holder.mTxtTime.setText(AppUtils.getTime(confession.getTime()));

        // hiển thị nội dung lời thú tội
        holder.mTxtConfess.setText(confession.getConfesstionText());
        final List<String> userLike = confession.getUserLike();

        // hiển thị số người like lời thú tội
        holder.mTxtLikeCount.setText(userLike != null ? "" + userLike.size() : "0");

        // hiển thị số bình luận của thú tội
        List<Comment> comments = confession.getComments();
        // A null like or comment list is shown as 0.
        holder.mTxtCmtCount.setText(comments != null ? "" + comments.size(): "0");

        // lấy thông tin người đã gửi thú tội từ server
        holder.mTxtName.setTag(confession.getUserId());
        ServerUtil.getUser(mContext, confession.getUserId(), false, new OnGetUserListener() {
            @Override
            public void onSuccess(User user, int requestCode) {
                // Only the callback for this request code fills the row. It matches the 11111
                // passed with the request below. A row rebound meanwhile to another author's
                // confession is left to that confession's lookup.
                if (requestCode == 11111 && confession.getUserId().equals(holder.mTxtName.getTag())) {
                    // lấy được thành công
                    // hiển thị tên người gửi
                    holder.mTxtName.setText(user.getName());
                    // hiển thị ảnh đại diện của người gửi
                    ServerUtil.displayUserImageAvatar(user, mContext, holder.mImgAvata);
                }
            }
        }, 11111);

        // kiểm tra xem bạn đã like lời thú tội đó hay chưa
        // đã like thì thể hiện nút like lên
        if (userLike != null && userLike.contains(yourId)) {
            // The filled like icon is shown only when yourId appears in the like list.
            holder.mBtnLike.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_liked));
        } else {
            holder.mBtnLike.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_like));
        }

        // The like and comment listeners capture the bind-time position. like and comment look the
        // item up by that index when they are clicked.
        View.OnClickListener onLikeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // thay đổi số like du hiện có với số người like mới
                like(position);
            }
        };

        View.OnClickListener onCommentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nhấn với muốn gửi một bình luận
                comment(position);
            }
        };

        View.OnClickListener onAddChatListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // thực hiện bắt đầu cuộc trò chuyện
                // với người dùng trong chính lời thú tội
                if (!yourId.equals(confession.getUserId())) {
                    startChat(yourId, confession.getUserId());
                }
            }
        };

        holder.mBtnLike.setOnClickListener(onLikeClickListener);
        holder.mBtnCmt.setOnClickListener(onCommentClickListener);
        // Tapping anywhere on the row opens the detail screen, just like the comment button.
        holder.itemView.setOnClickListener(onCommentClickListener);

        // kiểm tra xem lời thú tội có phải của bạn hay không
        if (confession.getUserId().equals(yourId)) {
            // đổi icon chat thành icon edit
            holder.mBtnAddChat.setImageResource(R.drawable.duy_icon_edit);

            // đăng ký sự kiện nhấn nút edit
            holder.mBtnAddChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mở cửa sổ chỉnh sửa lời thú tội
                    editConfessionListener.onOpenEditConfession(confession);
                }
            });

            // hiển thị nút xóa lời thú tội
            holder.mBtnRemove.setVisibility(View.VISIBLE);
            holder.mBtnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hỏi xóa lời thú tội
                    editConfessionListener.onAskRemoveConfession(confession);
                }
            });
        } else {
            // đổi icon edit thành icon chat
            // đăng ký sự kiện click nút chat để bắt đầu mở cửa sổ chat với người đó
            holder.mBtnAddChat.setImageResource(R.drawable.duy_icon_chat);
            holder.mBtnAddChat.setOnClickListener(onAddChatListener);

            // ẩn nút xóa lời thú tội đi
            holder.mBtnRemove.setVisibility(View.GONE);
        }

        // đăng ký sự kiện chat khi click vào avata và tên người đó
        holder.mImgAvata.setOnClickListener(onAddChatListener);
        holder.mTxtName.setOnClickListener(onAddChatListener);

        // Hiển thị danh sách những người đã like lời thú tội
        if (userLike != null) {
            holder.mTxtLikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContext != null) {
                        // mở một activity với giao diện
                        // hiển thị danh sách người đã like
                        Intent in = new Intent(mContext, UsersLikeDialogActivity.class);
                        // The like list is copied because putStringArrayListExtra requires an
                        // ArrayList.
                        ArrayList<String> arrUsersLike = new ArrayList<>();
                        for (String userId: userLike) {
                            arrUsersLike.add(userId);
                        }
                        in.putStringArrayListExtra("list_user_id", arrUsersLike);
                        mContext.startActivity(in);
                    }
                }
            });
        } else {
            holder.mTxtLikeCount.setOnClickListener(null);
        }
    }

    /**
     * thiết lập hiển thị ảnh trong lời tâm sự
     * dựa theo số lượng ảnh
     * @param holder RecyclerView.ViewHolder
     * @param paths List<Strings> các đường dẫn ảnh
     */
    private void getAndSetImageConfession(ViewHolder holder, List<String> paths) {
        // Images are 150dp high with 2dp margins. Widths come from weights within each line. For
        // example, 1 image fills line one, 2 images split line one in half, and 4 images put two
        // on each line. With 3 images, the first fills line two alone, while line one holds the
        // second at one third and the third at two thirds (0.5 : 1). Counts other than 1 to 4 add
        // no images.
        int height = getDp(150);
        int margins = getDp(2);

        // chuẩn bị tạo ra các ImageView với số lượng bằng các đường dẫn ảnh
        switch (paths.size()) {
            case 1:
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height);
                params.weight = 1;
                params.setMargins(margins, margins, margins, margins);
                createAndAddImage(paths.get(0), holder.mLlImageLineOne, params);
                break;
            case 2:
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, height);
                params1.weight = 0.5f;
                params1.setMargins(margins, margins, margins, margins);
                createAndAddImage(paths.get(0), holder.mLlImageLineOne, params1);
                // One LayoutParams object is shared by both views, so it must not be changed after
                // they are added.
                createAndAddImage(paths.get(1), holder.mLlImageLineOne, params1);
                break;
            case 3:
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, height);
                params2.weight = 0.5f;
                params2.setMargins(margins, margins, margins, margins);
                createAndAddImage(paths.get(0), holder.mLlImageLineTwo, params2);
                createAndAddImage(paths.get(1), holder.mLlImageLineOne, params2);

                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, height);
                params3.weight = 1;
                params3.setMargins(margins, margins, margins, margins);
                createAndAddImage(paths.get(2), holder.mLlImageLineOne, params3);
                break;
            case 4:
                LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(0, height);
                params4.weight = 0.5f;
                params4.setMargins(margins, margins, margins, margins);
                createAndAddImage(paths.get(0), holder.mLlImageLineOne, params4);
                createAndAddImage(paths.get(1), holder.mLlImageLineOne, params4);
                createAndAddImage(paths.get(2), holder.mLlImageLineTwo, params4);
                createAndAddImage(paths.get(3), holder.mLlImageLineTwo, params4);
                break;
        }
    }

    /**
     * Phương thức phụ trợ chuyển đổi số từ đơn vị chuẩn ph
     * sang đơn vị pixel cho máy của người dùng
     * @param dp đơn vị số ph
     * @return giá tị được chuyển đổi sang đơn vị pixel
     */
    private int getDp(int dp) {
        // Converts dp to pixels for this device's screen.
        return AppUtils.getDp(mContext, dp);
    }

    /**
     * Phương thức phụ trợ tạo ra một ImageView
     * @param path đường dẫn ảnh
     * @param mLlImageLineOne LinearLayout chứa dòng ảnh
     * @param params Thông tin layout của ImageView
     */
    private void createAndAddImage(final String path, LinearLayout mLlImageLineOne, LinearLayout.LayoutParams params) {
        ImageView img1 = new ImageView(mContext);
        img1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mLlImageLineOne.addView(img1, params);

        Glide.with(mContext)
                .load(path)
                .placeholder(R.drawable.loader)
                .into(img1);

        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nhấn vào ảnh thì mở lên một dialog chứ ảnh
                ImageDialogFragment dialogFragment = new ImageDialogFragment();
                Bundle args = new Bundle();
                args.putString("path", path);
                dialogFragment.setArguments(args);
                // mContext must be a FragmentActivity for this cast to succeed.
                FragmentManager manager = ((FragmentActivity) mContext).getSupportFragmentManager();
                dialogFragment.show(manager, "");
            }
        });
    }

    /**
     * Returns the adjusted like count as text, and never goes below zero. For example, (3, true)
     * gives "4", (3, false) gives "2", and (0, false) gives "0".
     */
    private String getLikeCount(int likeCount, boolean like) {
        if (like) {
            return "" + (likeCount + 1);
        } else {
            if (likeCount > 0) {
                return "" + (likeCount - 1);
            } else {
                return "0";
            }
        }
    }

    /**
     * Opens the detail screen only after the full-screen ad callback. The confession is looked up
     * by position when the callback runs.
     */
    private void comment(final int position) {
        MyAdmobController.showAdsFullBeforeDoAction(new Idelegate() {
            @Override
            public void callBack(Object value, int where) {
                Intent intent = new Intent(mContext, ConfessionDetailActivity.class);
                intent.putExtra("confessionId", mListConfess.get(position).getConfesstionId());
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Fetches the current like list from the server and toggles yourId in it. It then stores the
     * list locally, redraws the row, and sends the new state to the server. For example, [a, you]
     * becomes [a], and false is sent.
     */
    private void like(final int pos) {
        Log.e(TAG, "like: ");
        final Confession confession = mListConfess.get(pos);
        ServerUtil.getLikeChange(confession.getConfesstionId(), new OnLikeChangeListener() {
            @Override
            public void onLikeChange(List<String> mListlike) {
                // like is the state before the toggle, so !like is the new state.
                boolean like = mListlike.contains(yourId);
                if (like) {
                    mListlike.remove(yourId);
                } else {
                    mListlike.add(yourId);
                }
                mListConfess.get(pos).setUserLike(mListlike);
                notifyItemChanged(pos);

                ServerUtil.updateLikeChange(yourId, confession.getConfesstionId(), !like);
            }
        }, false);
    }

    private void startChat(final String you, final String friend) {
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

    @Override
    public long getItemId(int position) {
        // This keeps the default behaviour, so the adapter uses no stable ids.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return mListConfess.size();
    }

    /**
     * The item_confession layout must define all of these ids.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView mImgAvata;
        private ImageView mBtnLike;
        private ImageView mBtnCmt;
        private ImageView mBtnAddChat;
        private ImageView mBtnRemove;
        private TextView mTxtName;
        private TextView mTxtTime;
        private TextView mTxtConfess;
        private TextView mTxtLikeCount;
        private TextView mTxtCmtCount;
        private LinearLayout mLlImage;
        private LinearLayout mLlImageLineOne;
        private LinearLayout mLlImageLineTwo;
        public ViewHolder(View itemView) {
            super(itemView);
            // ánh xạ các view tương ứng
            mImgAvata = (CircleImageView) itemView.findViewById(R.id.img_avata);
            mBtnLike = (ImageView) itemView.findViewById(R.id.btn_like);
            mBtnCmt = (ImageView) itemView.findViewById(R.id.btn_cmt);
            mBtnAddChat = (ImageView) itemView.findViewById(R.id.btn_add_chat);
            mBtnRemove = (ImageView) itemView.findViewById(R.id.btn_remove);

            mTxtName = (TextView) itemView.findViewById(R.id.txt_name);
            mTxtTime = (TextView) itemView.findViewById(R.id.txt_time);
            mTxtConfess = (TextView) itemView.findViewById(R.id.txt_confess);
            mTxtLikeCount = (TextView) itemView.findViewById(R.id.txt_like_count);
            mTxtCmtCount = (TextView) itemView.findViewById(R.id.txt_cmt_count);
            mLlImage = (LinearLayout) itemView.findViewById(R.id.ll_image);
            mLlImageLineOne = (LinearLayout) itemView.findViewById(R.id.ll_image_line_1);
            mLlImageLineTwo = (LinearLayout) itemView.findViewById(R.id.ll_image_line_2);
        }
    }
}
