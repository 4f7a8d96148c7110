/*
 * Starts the login screen with the connectivity shadow set first to no network and then to a
 * connected one. It checks the request-for-internet alert, the restart on its OK button, the
 * visible login buttons, and that a tap made after the network drops alerts again. Connectivity is
 * read when the screen starts and again when a button is tapped, so the network state must be set
 * before each.
 */
package com.velvatia.chat.views.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.velvatia.chat.AppTestBase;
import com.velvatia.chat.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    /**
     * Fails unless the newest dialog is showing, then returns the text of its standard message
     * view.
     */
    private String latestAlertMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Builds a Wi-Fi NetworkInfo whose detailed state and state are both connected or both
     * disconnected.
     */
    private static NetworkInfo network(boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** No network gives the alert whose OK restarts the launcher; a network gives the buttons. */
    @Test
    public void startAsksForNetworkThenShowsLoginButtons() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline case.
        shadowOf(manager).setActiveNetworkInfo(null);
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        assertEquals(app.getString(R.string.mss_request_internet), latestAlertMessage());
        // While offline, no fragment is placed in the frm container.
        assertNull(offline.getSupportFragmentManager().findFragmentById(R.id.frm));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The OK button finishes this instance and starts LoginActivity again, so the network
        // check repeats on a fresh screen.
        assertTrue(offline.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(offline).getNextStartedActivity().getComponent().getClassName());

        shadowOf(manager).setActiveNetworkInfo(network(true));
        LoginActivity online = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        // Online, the login layout shows and the loading layout is hidden.
        assertEquals(View.VISIBLE, online.findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.GONE, online.findViewById(R.id.ll_loading).getVisibility());

        // The network drops before a tap: the button asks for it again and opens no sign-in.
        shadowOf(manager).setActiveNetworkInfo(network(false));
        online.findViewById(R.id.btn_gg_signing).performClick();
        assertEquals(app.getString(R.string.mss_request_internet), latestAlertMessage());
        assertNull(shadowOf(online).getNextStartedActivity());
    }
}
