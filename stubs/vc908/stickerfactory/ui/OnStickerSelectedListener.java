/*
 * Stand-in for the sticker keyboard's selection listener: a sticker's code or an emoji's text.
 */
package vc908.stickerfactory.ui;

public interface OnStickerSelectedListener {
    void onStickerSelected(String code);

    void onEmojiSelected(String emoji);
}
