/*
 * Screen that shows, in a ListView through UsersLikeAdapter, the users whose ids arrive in the
 * launching intent as a string ArrayList.
 */
package com.velvatia.chat.duy_update;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.velvatia.chat.R;

import java.util.ArrayList;

public class UsersLikeDialogActivity extends AppCompatActivity {
    /**
     * Callers must store the id list under this key as a string ArrayList extra so that
     * getStringArrayListExtra can read it.
     */
    public static final String KEY_LIST_USERS_ID = "list_user_id";

    private ArrayList<String> mListUsersId;

    private UsersLikeAdapter mAdapter;

    private ListView mLvUserLike;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.duy_activity_userslike);
        Intent intent = getIntent();
        mListUsersId = intent.getStringArrayListExtra(KEY_LIST_USERS_ID);
        mLvUserLike = (ListView) findViewById(R.id.lv_userlike);

        // If the extra is missing, the list view gets no adapter and stays blank. An empty list
        // gives an adapter with zero rows.
        if (mListUsersId != null) {
            mAdapter = new UsersLikeAdapter(this, mListUsersId);
            mLvUserLike.setAdapter(mAdapter);
        }
    }
}
