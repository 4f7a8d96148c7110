package com.velvatia.myemoji;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velvatia.myemoji.listener.OnBackspacePress;
import com.velvatia.myemoji.listener.OnInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmojiKeyboardTest {

    /** A host like the app's screens: it takes the typed emoji and the backspace. */
    public static class Host extends AppCompatActivity implements OnInput, OnBackspacePress {
        final List<String> typed = new ArrayList<>();
        int backspaces;

        @Override
        public void input(String str) {
            typed.add(str);
        }

        @Override
        public void onBackspace() {
            backspaces++;
        }
    }

    @Test
    public void keyboardShowsFiveTabsTypesTheTappedEmojiAndBackspaces() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        KeyBoardViewOnFragment keyboard = new KeyBoardViewOnFragment(host);
        host.setContentView(keyboard);
        keyboard.setOnBackspacePress(host);
        keyboard.setUpViewPager(host.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = keyboard.findViewById(R.id.tablayout);
        assertEquals(5, tabs.getTabCount());

        RecyclerView firstPage = keyboard.findViewById(R.id.rcv_emoji);
        firstPage.measure(0, 0);
        firstPage.layout(0, 0, 600, 400);
        TextView second = firstPage.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_emoji);
        second.performClick();
        String expected = new String(Character.toChars(host.getResources().getIntArray(R.array.a)[1]));
        assertEquals(expected, second.getText().toString());
        assertEquals(1, host.typed.size());
        assertEquals(expected, host.typed.get(0));

        keyboard.findViewById(R.id.btn_backspace).performClick();
        assertEquals(1, host.backspaces);
    }
}
