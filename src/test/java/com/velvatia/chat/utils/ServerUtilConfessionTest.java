/*
 * Tests ServerUtil's confession calls against the database: the feed callback, the avatar helper
 * given no user, and the pipe-joined list of confession ids kept on the user. Each test writes
 * data, calls ServerUtil, then runs idle() so queued callbacks finish. Only then does it check the
 * database and the user that AppUtils holds locally.
 */
package com.velvatia.chat.utils;

import android.widget.ImageView;

import com.google.firebase.database.FirebaseDatabase;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.listener.OnGetConfessionListener;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.models.User;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.velvatia.chat.views.fragment.ConfesstionFragmentTest.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ServerUtilConfessionTest extends AppTestBase {

    @Test
    public void feedHidesConfessionsYoungerThan30sAndPutsNewestFirst() {
        // The texts spell out the age passed as put's third argument, in milliseconds. The
        // expected list keeps only the 32 s, 40 s and one-hour entries, ordered by rising age, so
        // newest first. The 28 s entry and the one with a negative age (a time in the future) are
        // left out.
        put("zed", "thirty-two seconds old", 32000);
        put("ann", "an hour old", 3600000);
        put("zed", "twenty-eight seconds old", 28000);
        put("ann", "a minute in the future", -60000);
        put("bob", "forty seconds old", 40000);
        // A confession node with text but no time field; the expected list shows the feed skips it
        // rather than failing on it.
        FirebaseDatabase.getInstance().getReference("confession/untimed/confesstionText").setValue("no time");
        final List<String> texts = new ArrayList<>();
        // Only the list callback matters here; the single-confession callback is left empty on
        // purpose.
        ServerUtil.getAllConfesstion(new OnGetConfessionListener() {
            @Override
            public void onGetConfessionSucces(Confession confession) {
            }

            @Override
            public void onGetAllConfessionSuccess(List<Confession> list) {
                for (Confession c : list) {
                    texts.add(c.getConfesstionText());
                }
            }
        });
        idle();
        assertEquals(Arrays.asList("thirty-two seconds old", "forty seconds old", "an hour old"), texts);
    }

    @Test
    public void noUserLeavesTheAvatarViewAsItIs() {
        ImageView avatar = new ImageView(app);
        // Given a null user, the helper leaves the view untouched, so no drawable is set.
        ServerUtil.displayUserImageAvatar(null, app, avatar);
        assertNull(avatar.getDrawable());
    }

    @Test
    public void confessionIdsArePipeJoinedOnAddAndRemove() throws Exception {
        User me = signedIn("me@example.com", "Me");
        Confession first = put(me.getUserId(), "first", 100000);
        Confession second = put(me.getUserId(), "second", 90000);
        ServerUtil.addConfession(app, me.getUserId(), first);
        ServerUtil.addConfession(app, me.getUserId(), second);
        idle();
        // After two adds the stored value is both ids in add order with one pipe between them, and
        // the local user holds the same string.
        String joined = first.getConfesstionId() + "|" + second.getConfesstionId();
        assertEquals(joined, read("users/" + me.getUserId() + "/allConfessionId"));
        assertEquals(joined, AppUtils.getUser(app).getAllConfessionId());

        ServerUtil.removeConfession(app, me.getUserId(), second);
        idle();
        // Removing the second id leaves a trailing pipe in the stored string. The parsed list on
        // the local user still holds just one id, so the split drops the empty tail.
        assertEquals(first.getConfesstionId() + "|", read("users/" + me.getUserId() + "/allConfessionId"));
        assertEquals(Collections.singletonList(first.getConfesstionId()), AppUtils.getUser(app).getArrayListConfessionIds());
        ServerUtil.removeConfession(app, me.getUserId(), first);
        idle();
        assertEquals(Collections.emptyList(), AppUtils.getUser(app).getArrayListConfessionIds());
        // Once both ids are removed, the whole confession node reads as null, so removal also
        // deletes the confession entries that put wrote.
        assertEquals(null, read("confession"));
    }
}
