package com.quickblox.sample.groupchatwebrtc.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quickblox.sample.core.utils.ErrorUtils;
import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.sample.groupchatwebrtc.utils.QB_RequestExecutor;
import com.velvatia.chat.R;

/**
 * Base of the screens that talk to QuickBlox: the saved QuickBlox user, the users requests, a
 * progress dialog and an error snackbar with retry, shown on getSnackbarAnchorView().
 */
public abstract class QB_BaseActivity extends AppCompatActivity {
    protected SharedPrefsHelper sharedPrefsHelper;
    protected QB_RequestExecutor requestExecutor;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        requestExecutor = new QB_RequestExecutor();
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    protected abstract View getSnackbarAnchorView();

    protected void showProgressDialog(int messageId) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(getString(messageId));
        mProgressDialog.show();
    }

    protected void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /** The message, the error's text and a retry action that runs clickListener. */
    protected void showErrorSnackbar(int resId, Exception e, View.OnClickListener clickListener) {
        ErrorUtils.showSnackbar(getSnackbarAnchorView(), resId, e == null ? null : e.getMessage(),
                R.string.qb_dlg_retry, clickListener);
    }
}
