/*
 * Binds a list of ChatMessage objects to RecyclerView rows: getItemViewType picks a kind from the
 * message type and its image flag, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder hands the row to one per-kind setter. Each setter fills the time, aligns the
 * row by sender and installs a click listener. All listeners share the adapter's selection fields,
 * so tapping one row can hide the time shown in another. Image rows either load the picture with
 * Glide or, while the message is flagged ready, watch its record under the conversation node and
 * swap in the new value once the flag clears.
 */
package com.velvatia.chat.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velvatia.chat.AppConfig;
import com.velvatia.chat.R;
import com.velvatia.chat.models.ChatMessage;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.views.dialogs.ImageDialogFragment;

import java.util.List;

import vc908.stickerfactory.StickersManager;

/**
 * Chat message adapter with three row kinds: text, sticker and image. Rows where isOfMe(yourId) is
 * true align right and the others align left. At most one row shows its time at once, tracked by
 * pos, isSelected and mShownTimeView.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied; the image listener writes into it with set, so the caller's
     * list sees those replacements.
     */
    private List<ChatMessage> mList;
    private Context mContext;
    /**
     * Id passed to ChatMessage.isOfMe to decide alignment and, for text rows, the bubble colour.
     */
    private String yourId;
    /**
     * Time view of the row whose time is showing, kept so that a tap on another row can hide it
     * without a rebind.
     */
    private TextView mShownTimeView;
    /**
     * Adapter position of the row whose time is showing, or -1 for none.
     */
    private int pos = -1;
    /**
     * Read only when binding the row at pos; a tap that selects a new row sets it to true.
     */
    private boolean isSelected = false;

    public ChatAdapter(Context mContext, List<ChatMessage> list, String yourId) {
        this.mContext = mContext;
        mList = list;
        this.yourId = yourId;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a text message (0) with the image flag becomes 2 and gets an image row; a
        // sticker (1) with the flag becomes 3. A message already typed as image stays 2.
        boolean hasImage = (mList.get(position).isHasImage());
        int type = mList.get(position).getMssType();
        if(type != AppConfig.TYPE_IMAGE){
            type += (hasImage ? 2:0);
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        switch (viewType) {
            case AppConfig.TYPE_IMAGE: {
                View view = inflater.inflate(R.layout.item_image_chat, parent, false);
                return new ImageViewHolder(view);
            }
            case AppConfig.TYPE_STICKER: {
                View view = inflater.inflate(R.layout.item_sticker, parent, false);
                return new StickerViewHolder(view);
            }
            // Any other view type, including 3, falls through to the text layout.
            case AppConfig.TYPE_TEXT:
            default: {
                View view = inflater.inflate(R.layout.item_chat_message, parent, false);
                return new ChatTextViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChatMessage message = mList.get(position);
        // Switches on the holder's own view type, which RecyclerView matched to getItemViewType
        // for this position, so each cast is to the class created for that type.
        switch (holder.getItemViewType()) {
            case AppConfig.TYPE_IMAGE: {
                final ImageViewHolder imgViewHolder = (ImageViewHolder) holder;
                setImageViewHolder(imgViewHolder, message, position);
                break;
            }
            case AppConfig.TYPE_STICKER: {
                StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
                setStickerViewHolder(stickerViewHolder, message, position);
                break;
            }
            case AppConfig.TYPE_TEXT: {
                ChatTextViewHolder textViewHolder = (ChatTextViewHolder) holder;
                setTextViewHolder(textViewHolder, message, position);
                break;
            }
            // Type 3 rows land here and are left as inflated.
            default:
                break;
        }

    }

    private void setStickerViewHolder(final StickerViewHolder holder, final ChatMessage message, final int position) {
        // StickersManager resolves the sticker from the message's mss value and loads it into the
        // image view.
        StickersManager.with(mContext)
                .loadSticker(message.getMss())
                .into(holder.mImgSticker);

        // If AppUtils.getTime throws NumberFormatException, the time view keeps whatever text a
        // recycled row left in it, and the rest of the bind still runs.
        try {
            String strTime = AppUtils.getTime(message.getTime());
            holder.mTxtTime.setText(strTime);
        } catch (NumberFormatException e) {
            Log.e("error", "Can not get time");
        }
        // Both branches set every rule and gravity because holders are recycled. addRule(verb, 0)
        // clears the opposite alignment a previous bind may have left, otherwise left and right
        // rules would both apply.
        if (message.isOfMe(yourId)) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(lp);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mTxtTime.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.mTxtTime.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.content.setLayoutParams(lp);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mTxtTime.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.mTxtTime.setLayoutParams(layoutParams);
        }

        // Hides the time on every row except the selected one. The selected row shows it again
        // only while isSelected is true, so scrolling that row away and back keeps its time
        // visible.
        if (position != pos) {
            holder.mTxtTime.setVisibility(View.GONE);
        } else {
            if (isSelected) {
                holder.mTxtTime.setVisibility(View.VISIBLE);
            }

        }

        // Example: tap row 3 and pos becomes 3 with its time shown; tap row 5 and row 3's time is
        // hidden through mShownTimeView, then pos becomes 5; tap row 5 again and isSelected flips,
        // pos returns to -1 and the time hides. position is the index captured at bind time, not
        // the current adapter position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pos == position) {
                    isSelected = !isSelected;
                    pos = -1;
                    if (mShownTimeView != null) {
                        mShownTimeView.setVisibility(View.GONE);
                    }
                } else {
                    holder.mTxtTime.setVisibility(View.VISIBLE);
                    isSelected = true;
                    // The pos != -1 check skips hiding when nothing is selected, since
                    // mShownTimeView can still point at a view hidden by an earlier tap.
                    if (mShownTimeView != null && pos != -1) {
                        mShownTimeView.setVisibility(View.GONE);
                    }
                    pos = position;
                    mShownTimeView = holder.mTxtTime;
                }

            }
        });
    }

    private void setImageViewHolder(final ImageViewHolder holder, final ChatMessage message, final int position) {
        // When isReady is false the stored picture is loaded straight away; when it is true the
        // row shows an empty stroked frame with a spinner and waits for the record to change.
        if (!message.isReady()) {
            getImage(holder, message);
        } else {
            // Clearing the drawable matters on a recycled holder, which could otherwise still show
            // another message's picture.
            holder.mImage.setImageDrawable(null);
            holder.mImage.setBackground(mContext.getResources().getDrawable(R.drawable.image_stroke));
            holder.mLoading.setVisibility(View.VISIBLE);
            // Listens on the message's node under CONVERSATION. Only a value whose isReady is
            // false replaces the list entry at the bound position and triggers a rebind, which
            // then takes the Glide path. The listener removes itself only at that point and stays
            // attached until such a value arrives.
            ValueEventListener dataListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e("onDataChange1111", dataSnapshot.toString());
                    ChatMessage m = dataSnapshot.getValue(ChatMessage.class);
                    if (m != null && !m.isReady()) {
                        mList.set(position, m);
                        notifyItemChanged(position);
                        FirebaseDatabase.getInstance().getReference(AppConfig.CONVERSATION)
                                .child(message.getM_id())
                                .removeEventListener(this);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            FirebaseDatabase.getInstance().getReference(AppConfig.CONVERSATION).child(message.getM_id())
                    .addValueEventListener(dataListener);
        }

        try {
            String strTime = AppUtils.getTime(message.getTime());
            holder.mTxtTime.setText(strTime);
        } catch (NumberFormatException e) {
            Log.e("error", "Can not get time");
        }
        if (message.isOfMe(yourId)) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(lp);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mTxtTime.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.mTxtTime.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.content.setLayoutParams(lp);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mTxtTime.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.mTxtTime.setLayoutParams(layoutParams);
        }

        if (position != pos) {
            holder.mTxtTime.setVisibility(View.GONE);
        } else {
            if (isSelected) {
                holder.mTxtTime.setVisibility(View.VISIBLE);
            }

        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every tap opens an ImageDialogFragment with the message's mss as its path
                // argument, then updates the time selection as the other row kinds do. mContext
                // must be a FragmentActivity, or the cast throws ClassCastException.
                ImageDialogFragment dialogFragment = new ImageDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("path", message.getMss());
                dialogFragment.setArguments(bundle);
                //show fragment
                FragmentManager manager = (((FragmentActivity) mContext).getSupportFragmentManager());
                dialogFragment.show(manager, "");

                if (pos == position) {
                    isSelected = !isSelected;
                    pos = -1;
                    if (mShownTimeView != null) {
                        mShownTimeView.setVisibility(View.GONE);
                    }
                } else {
                    holder.mTxtTime.setVisibility(View.VISIBLE);
                    isSelected = true;
                    if (mShownTimeView != null && pos != -1) {
                        mShownTimeView.setVisibility(View.GONE);
                    }
                    pos = position;
                    mShownTimeView = holder.mTxtTime;
                }
            }
        });
    }

    /**
     * Loads the picture center-cropped at AVATAR_WIDTH_HEIGHT square (200 by 200). Both listener
     * callbacks return false, so Glide still delivers the result or the error to the view. The
     * spinner is hidden only on success.
     */
    private void getImage(final ImageViewHolder holder, final ChatMessage message) {
        Glide.with(mContext).
                load(message.getMss())
                .centerCrop()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.mLoading.setVisibility(View.GONE);
                        return false;
                    }
                })
                .override(AppConfig.AVATAR_WIDTH_HEIGHT, AppConfig.AVATAR_WIDTH_HEIGHT)
                .into(holder.mImage);
    }

    /**
     * Fills the text, then sets colour, alignment and the time selection in the same order as the
     * other setters.
     */
    private void setTextViewHolder(final ChatTextViewHolder holder, final ChatMessage message, final int position) {
        holder.mTxtMss.setText(message.getMss());
        try {
            String strTime = AppUtils.getTime(message.getTime());
            holder.mTxtTime.setText(strTime);
        } catch (NumberFormatException e) {
            Log.e("error", "Can not get time");
        }
        // The bubble background must be a GradientDrawable or this cast throws. SRC_ATOP tints it
        // with one colour for own messages and another for the rest.
        GradientDrawable gradientDrawable=
                (GradientDrawable)holder.contentWithBG.getBackground();

        // Alignment is applied at three levels: the bubble inside its row, the row block inside
        // the parent RelativeLayout, and the message and time text inside the bubble.
        if (message.isOfMe(yourId)) {
            gradientDrawable.setColorFilter(mContext.getResources().getColor(R.color.solid_background2), PorterDuff.Mode.SRC_ATOP);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();

            layoutParams.gravity = Gravity.RIGHT;

            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(lp);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) holder.mTxtMss.getLayoutParams();
            layoutParams1.gravity = Gravity.RIGHT;
            holder.mTxtMss.setLayoutParams(layoutParams1);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) holder.mTxtTime.getLayoutParams();
            layoutParams2.gravity = Gravity.RIGHT;
            holder.mTxtTime.setLayoutParams(layoutParams2);

        } else {
            gradientDrawable.setColorFilter(mContext.getResources().getColor(R.color.solid_background), PorterDuff.Mode.SRC_ATOP);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();

            layoutParams.gravity = Gravity.LEFT;

            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.content.setLayoutParams(lp);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) holder.mTxtMss.getLayoutParams();
            layoutParams1.gravity = Gravity.LEFT;
            holder.mTxtMss.setLayoutParams(layoutParams1);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) holder.mTxtTime.getLayoutParams();
            layoutParams2.gravity = Gravity.LEFT;
            holder.mTxtTime.setLayoutParams(layoutParams2);
        }

        if (position != pos) {
            holder.mTxtTime.setVisibility(View.GONE);
        } else {
            if (isSelected) {
                holder.mTxtTime.setVisibility(View.VISIBLE);
            }

        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pos == position) {
                    isSelected = !isSelected;
                    pos = -1;
                    if (mShownTimeView != null) {
                        mShownTimeView.setVisibility(View.GONE);
                    }
                } else {
                    holder.mTxtTime.setVisibility(View.VISIBLE);
                    isSelected = true;
                    if (mShownTimeView != null && pos != -1) {
                        mShownTimeView.setVisibility(View.GONE);
                    }
                    pos = position;
                    mShownTimeView = holder.mTxtTime;
                }

            }
        });
    }

    /**
     * Defers to the base adapter, which returns RecyclerView.NO_ID.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holder for sticker rows. content is cast to LinearLayout here and its layout params to
     * RelativeLayout params when binding, so the layout must nest it that way.
     */
    private class StickerViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImgSticker;
        private TextView mTxtTime;
        private LinearLayout content;


        private StickerViewHolder(View itemView) {
            super(itemView);
            mImgSticker = (ImageView) itemView.findViewById(R.id.img_sticker);
            mTxtTime = (TextView) itemView.findViewById(R.id.txt_time);
            content = (LinearLayout) itemView.findViewById(R.id.content);
        }
    }

    /**
     * Holder for image rows; mLoading is the spinner shown while a ready message waits for its
     * record.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImage;
        private TextView mTxtTime;
        private LinearLayout content;
        private ProgressBar mLoading;

        private ImageViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.img);
            mTxtTime = (TextView) itemView.findViewById(R.id.txt_time);
            content = (LinearLayout) itemView.findViewById(R.id.content);
            mLoading = (ProgressBar) itemView.findViewById(R.id.loading);
        }
    }

    /**
     * Holder for text rows; contentWithBG is the tinted bubble and content is the block aligned
     * left or right.
     */
    private class ChatTextViewHolder extends RecyclerView.ViewHolder {
        private TextView mTxtMss;
        private TextView mTxtTime;
        private LinearLayout content;
        private LinearLayout contentWithBG;
        private ChatTextViewHolder(View itemView) {
            super(itemView);
            mTxtMss = (TextView) itemView.findViewById(R.id.txt_mss);
            mTxtTime = (TextView) itemView.findViewById(R.id.txt_time);
            content = (LinearLayout) itemView.findViewById(R.id.content);
            contentWithBG = (LinearLayout) itemView.findViewById(R.id.contentWithBackground);
        }
    }
}
