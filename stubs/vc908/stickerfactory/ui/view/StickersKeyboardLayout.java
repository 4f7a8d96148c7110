/*
 * Stand-in for the sticker keyboard's root layout: a LinearLayout, vertical unless the layout
 * says otherwise (the chat above, the sticker frame below).
 */
package vc908.stickerfactory.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class StickersKeyboardLayout extends LinearLayout {
    public StickersKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
            setOrientation(VERTICAL);
        }
    }
}
