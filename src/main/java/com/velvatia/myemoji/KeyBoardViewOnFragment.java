/*
 * A custom LinearLayout that inflates the keyboard layout into itself: a tab strip, a pager of
 * emoji pages and a backspace button. After construction, setUpViewPager must be called with a
 * FragmentManager to fill the pager with one FragmentEmoji per entry in emojiResource and give
 * each tab its icon. Backspace clicks go to the registered OnBackspacePress, and a touch outside
 * the view hides it.
 */
package com.velvatia.myemoji;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velvatia.myemoji.listener.OnBackspacePress;

public class KeyBoardViewOnFragment extends LinearLayout {
    private static final String TAG = KeyBoardViewOnFragment.class.getSimpleName();
    private Context mContext;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private ImageButton mBtnBackspace;
    private OnBackspacePress onBackspacePress;

    public void setOnBackspacePress(OnBackspacePress onBackspacePress) {
        this.onBackspacePress = onBackspacePress;
    }

    public KeyBoardViewOnFragment(Context context) {
        this(context, null);
    }

    public KeyBoardViewOnFragment(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so inflation happens once whichever constructor is
     * used.
     */
    public KeyBoardViewOnFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;

        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflating with this as root attaches the layout's children directly, so the
            // findViewById calls below search this view.
            inflater.inflate(R.layout.keyboard_layout, this);

            mViewPager = findViewById(R.id.viewpager);
            mTabLayout = findViewById(R.id.tablayout);
            mBtnBackspace = findViewById(R.id.btn_backspace);
            mBtnBackspace.setOnClickListener(backSpaceListener);
        }
    }

    public void setUpViewPager(FragmentManager fragmentManager) {
        mTabLayout.setupWithViewPager(mViewPager);

        MyFragmentPageAdapter adapter = new MyFragmentPageAdapter(fragmentManager);
        mViewPager.setAdapter(adapter);

        // Tabs are built from the adapter's pages, so icons are applied after setAdapter; tab i
        // takes iconAction[i], so that array needs at least as many entries as emojiResource.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            mTabLayout.getTabAt(i).setIcon(getResources().getDrawable(AppContraint.iconAction[i]));
        }
    }

    private View.OnClickListener backSpaceListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onBackspacePress != null) {
                onBackspacePress.onBackspace();
            }
        }
    };


    private class MyFragmentPageAdapter extends FragmentStatePagerAdapter {

        public MyFragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Five pages, one per resource array; getItem passes the position so each page loads
            // its own array.
            return AppContraint.emojiResource.length;
        }

        @Override
        public Fragment getItem(int i) {
            return FragmentEmoji.newInstance(i);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An outside touch hides the keyboard, and the event still goes on to the default
        // handling.
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            hide();
        }
        return super.onTouchEvent(event);
    }


    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE also frees the layout space, unlike INVISIBLE.
        setVisibility(GONE);
    }
}
