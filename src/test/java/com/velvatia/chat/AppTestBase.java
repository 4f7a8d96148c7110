package com.velvatia.chat;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: empty servers, and users made the way sign-in and registration make
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MyApplication app;

    @Before
    public void emptyServers() {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The value under path in the database replacement, read as the app reads it.
     */
    protected static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /**
     * A registered user signed in on this phone: Firebase account, users/<uid>, the stored user.
     */
    protected User signedIn(String email, String name) throws Exception {
        String token = URLEncoder.encode(email, "UTF-8") + "|" + URLEncoder.encode(name, "UTF-8");
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null));
        User user = registered(FirebaseAuth.getInstance().getCurrentUser().getUid(), name);
        user.setEmail(email);
        ServerUtil.saveUser(user);
        AppUtils.saveUser(app, user);
        idle();
        return user;
    }

    /**
     * A user registered on another phone: only users/<id> holds it.
     */
    protected static User registered(String userId, String name) {
        User user = new User();
        user.setUserId(userId);
        user.setName(name);
        user.setAge("25");
        user.setSex("0");
        user.setNotifiId("1700000000000");
        user.setOnline(true);
        user.setTimeStamp("" + System.currentTimeMillis());
        ServerUtil.saveUser(user);
        idle();
        return user;
    }

    /**
     * Binds one row to item 0, then to item 1 before item 0's author lookup answers: the row shows
     * no name until item 1's lookup answers, and then only that author's name.
     */
    protected static <VH extends RecyclerView.ViewHolder> void assertReboundRowNamesOnly(
            RecyclerView.Adapter<VH> adapter, String name) {
        VH row = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        shadowOf(Looper.getMainLooper()).runOneTask();
        TextView shownName = row.itemView.findViewById(R.id.txt_name);
        assertEquals("", shownName.getText().toString());
        idle();
        assertEquals(name, shownName.getText().toString());
    }
}
