package com.velvatia.chat.base;

/**
 * Listener to monitor presses of the Home button
 */
public interface OnHomePressedListener {
    /**
     * Both implementers here mark the user offline on a Home press.
     */
    void onHomePressed();

    /**
     * Both implementers here ignore long presses.
     */
    void onHomeLongPressed();
}
