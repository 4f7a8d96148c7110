/*
 * Shows one emoji page as a six-column grid and passes taps upward. newInstance stores the page
 * index in the arguments, onViewCreated reads it back, and setUpEmoji turns that page's integer
 * array into strings for an EmojiAdapter. The fragment registers itself as the adapter's OnInput
 * and forwards each tapped string to the host it picked up in onAttach.
 */
package com.velvatia.myemoji;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvatia.myemoji.adpater.EmojiAdapter;
import com.velvatia.myemoji.listener.OnInput;

public class FragmentEmoji extends Fragment implements OnInput {
    private static final String TAG = FragmentEmoji.class.getSimpleName();
    private RecyclerView mRcvEmoji;
    private OnInput mOnInput;

    /**
     * Create pages through this method, since onViewCreated expects arguments holding "pos"; pos
     * indexes emojiResource, so it runs from 0 to 4.
     */
    public static FragmentEmoji newInstance(int pos) {
        FragmentEmoji fragmentEmoji = new FragmentEmoji();
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        fragmentEmoji.setArguments(bundle);
        return fragmentEmoji;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emoji, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int pos = getArguments().getInt("pos");

        mRcvEmoji = view.findViewById(R.id.rcv_emoji);

        setUpEmoji(pos);
    }

    private void setUpEmoji(int pos) {
        int[] listEmoji = getResources().getIntArray(AppContraint.emojiResource[pos]);
        String[] stringArray = new String[listEmoji.length];

        // Convert each code point into its string form
        for (int i = 0; i < listEmoji.length; i++) {
            // Character.toChars yields two chars for code points above 0xFFFF, e.g. 0x1F600
            // becomes a surrogate pair, so each string may hold one or two chars.
            stringArray[i] = new String(Character.toChars(listEmoji[i]));
        }

        mRcvEmoji.setLayoutManager(new GridLayoutManager(getContext(), 6, GridLayoutManager.VERTICAL, false));
        EmojiAdapter adapter = new EmojiAdapter(getContext(), stringArray);
        adapter.setOnInput(this);
        mRcvEmoji.setAdapter(adapter);
    }

    public void setOnInput(OnInput mOnInput) {
        this.mOnInput = mOnInput;
    }

    @Override
    public void input(String str) {
        // Taps are dropped when the host context does not implement OnInput and setOnInput was
        // never called.
        if (mOnInput != null) {
            mOnInput.input(str);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnInput) {
            setOnInput((OnInput) context);
        }
    }
}
