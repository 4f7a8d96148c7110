/*
 * Checks the likers list. Three ids in the list_user_id extra yield three rows, each with the name
 * and the online or offline state of users/<id>. A tap on a row opens ChatActivity with my_id and
 * friend_id, except on the signed-in user's own row. The list is measured and laid out by hand so
 * that rows exist, and the test then polls until Picasso places Alice's picture in her avatar.
 */
package com.velvatia.chat.duy_update;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UsersLikeDialogActivityTest extends AppTestBase {

    @Test
    public void eachLikerShowsNameAvatarAndStateAndATapOpensTheChatButNotWithOneself() throws Exception {
        User me = signedIn("me@x.org", "Me");
        User alice = registered("a1", "Alice");
        File png = new File(app.getCacheDir(), "alice.png");
        // A real 30x20 PNG in the cache directory gives a file URI Picasso can decode; its width
        // is checked at the end.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        alice.setImageUrl(Uri.fromFile(png).toString());
        // Saved again so the image URL set after registration reaches users/a1.
        ServerUtil.saveUser(alice);
        registered("b1", "Bob");
        // Bob is set offline, so his row must read "Offline".
        ServerUtil.updateUserStatus("b1", false);
        idle();

        UsersLikeDialogActivity activity = Robolectric.buildActivity(UsersLikeDialogActivity.class, new Intent()
                .putStringArrayListExtra("list_user_id", new ArrayList<>(Arrays.asList("a1", "b1", me.getUserId()))))
                .setup().get();
        ListView list = activity.findViewById(R.id.lv_userlike);
        // ListView creates its child rows only during layout, so the list gets a fixed size and is
        // laid out before rows are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Runs the per-row lookups that fill in names and states.
        idle();
        assertEquals(3, list.getChildCount());
        // Per row: expected name, state text, and the friend id a tap should open a chat with;
        // null means the tap must start nothing.
        String[][] expected = {{"Alice", "Online", "a1"}, {"Bob", "Offline", "b1"}, {"Me", "Online", null}};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.txt_cmt)).getText().toString());
            row.performClick();
            // Consumes the recorded start, so each iteration sees only the intent its own click
            // produced.
            Intent chat = shadowOf(activity).getNextStartedActivity();
            if (expected[i][2] == null) {
                assertNull(chat);
            } else {
                assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
                assertEquals(me.getUserId(), chat.getStringExtra("my_id"));
                assertEquals(expected[i][2], chat.getStringExtra("friend_id"));
            }
        }

        // Alice's avatar is her picture (30 px wide), loaded by Picasso on its own threads.
        ImageView avatar = list.getChildAt(0).findViewById(R.id.img_avata);
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s of wall time. Sleeping lets Picasso's threads finish, and idling 250 ms
        // of looper time delivers their result to the view.
        while (System.currentTimeMillis() < end && !avatar.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // A width of 30 shows the drawable holds the decoded file.
        assertEquals(30, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }
}
