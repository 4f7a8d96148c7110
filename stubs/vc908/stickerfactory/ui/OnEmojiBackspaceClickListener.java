/*
 * Stand-in for the sticker keyboard's backspace listener.
 */
package vc908.stickerfactory.ui;

public interface OnEmojiBackspaceClickListener {
    void onEmojiBackspaceClicked();
}
