/*
 * A single onCreate inflates the layout, takes the User from the intent's parcelable extra or from
 * the application singleton, and passes it with the image view to ServerUtil, which does the image
 * loading.
 */
package com.velvatia.chat.views.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.velvatia.chat.MyApplication;
import com.velvatia.chat.R;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.ServerUtil;

/**
 * Shows a user's avatar large: the user under the extra "user", else the signed-in user.
 */
public class ShowImageSetAvatar extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image_avatar);
        User user = getIntent().getParcelableExtra("user");
        if (user == null) {
            user = MyApplication.getInstance().getUser_2();
        }
        // If neither source yields a user, nothing is loaded and the view keeps whatever the
        // layout gives it.
        if (user != null) {
            ServerUtil.displayUserImageAvatar(user, this, (ImageView) findViewById(R.id.img_avatar));
        }
    }
}
