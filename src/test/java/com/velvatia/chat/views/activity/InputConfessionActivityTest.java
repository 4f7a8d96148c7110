/*
 * Drives the confession editor under Robolectric against the test database. It covers a new post
 * with images, an image that can no longer be read, the text checks with the emoji keyboard and
 * the back button, and an owner's edit opened from the detail screen. The pick helper fills image
 * slots: it clicks a slot, serves a generated PNG for a media-store URI through the shadow content
 * resolver, then feeds the picker result back. Saves reach the database only after the confirm
 * dialog is answered, and a saved post schedules an alarm whose firing posts the validation
 * notification.
 */
package com.velvatia.chat.views.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.models.User;
import com.velvatia.chat.service.ChatService;
import com.velvatia.chat.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import static com.velvatia.chat.views.fragment.ConfesstionFragmentTest.answer;
import static com.velvatia.chat.views.fragment.ConfesstionFragmentTest.put;
import static com.velvatia.chat.views.fragment.ConfesstionFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InputConfessionActivityTest extends AppTestBase {

    /** Taps image slot `id` and answers the picker with a small PNG of the media store. */
    private void pick(Activity activity, int id, String name) {
        // The click must come before the result is delivered, since receiveResult needs the picker
        // intent that this click starts.
        activity.findViewById(id).performClick();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 bitmap is compressed to PNG bytes in memory once; the supplier below wraps
        // those bytes in a new stream on each call, so every read of the URI starts from the first
        // byte.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(png.toByteArray());
            }
        });
        // Answers the started request with RESULT_OK and the media URI as data, the way a gallery
        // picker replies.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static EditText input(Activity activity) {
        return (EditText) activity.findViewById(R.id.txt_input_confession);
    }

    @Test
    public void newConfessionIsSavedWithItsImageAndValidatedLater() throws Exception {
        User me = signedIn("me@example.com", "Me");
        // Turns on the image option; with it off the image row stays hidden, as the third test
        // checks.
        AppUtils.saveBool(app, "useImageConfession", true);
        Activity activity = Robolectric.buildActivity(InputConfessionActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_add_image).getVisibility());
        pick(activity, R.id.img_1, "1");
        pick(activity, R.id.img_2, "2");
        // The saved record ends up with a single path, so this long press on the second slot
        // leaves only the first image to upload.
        activity.findViewById(R.id.img_2).performLongClick();
        input(activity).setText("I have never told anyone this secret");
        input(activity).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // Nothing is written while the confirm dialog is open; the positive answer below is what
        // saves.
        assertNull(read("confession"));
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Map<?, ?> all = (Map<?, ?>) read("confession");
        assertEquals(1, all.size());
        String id = (String) all.keySet().iterator().next();
        Map<?, ?> saved = (Map<?, ?>) all.get(id);
        assertEquals("I have never told anyone this secret", saved.get("confesstionText"));
        assertEquals(me.getUserId(), saved.get("userId"));
        assertEquals(id, saved.get("confesstionId"));
        assertEquals(1, ((Map<?, ?>) saved.get("paths")).size());
        // The stored path is a URI whose file exists on disk, so the picked image is kept as a
        // local file rather than as the content URI.
        assertTrue(new File(Uri.parse((String) ((Map<?, ?>) saved.get("paths")).get("0")).getPath()).isFile());
        // With a single post, the user's allConfessionId field holds exactly that post's id.
        assertEquals(id, read("users/" + me.getUserId() + "/allConfessionId"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm is expected about 30 seconds out, and the lower bound leaves room for time
        // spent in the test: an alarm set 30000 ms ahead and checked 2 s later gives 28000, which
        // passes.
        long delay = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(delay > 25000 && delay <= 30000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification exists until the alarm fires.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Sending the alarm's PendingIntent runs the validation path, which posts one notification
        // on the chat service's channel.
        alarm.operation.send();
        idle();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.confession_is_validated), shadowOf(posted.get(0)).getContentText());
        assertEquals(ChatService.CHANNEL_ID, posted.get(0).getChannelId());
    }

    @Test
    public void imageThatCanNoLongerBeReadStopsThePostWithAMessage() throws Exception {
        signedIn("me@example.com", "Me");
        AppUtils.saveBool(app, "useImageConfession", true);
        Activity activity = Robolectric.buildActivity(InputConfessionActivity.class).setup().get();
        // pick first registers a readable PNG for this URI, so the picker result is accepted.
        pick(activity, R.id.img_1, "gone");
        // Registering the same URI again replaces the supplier, so the read at send time throws
        // SecurityException as if the picker's grant had ended.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://media/external/images/media/gone"),
                new Supplier<InputStream>() {
                    @Override
                    public InputStream get() {
                        throw new SecurityException("The picker's grant has lapsed");
                    }
                });
        input(activity).setText("I have never told anyone this secret");
        activity.findViewById(R.id.btn_send_confession).performClick();
        idle();
        // The failure surfaces as a toast, the progress dialog is closed and no record is written.
        assertEquals("Can not post this confession", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(read("confession"));
    }

    @Test
    public void emptyAndShortTextsAreRefusedEmojiTypesAndBackAsksFirst() throws Exception {
        signedIn("me@example.com", "Me");
        Activity activity = Robolectric.buildActivity(InputConfessionActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_add_image).getVisibility());
        // With no text, pressing done on the keyboard is refused with the empty message.
        input(activity).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.empty_confession), ShadowToast.getTextOfLatestToast());
        // This 17-character text is refused while the 36-character text of the first test is
        // accepted, so the minimum length lies between the two.
        input(activity).setText("Too short to post");
        activity.findViewById(R.id.btn_send_confession).performClick();
        assertEquals(app.getString(R.string.confession_too_short), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_emoj).performClick();
        View keyboard = activity.findViewById(R.id.keyboardview);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        idle();
        RecyclerView emoji = (RecyclerView) keyboard.findViewById(R.id.rcv_emoji);
        // The RecyclerView creates no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        emoji.measure(0, 0);
        emoji.layout(0, 0, 600, 400);
        TextView second = (TextView) emoji.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_emoji);
        // Moving the caret to the end makes the tapped emoji land after the existing text, which
        // the next assertion relies on.
        input(activity).setSelection(input(activity).length());
        second.performClick();
        assertEquals("Too short to post" + second.getText(), input(activity).getText().toString());

        // Back asks for confirmation: the negative button keeps the screen open and the positive
        // one closes it without saving anything.
        activity.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(read("confession"));
    }

    @Test
    public void ownerEditChangesOnlyTheTextAndTheDetailReloadsIt() throws Exception {
        User me = signedIn("me@example.com", "Me");
        Confession mine = put(me.getUserId(), "The confession as it was first written", 120000, "file:///none/1.jpg");
        String node = "confession/" + mine.getConfesstionId();
        // A like from another user is seeded so the test can check that the edit keeps fields it
        // does not touch.
        FirebaseDatabase.getInstance().getReference(node + "/userLike/bob").setValue("bob");
        Activity detail = Robolectric.buildActivity(ConfessionDetailActivity.class,
                new Intent(app, ConfessionDetailActivity.class).putExtra("confessionId", mine.getConfesstionId())).setup().get();
        idle();
        assertEquals("The confession as it was first written", text(detail.getWindow().getDecorView(), R.id.txt_confess));

        detail.findViewById(R.id.btn_add_chat).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        // The editor is built from the exact intent the detail screen started, so it receives
        // whatever that screen passes for editing.
        Activity editor = Robolectric.buildActivity(InputConfessionActivity.class, edit.intent).setup().get();
        assertEquals("The confession as it was first written", input(editor).getText().toString());
        // Editing shows the stored text but hides the image row, and the stored path below stays
        // as it was.
        assertEquals(View.GONE, editor.findViewById(R.id.ll_add_image).getVisibility());
        // Edits go through the same length check as new posts.
        input(editor).setText("Now too short");
        editor.findViewById(R.id.btn_send_confession).performClick();
        assertEquals(app.getString(R.string.confession_too_short), ShadowToast.getTextOfLatestToast());
        input(editor).setText("The confession after the owner edited it");
        editor.findViewById(R.id.btn_send_confession).performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Map<?, ?> saved = (Map<?, ?>) read(node);
        assertEquals("The confession after the owner edited it", saved.get("confesstionText"));
        // Only the text changes: time, likes and paths keep their seeded values and the node count
        // stays at one, so the edit overwrites the record instead of adding another.
        assertEquals(mine.getTime(), saved.get("time"));
        assertEquals("bob", ((Map<?, ?>) saved.get("userLike")).get("bob"));
        assertEquals("file:///none/1.jpg", ((Map<?, ?>) saved.get("paths")).get("0"));
        assertEquals(1, ((Map<?, ?>) read("confession")).size());

        // Handing RESULT_OK back to the detail screen makes it reload; advancing the main looper
        // by 600 ms lets the delayed work run before the text is checked.
        shadowOf(detail).receiveResult(edit.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("The confession after the owner edited it", text(detail.getWindow().getDecorView(), R.id.txt_confess));
    }
}
