/*
 * Stand-in for the sticker keyboard's controller: the sticker button opens the sticker frame
 * (closing the soft keyboard of the chat box) or closes it; hideStickersKeyboard closes it.
 */
package vc908.stickerfactory;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import vc908.stickerfactory.ui.fragment.StickersFragment;
import vc908.stickerfactory.ui.view.StickersKeyboardLayout;

public class StickersKeyboardController {
    private final Context mContext;
    private final View mStickersFrame;
    private final View mChatEdit;

    private StickersKeyboardController(Builder builder) {
        mContext = builder.mContext;
        mStickersFrame = builder.mStickersFrame;
        mChatEdit = builder.mChatEdit;
        mStickersFrame.setVisibility(View.GONE);
        builder.mStickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hideStickersKeyboard()) {
                    showStickersKeyboard();
                }
            }
        });
    }

    private void showStickersKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mChatEdit != null) {
            imm.hideSoftInputFromWindow(mChatEdit.getWindowToken(), 0);
        }
        mStickersFrame.setVisibility(View.VISIBLE);
    }

    /** True when the sticker frame was open and is now closed. */
    public boolean hideStickersKeyboard() {
        if (mStickersFrame.getVisibility() == View.VISIBLE) {
            mStickersFrame.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * The layout, the fragment and the content container are taken as the library takes them;
     * the stand-in needs only the frame, the button and the chat box.
     */
    public static class Builder {
        private final Context mContext;
        private View mStickersFrame;
        private View mStickersButton;
        private View mChatEdit;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setStickersKeyboardLayout(StickersKeyboardLayout layout) {
            return this;
        }

        public Builder setStickersFragment(StickersFragment fragment) {
            return this;
        }

        public Builder setStickersFrame(View stickersFrame) {
            mStickersFrame = stickersFrame;
            return this;
        }

        public Builder setContentContainer(View contentContainer) {
            return this;
        }

        public Builder setStickersButton(View stickersButton) {
            mStickersButton = stickersButton;
            return this;
        }

        public Builder setChatEdit(View chatEdit) {
            mChatEdit = chatEdit;
            return this;
        }

        public StickersKeyboardController build() {
            return new StickersKeyboardController(this);
        }
    }
}
