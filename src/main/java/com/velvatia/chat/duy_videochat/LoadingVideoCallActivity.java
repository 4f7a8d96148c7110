/*
 * Finds a random user tagged for the random video chat room who appears online, and starts a call
 * with them. onCreate loads users by the room tag. The callback removes the saved user by full
 * name. A worker thread keeps users with a recent request time and confirms each one through the
 * chat service. Back on the UI thread it creates a session, stores it in the session manager,
 * sends a push and opens the call screen. Every failure shows the same error snackbar, and its
 * action may finish the activity.
 */
package com.velvatia.chat.duy_videochat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.velvatia.chat.MyApplication;
import com.velvatia.chat.R;
import com.velvatia.chat.views.MyQB_AutoLoginActivity;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.sample.core.utils.ErrorUtils;
import com.quickblox.sample.groupchatwebrtc.activities.QB_BaseActivity;
import com.quickblox.sample.groupchatwebrtc.activities.QB_CallActivity;
import com.quickblox.sample.groupchatwebrtc.utils.QB_PushNotificationSender;
import com.quickblox.sample.groupchatwebrtc.utils.QB_WebRtcSessionManager;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;
import java.util.Collections;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class LoadingVideoCallActivity extends QB_BaseActivity {

    /**
     * Window in milliseconds for the lastRequestAt already loaded with each user; 180000 ms is
     * three minutes.
     */
    public static final long TIME_CHECK_IS_ONLINE_MILLI_SECOND = 180000;
    /**
     * Upper bound in seconds on the value getLastUserActivity returns for a user to count as
     * online; 120 seconds is two minutes.
     */
    public static final long TIME_CHECK_IS_ONLINE_SECOND = 120;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_videocall_activity);
        // A video call is always requested from here, so the audio type below is never chosen on
        // this path.
        getRandomOnlineUserAndMakeCall(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop removes this screen as soon as it leaves the foreground, including
        // when QB_CallActivity is started over it.
        finish();
    }

    @Override
    protected View getSnackbarAnchorView() {
        // The error snackbars from showErrorSnackbarAndFinish attach to this root view.
        return findViewById(R.id.root_loading_activity);
    }

    private void getRandomOnlineUserAndMakeCall(final boolean isVideoCall) {
        String tagRoom = MyQB_AutoLoginActivity.getTagsRoomForRandomVideoChat(getApplicationContext());
        requestExecutor.loadUsersByTag(tagRoom, new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {
                hideProgressDialog();

                // With fewer than two users, at most one candidate could remain once the saved
                // user is filtered out, and this case counts as a failure; tapping the action
                // finishes the activity.
                if (qbUsers == null || qbUsers.size() < 2) {
                    showErrorSnackbarAndFinish(null, true);
                } else {
                    final ArrayList<QBUser> opponents = new ArrayList<QBUser>();
                    for (QBUser user : qbUsers) {
                        QBUser savedUser = sharedPrefsHelper.getQbUser();
                        // Users are matched against the saved user by full name, not id, so any
                        // other user with the same full name is dropped as well.
                        if (!user.getFullName().equals(savedUser.getFullName())) {
                            opponents.add(user);
                        }
                    }

                    // Each candidate's last activity is a blocking server query, so the check runs
                    // off the main thread and the call starts back on it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The id goes in a list because the inner Runnable can only read final
                            // locals and createNewSessionWithOpponents takes a list; it holds zero
                            // or one entry.
                            final ArrayList<Integer> firstOnlineUserId = new ArrayList<Integer>();
                            QBUser firstOnlineUser = getRandomFirstOnlineUser(opponents);
                            if (firstOnlineUser != null) {
                                firstOnlineUserId.add(firstOnlineUser.getId());
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty list means no candidate passed both checks;
                                    // isFinish is false, so tapping the action leaves the activity
                                    // open.
                                    if (firstOnlineUserId.size() < 1) {
                                        showErrorSnackbarAndFinish(null, false);
                                    } else {
                                        // isVideoCall is true from onCreate, so the video
                                        // conference type is picked.
                                        QBRTCTypes.QBConferenceType type = isVideoCall ?
                                                QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO :
                                                QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
                                        QBRTCClient qbrtcClient = QBRTCClient.getInstance(getApplicationContext());
                                        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(firstOnlineUserId, type);
                                        // The new session is stored in the shared session manager
                                        // before QB_CallActivity is started.
                                        QB_WebRtcSessionManager.getInstance(getApplicationContext()).setCurrentSession(newQbRtcSession);
                                        // The push goes to the same single opponent and carries
                                        // the name from MyApplication's getUser_2.
                                        QB_PushNotificationSender.sendPushMessage(firstOnlineUserId, MyApplication.getInstance().getUser_2().getName());
                                        QB_CallActivity.start(LoadingVideoCallActivity.this, false);
                                        // The loading screen closes right after the call screen is
                                        // launched.
                                        finish();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }

            @Override
            public void onError(QBResponseException e) {
                hideProgressDialog();
                // Server errors pass isFinish as true, so the snackbar action closes the activity.
                showErrorSnackbarAndFinish(e, true);
            }
        });
    }

    // Picks a random user whose last request is recent and whose chat activity confirms they are online.
    private QBUser getRandomFirstOnlineUser(ArrayList<QBUser> opponents) {
        // The first pass uses only the lastRequestAt loaded with each user, so users outside the
        // window cost no extra query.
        ArrayList<QBUser> maybeOnlineUsers = new ArrayList<>();
        for (QBUser user : opponents) {
            // Users with no lastRequestAt are skipped. For example, a request 100000 ms ago passes
            // because 100000 <= 180000, and one 200000 ms ago does not.
            if (user.getLastRequestAt() != null && (System.currentTimeMillis() - user.getLastRequestAt().getTime()) <= TIME_CHECK_IS_ONLINE_MILLI_SECOND) {
                maybeOnlineUsers.add(user);
            }
        }

        // Shuffling before the sequential check makes the first confirmed user a random pick among
        // the recent ones.
        Collections.shuffle(maybeOnlineUsers);
        if (maybeOnlineUsers.size() != 0){
            for (QBUser user : maybeOnlineUsers){
                try {
                    // This is a blocking chat-service query, which is why the method runs on the
                    // worker thread.
                    long result = QBChatService.getInstance().getLastUserActivity(user.getId());
                    // The result is in seconds and 0 is rejected. For example, 45 passes, while
                    // 150 fails against 120.
                    if (result <= TIME_CHECK_IS_ONLINE_SECOND && result > 0){
                        return user;
                    }
                } catch (XMPPException.XMPPErrorException e) {
                    // Each Smack failure is only logged, and the loop moves on to the next
                    // candidate.
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                }
            }
        }else {
            return null;
        }

        // Reached when every candidate failed the activity check or threw.
        return null;
    }

    /**
     * Shows the loading-users error text with a finish action; tapping the action calls finish
     * only when isFinish is true.
     */
    private void showErrorSnackbarAndFinish(QBResponseException e, final boolean isFinish){
        ErrorUtils.showSnackbar(getSnackbarAnchorView(), R.string.qb_loading_users_error, "",
                R.string.action_finish, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFinish){
                            finish();
                        }
                    }
                });
    }
}
