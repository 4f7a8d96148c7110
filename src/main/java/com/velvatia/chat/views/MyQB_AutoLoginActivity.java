/*
 * Logs the current app user into QuickBlox, either reusing the user saved in shared preferences or
 * building one from app data and signing it up. Both paths start QB_CallService with a pending
 * result. The service's answer comes back through onActivityResult, which saves the user, signs in
 * again and notifies the listener. If sign-up finds the login already taken, the old account is
 * signed into, deleted and signed up again. The listener and userForSave carry state across these
 * asynchronous callbacks.
 */
package com.velvatia.chat.views;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.velvatia.chat.MyApplication;
import com.velvatia.chat.R;
import com.velvatia.chat.duy_videochat.NewHomeActivity;
import com.velvatia.chat.listener.OnQuickBloxLoginListener;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.views.activity.ChatActivity;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.helper.Utils;
import com.quickblox.sample.core.CoreApp;
import com.quickblox.sample.core.utils.ErrorUtils;
import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.sample.groupchatwebrtc.activities.QB_BaseActivity;
import com.quickblox.sample.groupchatwebrtc.services.QB_CallService;
import com.quickblox.sample.groupchatwebrtc.utils.QBEntityCallbackImpl;
import com.quickblox.sample.groupchatwebrtc.utils.QB_UsersUtils;
import com.quickblox.users.model.QBUser;

public class MyQB_AutoLoginActivity extends QB_BaseActivity {
    /**
     * Set by signUpOrLoginUserToQuickBloxAPI and called from the request callbacks, so that method
     * must run before any request completes.
     */
    private OnQuickBloxLoginListener listener;

    /**
     * The listener gets onSuccess only after the service reports a login and the follow-up sign-in
     * succeeds. It gets onError when a sign-up, sign-in or delete request fails.
     */
    protected void signUpOrLoginUserToQuickBloxAPI(OnQuickBloxLoginListener _listener) {
        listener = _listener;
        // init quickblox users

        if (sharedPrefsHelper.hasQbUser()) {
            userForSave = sharedPrefsHelper.getQbUser();
            startLoginService(userForSave);
        } else {
            // With no configs, only a snackbar is shown and the listener is never called.
            if (checkConfigsWithSnackebarError()) {
                startSignUpNewUser(createQBUserWithAppUserData());
            }
        }
    }

    protected boolean checkConfigsWithSnackebarError() {
        if (!sampleConfigIsCorrect()){
            showSnackbarErrorParsingConfigs();
            return false;
        } else return true;
    }

    protected boolean sampleConfigIsCorrect() {
        // Any non-null config object counts as correct; its contents are not checked.
        if (CoreApp.getInstance().getQbConfigs()==null){
            return false;
        } else return true;
    }

    protected void showSnackbarErrorParsingConfigs(){
        ErrorUtils.showSnackbar(findViewById(R.id.layout_root), R.string.qb_error_parsing_configs,
                R.string.qb_dlg_ok, null);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.root_view_auto_login_qb);
    }

    private void startSignUpNewUser(final QBUser newUser) {
        requestExecutor.signUpNewUser(newUser, new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(QBUser result, Bundle params) {
                        loginToChat(result);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        // 422: the user already exists
                        if (e.getHttpStatusCode() == 422) {
                            // Signs in as the existing user with deleteCurrentUser true, which
                            // deletes that account and restarts sign-up.
                            signInCreatedUser(newUser, true);
                        } else {
                            listener.onError();
                        }
                    }
                }
        );
    }

    private void loginToChat(final QBUser qbUser) {
        // Sets the same fixed password that createQBUserWithCurrentData uses, so the object passed
        // to the service and later to signInCreatedUser carries it.
        qbUser.setPassword("YOUR_QB_USER_PASSWORD");
        userForSave = qbUser;
        startLoginService(qbUser);
    }

    private void saveUserData(QBUser qbUser) {
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // Stores the first tag as the room name, so the user needs at least one tag. Users built
        // here have exactly one.
        sharedPrefsHelper.save("current_room_name", qbUser.getTags().get(0));
        sharedPrefsHelper.saveQbUser(qbUser);
    }


    public static String getUserTags(String userId) {
        // Takes the first ten characters, e.g. "a1b2c3d4e5f6" gives "a1b2c3d4e5". An id shorter
        // than ten characters throws StringIndexOutOfBoundsException.
        return userId.substring(0, 10);
    }

    public static String getTagsRoomForRandomVideoChat(Context ctx) {
        // Example: "com.velvatia.chat" becomes "comhdpsolutionschat", then "comhdpsolu". Every
        // NewHomeActivity user of one app gets the same room tag.
        return ctx.getPackageName().replace(".", "").substring(0, 10);
    }

    private QBUser userForSave;

    /**
     * Uses MyApplication's user, falling back to AppUtils. Returns null when neither has a user,
     * or when this activity is neither ChatActivity nor NewHomeActivity.
     */
    private QBUser createQBUserWithAppUserData() {
        QBUser result = null;
        User app_User = MyApplication.getInstance().getUser_2();
        if (app_User == null) {
            app_User = AppUtils.getUser(this);
        }
        if (app_User != null) {
            // Chat users are anonymous and tagged with their own user id prefix. Home users get
            // their name and the package-derived room tag.
            if (this instanceof ChatActivity) {
                String user_tags = getUserTags(app_User.getUserId());
                result = createQBUserWithCurrentData(getString(R.string.anonymous), user_tags);
            } else if (this instanceof NewHomeActivity) {
                String userName = app_User.getName();
                String tagsRoom = getTagsRoomForRandomVideoChat(getApplicationContext());
                result = createQBUserWithCurrentData(userName, tagsRoom);
            }
        }
        return result;
    }

    private QBUser createQBUserWithCurrentData(String userName, String chatRoomName) {
        QBUser qbUser = null;
        // Returns null if either the name or the room name is empty.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(chatRoomName)) {
            StringifyArrayList<String> userTags = new StringifyArrayList<String>();
            userTags.add(chatRoomName);

            qbUser = new QBUser();
            qbUser.setFullName(userName);
            // The login is the device id for ChatActivity and the app user's email for
            // NewHomeActivity; any other subclass leaves it unset.
            if (this instanceof ChatActivity) {
                qbUser.setLogin(getCurrentDeviceId());
            } else if (this instanceof NewHomeActivity) {
                qbUser.setLogin(MyApplication.getInstance().getUser_2().getEmail());
            }
            qbUser.setPassword("YOUR_QB_USER_PASSWORD");
            qbUser.setTags(userTags);
        }
        return qbUser;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Compares resultCode, not requestCode, with 1002; the login extras are read only on a
        // match.
        if (resultCode == 1002) {
            boolean loginResult = data.getBooleanExtra("login_result", false);
            String errorMessage = data.getStringExtra("login_error_message");

            if (loginResult) {
                // Persists the user only after the service reports success, then signs in with
                // deleteCurrentUser false so the listener gets onSuccess.
                saveUserData(userForSave);
                signInCreatedUser(userForSave, false);
            }
        }
    }

    private void signInCreatedUser(final QBUser user, final boolean deleteCurrentUser) {
        requestExecutor.signInUser(user, new QBEntityCallbackImpl<QBUser>() {
                    @Override
                    public void onSuccess(QBUser result, Bundle params) {
                        if (deleteCurrentUser) {
                            removeAllUserData(result);
                        }

                        if (sharedPrefsHelper.getQbUser() != null) {
                            Log.e("QBLogin", "Success: " + sharedPrefsHelper.getQbUser().getTags());
                        }

                        // On the delete path, success is reported later, after the new sign-up
                        // goes through the service login.
                        if (!deleteCurrentUser) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onError(QBResponseException responseException) {
                        if (sharedPrefsHelper.getQbUser() != null) {
                            Log.e("QBLogin", "Error: " + sharedPrefsHelper.getQbUser().getTags());
                        }
                        listener.onError();
                    }
                }
        );
    }

    private void removeAllUserData(final QBUser user) {
        // On success, clears local QuickBlox user data and signs up a freshly built user, which
        // then takes the normal login-service path.
        requestExecutor.deleteCurrentUser(user.getId(), new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {
                QB_UsersUtils.removeUserData(getApplicationContext());
                startSignUpNewUser(createQBUserWithAppUserData());
            }

            @Override
            public void onError(QBResponseException e) {
                listener.onError();
            }
        });
    }

    private void startLoginService(QBUser qbUser) {
        Intent tempIntent = new Intent(this, QB_CallService.class);
        // The service answers through this PendingIntent, which delivers its result to
        // onActivityResult.
        PendingIntent pendingIntent = createPendingResult(1002, tempIntent, 0);
        QB_CallService.start(this, qbUser, pendingIntent);
    }

    private String getCurrentDeviceId() {
        return Utils.generateDeviceId(this);
    }

}
