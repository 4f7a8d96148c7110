/*
 * Callback for the keyboard's backspace button, called by KeyBoardViewOnFragment on each click.
 */
package com.velvatia.myemoji.listener;

public interface OnBackspacePress {
    void onBackspace();
}
