/*
 * Checks which avatar the viewer screen shows: the user passed in the intent, or the signed-in
 * user when none is passed. Each avatar is a blank PNG with its own width in the cache dir, so the
 * width of the bitmap shown tells the two apart: 40 for the friend and 30 for the signed-in user.
 */
package com.velvatia.chat.views.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ShowImageSetAvatarTest extends AppTestBase {

    /**
     * Writes a black RGB PNG of the given width and 20 pixels high to the cache dir and returns
     * its file URI as a string.
     */
    private String png(String name, int width) throws Exception {
        File file = new File(app.getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file).toString();
    }

    /** The width of the picture shown, once Picasso has loaded it on its own threads. */
    private static int shownWidth(Intent intent) throws Exception {
        ImageView view = Robolectric.buildActivity(ShowImageSetAvatar.class, intent).setup().get()
                .findViewById(R.id.img_avatar);
        // Polls for up to 20 seconds, sleeping 10 ms and advancing the main looper 250 ms each
        // round, until the view holds a drawable whose class is named PicassoDrawable; the width
        // is then read from it as a BitmapDrawable.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void showsTheGivenUsersAvatarElseTheSignedInUsers() throws Exception {
        User me = signedIn("me@x.org", "Me");
        me.setImageUrl(png("me.png", 30));
        // The signed-in user is saved again so the stored copy carries the new image URL.
        AppUtils.saveUser(app, me);
        User friend = registered("f1", "Friend");
        friend.setImageUrl(png("friend.png", 40));

        assertEquals(40, shownWidth(new Intent().putExtra("user", friend)));
        assertEquals(30, shownWidth(new Intent()));
    }
}
