/*
 * Checks the emoji keyboard on the confession input screen: the emoji button toggles it, a tap
 * inserts an emoji at the cursor, backspace removes it whole, and each tab page types from its own
 * code point array. Ids of the app's screens come from com.velvatia.chat.R, while the unqualified
 * R holds the keyboard's own views and arrays.
 */
package com.velvatia.myemoji;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.views.activity.InputConfessionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class EmojiKeyboardTest extends AppTestBase {

    @Test
    public void emojiButtonShowsFiveTabsTapTypesAtCursorBackspaceDeletes() throws Exception {
        signedIn("emoji@example.com", "Emma");
        InputConfessionActivity screen = Robolectric.buildActivity(InputConfessionActivity.class).setup().get();
        View keyboard = screen.findViewById(com.velvatia.chat.R.id.keyboardview);
        EditText text = screen.findViewById(com.velvatia.chat.R.id.txt_input_confession);
        text.setText("ab");
        // The cursor sits between "a" and "b", so typed emoji are expected in the middle.
        text.setSelection(1);

        screen.findViewById(com.velvatia.chat.R.id.btn_emoj).performClick();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertEquals(5, ((TabLayout) keyboard.findViewById(R.id.tablayout)).getTabCount());
        View root = screen.getWindow().getDecorView();
        // Without a measure and layout pass the RecyclerView creates no item views, and
        // findViewHolderForAdapterPosition would return null.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView page = keyboard.findViewById(R.id.rcv_emoji);
        page.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Character.toChars turns the code point into one or two chars, so an emoji beyond the
        // basic plane becomes a surrogate pair.
        String emoji = new String(Character.toChars(screen.getResources().getIntArray(R.array.a)[1]));
        assertEquals("a" + emoji + "b", text.getText().toString());

        keyboard.findViewById(R.id.btn_backspace).performClick();
        // One backspace removes the whole emoji, even when it spans two chars.
        assertEquals("ab", text.getText().toString());

        // The second tab's page types its own emoji.
        page = ((ViewGroup) keyboard.findViewById(R.id.viewpager)).getChildAt(1).findViewById(R.id.rcv_emoji);
        page.findViewHolderForAdapterPosition(0).itemView.performClick();
        emoji = new String(Character.toChars(screen.getResources().getIntArray(R.array.b)[0]));
        // The backspace left the cursor after "a", so the second emoji lands in the same place.
        assertEquals("a" + emoji + "b", text.getText().toString());

        screen.findViewById(com.velvatia.chat.R.id.btn_emoj).performClick();
        assertEquals(View.GONE, keyboard.getVisibility());
    }
}
