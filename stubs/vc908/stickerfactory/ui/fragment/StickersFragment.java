/*
 * Stand-in for the sticker keyboard's fragment: a row of emoji with a backspace, and below it the
 * shipped sticker pack (StickersManager.getPackCodes); a tap reports the emoji, the backspace or
 * the sticker's code to the listeners.
 */
package vc908.stickerfactory.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import vc908.stickerfactory.StickersManager;
import vc908.stickerfactory.ui.OnEmojiBackspaceClickListener;
import vc908.stickerfactory.ui.OnStickerSelectedListener;

public class StickersFragment extends Fragment {
    private static final int[] EMOJI = {0x1F600, 0x1F602, 0x1F60D, 0x1F622, 0x1F44D, 0x2764};
    private static final String BACKSPACE = "\u232B";

    private OnStickerSelectedListener mStickerListener;
    private OnEmojiBackspaceClickListener mBackspaceListener;

    public void setOnStickerSelectedListener(OnStickerSelectedListener listener) {
        mStickerListener = listener;
    }

    public void setOnEmojiBackspaceClickListener(OnEmojiBackspaceClickListener listener) {
        mBackspaceListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        int pad = size / 8;

        LinearLayout emojiRow = new LinearLayout(getContext());
        for (int codePoint : EMOJI) {
            final String emoji = new String(Character.toChars(codePoint));
            emojiRow.addView(textKey(emoji, pad, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mStickerListener != null) {
                        mStickerListener.onEmojiSelected(emoji);
                    }
                }
            }));
        }
        emojiRow.addView(textKey(BACKSPACE, pad, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBackspaceListener != null) {
                    mBackspaceListener.onEmojiBackspaceClicked();
                }
            }
        }));
        root.addView(emojiRow);

        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        LinearLayout stickerRow = new LinearLayout(getContext());
        for (final String code : StickersManager.getPackCodes(getContext())) {
            ImageView sticker = new ImageView(getContext());
            sticker.setPadding(pad, pad, pad, pad);
            sticker.setContentDescription(code);
            sticker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mStickerListener != null) {
                        mStickerListener.onStickerSelected(code);
                    }
                }
            });
            stickerRow.addView(sticker, new LinearLayout.LayoutParams(size, size));
            StickersManager.with(getContext()).loadSticker(code).into(sticker);
        }
        scroll.addView(stickerRow);
        root.addView(scroll);
        return root;
    }

    private TextView textKey(String text, int pad, View.OnClickListener listener) {
        TextView key = new TextView(getContext());
        key.setText(text);
        key.setTextSize(24);
        key.setPadding(pad, pad, pad, pad);
        key.setOnClickListener(listener);
        return key;
    }
}
