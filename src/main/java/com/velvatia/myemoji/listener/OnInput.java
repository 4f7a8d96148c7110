/*
 * Receives a chosen emoji string, passed from EmojiAdapter through FragmentEmoji.
 */
package com.velvatia.myemoji.listener;

public interface OnInput {
    void input(String str);
}
