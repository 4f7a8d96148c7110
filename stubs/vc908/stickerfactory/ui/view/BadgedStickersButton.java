/*
 * Stand-in for the sticker keyboard's button: an ImageButton (the stand-in has no new packs to
 * badge); StickersKeyboardController makes it toggle the sticker frame.
 */
package vc908.stickerfactory.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class BadgedStickersButton extends ImageButton {
    public BadgedStickersButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_menu_gallery);
        }
    }
}
