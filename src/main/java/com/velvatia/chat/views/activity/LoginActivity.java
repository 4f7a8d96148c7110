/*
 * Login entry screen. It requires a network connection, then shows LoginFragment in the frm
 * container and starts Crashlytics through Fabric. When LoginFragment reports a user who still
 * needs registering, RegisterFragment replaces it. Offline, the alert's callback clears the task
 * and relaunches this activity so the check runs again.
 */
package com.velvatia.chat.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.velvatia.chat.R;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AlertDialogUtils;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.views.fragment.LoginFragment;
import com.velvatia.chat.views.fragment.RegisterFragment;

import io.fabric.sdk.android.Fabric;

public class LoginActivity extends AppCompatActivity implements LoginFragment.OnNeedRegisterListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (!AppUtils.checkInternetConnect(this)) {
            AlertDialogUtils.showAlertDialog(this,
                    "", getString(R.string.mss_request_internet), "Ok", "", false, new Idelegate() {
                        @Override
                        public void callBack(Object isOk, int number) {
                            finishAffinity();
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    });
            // Returning here skips both the login fragment and Crashlytics setup until a relaunch
            // finds a connection.
            return;
        }
        replaceView(new LoginFragment());
        Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics(), new CrashlyticsNdk()).debuggable(true) // Enables Crashlytics debugger
                .build();
        Fabric.with(fabric);
    }

    /**
     * Replaces whatever fragment occupies frm, so only one of login or register is shown at a
     * time.
     */
    private void replaceView(Fragment fragment) {
        FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
        mTransaction.replace(R.id.frm, fragment);
        mTransaction.commit();
    }

    @Override
    public void onNeedRegister(User user) {
        // A fragment commit can throw IllegalStateException, for example after the activity state
        // is saved. It is logged and the login screen stays.
        try {
            replaceView(RegisterFragment.newInstance(user));
        } catch (IllegalStateException ex) {
            Log.e("onNeedRegister: ", "Can not register: " + ex.getMessage());
        }
    }
}
