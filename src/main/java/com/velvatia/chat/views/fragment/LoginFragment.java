/*
 * Drives sign-in through Google or Facebook, turns the resulting provider token into a Firebase
 * credential, and then looks up the app's stored profile for the signed-in Firebase account. When
 * that profile has a name, it is saved and the flow ends in finishLogin, which starts ChatService
 * with the profile, opens MainActivity and finishes the host activity. When it has no name, it is
 * filled from the Firebase account and handed to the host through OnNeedRegisterListener instead.
 * onStart skips the buttons when Firebase already holds a signed-in account. The host must be a
 * LoginActivity that implements OnNeedRegisterListener, because onAttach and several callbacks
 * cast the context to both.
 */
package com.velvatia.chat.views.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.velvatia.chat.R;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.listener.OnGetUserListener;
import com.velvatia.chat.models.User;
import com.velvatia.chat.service.ChatService;
import com.velvatia.chat.utils.AlertDialogUtils;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.LoginActivity;
import com.velvatia.chat.views.activity.MainActivity;

import java.util.Arrays;
import java.util.List;

public class LoginFragment extends Fragment {
    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Request code for the Google sign-in intent. Only this code reaches the Google branch of
     * onActivityResult, while every result, this one included, is also forwarded to the Facebook
     * CallbackManager.
     */
    private static final int RC_SIGN_IN = 1000;
    /**
     * Created in initFacebookSignIn and fed every activity result, which is what lets the callback
     * registered on LoginManager fire.
     */
    private CallbackManager mCallbackManager;
    /**
     * Host context stored in onAttach. Later code casts it to LoginActivity to bind Task listeners
     * and to finish the screen.
     */
    private Context mContext;

    /**
     * Profile from the latest lookup. finishLogin sends it to ChatService as the "user" extra, so
     * it has to be assigned before that call.
     */
    private User mUser = null;

    /**
     * Packs the given profile into the fragment arguments under the key "user".
     */
    public static LoginFragment newInstance(User user) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    private LoginActivity mActivity;
    private FirebaseAuth mAuth;
    private Button mBtnFacebookSignIn;
    private Button mBtnGoogleSignIn;
    private GoogleSignInClient mGoogleSignInClient;
    private RelativeLayout mRlLogin;

    @Override
    public void onStart() {
        super.onStart();
        // A session Firebase kept from an earlier run lets the user skip the buttons entirely.
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {

            // The lookup is tagged 1000, and the callback acts only when 1000 comes back, which
            // keeps it apart from the 1001 and 1002 lookups below.
            ServerUtil.getUser(mContext, currentUser.getUid(), true, new OnGetUserListener() {
                @Override
                public void onSuccess(User u, int requestCode) {
                    /**
                     * Handle data success
                     */
                    if (requestCode == 1000) {
                        mUser = u;
                        // With no stored profile, the user goes through creatUserIfNotExist. A
                        // stored profile finishes login at once, whether or not it has a name.
                        if (u == null) {

                            creatUserIfNotExist(currentUser);
                        } else {
                            finishLogin();
                        }
                    }
                }
            }, 1000);

            // Runs right after the lookup is started, not after it answers.
            logFirebaseUser(currentUser);
        } else {
            /*Not login*/
            Log.e(TAG, "start: no user");
            // With no session, the loading view is hidden and the sign-in buttons are shown.
            showLoading(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both buttons share clickListener, which checks connectivity and then dispatches by view
        // id.
        mBtnGoogleSignIn = view.findViewById(R.id.btn_gg_signing);
        mBtnGoogleSignIn.setOnClickListener(clickListener);

        mBtnFacebookSignIn = view.findViewById(R.id.btn_fb_login);
        mBtnFacebookSignIn.setOnClickListener(clickListener);

        // showLoading toggles this view against mRlLogin, so both have to be bound before any
        // sign-in callback can run.
        mRlLoading = view.findViewById(R.id.ll_loading);
        mRlLogin = view.findViewById(R.id.rl_login);

        mAuth = FirebaseAuth.getInstance();
        // Needs mContext from onAttach, and registers the Facebook callback once for each view
        // creation.
        initFacebookSignIn();
        initGoogleSignIn();

    }

    void initGoogleSignIn() {
        // The account carries an ID token only because one is requested here with the web client
        // id. firebaseAuthWithGoogle needs that token to build its credential.
        GoogleSignInOptions mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(mContext, mGoogleSignInOptions);
    }

    /**
     * Loading view that replaces the buttons while a sign-in is in flight.
     */
    private RelativeLayout mRlLoading;

    /**
     * Set from the host in onAttach and cleared in onDetach. creatUserIfNotExist null-checks it.
     */
    private OnNeedRegisterListener mListener;

    private void initFacebookSignIn() {
        // The SDK is initialised with the application context before the CallbackManager and
        // LoginManager are used.
        FacebookSdk.sdkInitialize(mContext.getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e("Facebook", "Login Success");
                // Loading is not hidden here. onActivityResult already showed it, and the Firebase
                // step decides what happens next.
                handleFacebookAcessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // A cancelled or failed Facebook login brings the buttons back.
                showLoading(false);
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("Facebook", "Login Error" + error.getMessage());
                showLoading(false);
            }
        });
    }

    private void logInWithFacebook() {
        List<String> permissions = Arrays.asList("email", "public_profile");
        // Passing the fragment makes the result arrive in this fragment's onActivityResult, which
        // forwards it to mCallbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }

    private void logInWithGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The chosen account comes back in onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }


    private void handleFacebookAcessToken(AccessToken accessToken) {
        Log.e("accessToken", accessToken.toString());
        // The Facebook token is wrapped as a Firebase credential, so both providers meet in
        // signInwithCredential.
        AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());
        signInwithCredential(credential);
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.e("firebaseAuthWithGoogle", "signing in with Google credential");
        // Only the ID token is passed, and the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        signInwithCredential(credential);
    }

    private void signInwithCredential(final AuthCredential credential) {
        // Success continues with the profile lookup. A failure shows the sign-in buttons again, and
        // one whose exception text names FirebaseAuthUserCollisionException offers Google sign-in.
        mAuth.signInWithCredential(credential).addOnCompleteListener((LoginActivity) mContext, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // After a successful sign-in, the current Firebase user is the account
                            // that was just signed in, and creatUserIfNotExist continues with its
                            // profile.
                            FirebaseUser user = mAuth.getCurrentUser();
                            creatUserIfNotExist(user);
                        } else {
                            Log.e("signInWithCredential", "failure" + task.getException());
                            showLoading(false);
                            if (task.getException().toString()
                                    .contains("FirebaseAuthUserCollisionException")) {
                                loginWithOtherMethod();
                            }

                        }

                    }

                }
        ).addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e != null) {
                    Log.e("signInWithFail", "failure" + e.getMessage());

                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onResult" + requestCode + "==" + resultCode);
        // Loading is shown for every result, Facebook ones included. A failed Google sign-in,
        // Facebook login or credential switches it back off.
        showLoading(true);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when Google sign-in failed or was cancelled, so
                // reaching firebaseAuthWithGoogle means an account was returned.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {

                showLoading(false);
                // The ApiException status code indicates the detailed failure reason.
                int statusCode = e.getStatusCode();

                Log.e("Google sign in failed", e.getStatusCode() + "");
                // Only NETWORK_ERROR adds a toast. Any other status code is just logged, and the
                // buttons are shown again.
                switch (statusCode) {
                    case CommonStatusCodes.NETWORK_ERROR:
                        Log.e(TAG, "Google sign in failed: Network error");
                        Toast.makeText(mContext, "Network error", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
        // Every result, Google's included, is forwarded so the Facebook callback can fire for its
        // own login.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shown after a credential collision. OK restarts Google sign-in, while Cancel only dismisses
     * the dialog and leaves the buttons visible.
     */
    private void loginWithOtherMethod() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.login_fail)
                .setMessage(R.string.log_in_with_other_method)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logInWithGoogle();
                        dialog.cancel();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }


    /**
     * Looks up the stored profile under 1001, or starts a new one if none exists, and always
     * overwrites its email from Firebase. A profile without a name is filled from the Firebase
     * account and sent to registration without being saved. A named profile is saved and, unless
     * registration was already handed off, is fetched again to finish login.
     */
    private void creatUserIfNotExist(final FirebaseUser user) {
        Log.e(TAG, "creatUserIfNotExist: ");
        ServerUtil.getUser(mContext, user.getUid(), true, new OnGetUserListener() {
            @Override
            public void onSuccess(User u, int requestCode) {

                if (requestCode == 1001) {

                    if (u == null) {
                        u = new User();
                    }
                    mUser = u;
                    mUser.setEmail(user.getEmail());
                    // An empty name is what sends the user to registration. Photo, phone and uid
                    // are copied only in this branch.
                    if (TextUtils.isEmpty(mUser.getName())) {
                        mUser.setName(user.getDisplayName());
                        if (user.getPhotoUrl() != null) {
                            mUser.setImageUrl(user.getPhotoUrl().toString());
                        }
                        mUser.setPhone(user.getPhoneNumber());
                        mUser.setUserId(user.getUid());
                        if (mListener != null) {
                            mListener.onNeedRegister(mUser);
                        }
                        // Marks that registration has been handed off, so later lookups in this
                        // instance do not go on to getUser.
                        isneed = true;

                    } else {
                        // The profile already has a name, so it is saved as merged, with the fresh
                        // email from Firebase.
                        ServerUtil.saveUser(mUser);

                        if (!isneed) {

                            getUser(user);
                        }

                    }
                }
            }
        }, 1001);
    }

    /**
     * Stays false until a nameless profile has been passed to onNeedRegister.
     */
    private boolean isneed = false;


    /**
     * Re-reads the profile under 1002 after it was saved, then finishes login with whatever the
     * lookup returns. The logging runs right away, without waiting for the reply.
     */
    private void getUser(final FirebaseUser user) {
        Log.e(TAG, "getUser: " + user.getUid());
        ServerUtil.getUser(mContext, user.getUid(), true, new OnGetUserListener() {
            @Override
            public void onSuccess(User user, int requestCode) {

                if (requestCode == 1002) {

                    mUser = user;
                    finishLogin();

                }
            }
        }, 1002);
        logFirebaseUser(user);

    }

    private void logFirebaseUser(FirebaseUser user) {
        Log.e("name", user.getDisplayName() + "");
        Log.e("getEmail", user.getEmail() + "");
        Log.e("getPhoneNumber", user.getPhoneNumber() + "");
        Log.e("getProviderId", user.getProviderId() + "");
        Log.e("getUid", user.getUid() + "");
        // getIdToken returns a Task, so its string form is logged rather than a token.
        Log.e("getIdToken", user.getIdToken(true) + "");
        Log.e("getPhotoUrl", user.getPhotoUrl() + "");

        Log.e("isAnonymous", user.isAnonymous() + "");
    }

    /**
     * Starts ChatService with mUser as the "user" extra before opening MainActivity. It then hides
     * both layouts and finishes the host, so Back does not return to this login screen.
     */
    private void finishLogin() {
        Log.e(TAG, "finishLogin: ");
        Intent intent = new Intent(mContext, MainActivity.class);
        Intent intentService = new Intent(mContext.getApplicationContext(), ChatService.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", mUser);
        intentService.putExtras(bundle);
        AppUtils.startService(mContext, intentService);
        mContext.startActivity(intent);
        mRlLoading.setVisibility(View.GONE);
        mRlLogin.setVisibility(View.GONE);
        ((LoginActivity) mContext).finish();
    }

    @Override
    public void onAttach(Context context) {
        Log.e(TAG, "onAttach:Login Fragment");
        super.onAttach(context);
        mContext = context;
        // The cast comes before the instanceof check, so a host that is not a LoginActivity throws
        // ClassCastException before the RuntimeException below is reached.
        mActivity = (LoginActivity) context;
        if (context instanceof OnNeedRegisterListener) {
            mListener = (OnNeedRegisterListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNeedRegisterListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mRlLoading.setVisibility(View.GONE);
        // After detach, late profile replies skip onNeedRegister.
        mListener = null;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When offline, only an alert with a no-op callback is shown and no sign-in starts.
            // Loading appears only once a result returns in onActivityResult.
            if (!AppUtils.checkInternetConnect(getActivity())) {
                AlertDialogUtils.showAlertDialog(getActivity(), "", getString(R.string.mss_request_internet),
                        "Ok", "", false, new Idelegate() {
                            @Override
                            public void callBack(Object o, int tmpIndex) {

                            }
                        });
            } else {
                if (v.getId() == R.id.btn_fb_login) {
                    logInWithFacebook();
                } else if (v.getId() == R.id.btn_gg_signing) {
                    logInWithGoogle();
                }
            }
        }
    };

    public interface OnNeedRegisterListener {
        void onNeedRegister(User user);
    }

    /**
     * Keeps the two layouts opposite: true shows loading and hides the buttons, false does the
     * reverse.
     */
    private void showLoading(boolean b) {
        if (b) {
            mRlLoading.setVisibility(View.VISIBLE);
            mRlLogin.setVisibility(View.GONE);
        } else {
            mRlLoading.setVisibility(View.GONE);
            mRlLogin.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
