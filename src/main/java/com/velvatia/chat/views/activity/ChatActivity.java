/*
 * A one-to-one chat screen between the local user (yourId) and a friend (friendId), both read from
 * the launching intent in init(). Incoming messages arrive through a conversation listener from
 * ServerUtil, are appended to mMessageList and shown by ChatAdapter; outgoing text, stickers and
 * images go through addChatData or sendImage, which save a conversation entry and then call
 * writeChatLog. The friend sees typing state through the shared isTyping flag: the first edit
 * pushes true, and OnFinishTyping pushes false 3 seconds after the last edit, on send or on pause.
 * Once the QuickBlox login succeeds, the call menu items appear and start audio or video WebRTC
 * calls, and onDestroy detaches the Firebase listeners that init() registered.
 */
package com.velvatia.chat.views.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velvatia.chat.AppConfig;
import com.velvatia.chat.MyApplication;
import com.velvatia.chat.R;
import com.velvatia.chat.adapters.ChatAdapter;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.base.BaseQBActivity;
import com.velvatia.chat.listener.OnAcceptTooltip;
import com.velvatia.chat.listener.OnGetConversationListoner;
import com.velvatia.chat.listener.OnGetUserListener;
import com.velvatia.chat.listener.OnQuickBloxLoginListener;
import com.velvatia.chat.listener.OnTypingChangeListener;
import com.velvatia.chat.listener.OnUploadListener;
import com.velvatia.chat.models.ChatMessage;
import com.velvatia.chat.models.User;
import com.velvatia.chat.update_firebasestorage.FirebaseStorageUtils;
import com.velvatia.chat.utils.AlertDialogUtils;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.MyQB_AutoLoginActivity;
import com.velvatia.myemoji.listener.OnBackspacePress;
import com.velvatia.myemoji.listener.OnInput;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringUtils;
import com.quickblox.sample.groupchatwebrtc.activities.QB_CallActivity;
import com.quickblox.sample.groupchatwebrtc.utils.QB_CollectionsUtils;
import com.quickblox.sample.groupchatwebrtc.utils.QB_PushNotificationSender;
import com.quickblox.sample.groupchatwebrtc.utils.QB_WebRtcSessionManager;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import vc908.stickerfactory.StickersKeyboardController;
import vc908.stickerfactory.ui.OnEmojiBackspaceClickListener;
import vc908.stickerfactory.ui.OnStickerSelectedListener;
import vc908.stickerfactory.ui.fragment.StickersFragment;
import vc908.stickerfactory.ui.view.BadgedStickersButton;
import vc908.stickerfactory.ui.view.StickersKeyboardLayout;

/**
 * Implements OnBackspacePress and OnInput so an emoji keyboard can insert text into mTxtInput
 * through input() and delete through onBackspace().
 */
public class ChatActivity extends BaseQBActivity implements OnBackspacePress, OnInput {

    private static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * Tags the image-picker request; onActivityResult ignores results that carry any other code.
     */
    public static final int REQUEST_CODE = 1000;
    View viewVideoCall;

    private ImageView imgFriendAvatar;
    private TextView tvTitle;

    private ImageButton mBtnSend, mBtnEmoj, mBtnImage;
    private RecyclerView mRcvMessage;
    /**
     * The same list instance is handed to ChatAdapter, so each append here is followed by
     * notifyItemInserted on the last index to keep list and adapter in step.
     */
    private ArrayList<ChatMessage> mMessageList;
    private ChatAdapter mAdapter;
    private String friendId;

    private EditText mTxtInput;
    private TextView mTxtTyping;
    private User yourFriend;
    /**
     * Mirrors the last typing value pushed to the server; pushTyping compares against it, so
     * repeated calls with the same value send nothing.
     */
    private boolean isTyping = false;

    private StickersKeyboardController keyboardController;

    private View viewRootChat;
    private Menu menu;
    /**
     * Assigned at the end of onCreate; textWatcher dereferences it on every edit, so it must exist
     * before any text change reaches mTxtInput.
     */
    private OnFinishTyping mOnFinishTyping;
    private ChildEventListener mConversationListener;
    private ValueEventListener mTypingListener;

    /**
     * True while the emoji panel is shown instead of the soft keyboard; only toggleEmoji flips it.
     */
    private boolean ishow = false;
    /**
     * Each keystroke pushes the idle deadline back: onTextChanged pushes typing=true only on the
     * first edit and cancels any pending timeout, and afterTextChanged re-arms the 3-second timer.
     * For example, keys at 0 s and 2 s make typing=false go out at about 5 s.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.e(TAG, "beforeTextChanged: ");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.e(TAG, "onTextChanged: ");
            if (!isTyping) {
                pushTyping(true);
                mOnFinishTyping.stop();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            mOnFinishTyping.start();
        }
    };
    /**
     * Touching the input while the emoji panel is open switches back to the keyboard; returning
     * false lets the EditText still take focus and place the cursor.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (ishow)
                toggleEmoji();
            return false;
        }
    };

    /**
     * Routes the sticker panel's backspace to onBackspace, which deletes through a synthetic DEL
     * key event.
     */
    private OnEmojiBackspaceClickListener backspaceClickListener = new OnEmojiBackspaceClickListener() {
        @Override
        public void onEmojiBackspaceClicked() {
            onBackspace();
        }
    };
    /**
     * A sticker is sent at once as a message whose text is the sticker URL, while an emoji is only
     * inserted into the input and goes out with the typed text.
     */
    private OnStickerSelectedListener selectedListener = new OnStickerSelectedListener() {
        @Override
        public void onStickerSelected(String url) {
            addChatData(url, AppConfig.TYPE_STICKER);
        }

        @Override
        public void onEmojiSelected(String emojiText) {
            AppUtils.input(mTxtInput, emojiText);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.chat_actionbar_customview, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // The custom action bar view holds the avatar and title that showFriendName fills in once
        // the friend's record arrives.
        actionBar.setCustomView(v);
        imgFriendAvatar = (ImageView) v.findViewById(R.id.img_user);
        tvTitle = (TextView) v.findViewById(R.id.tvTitle);

        mRcvMessage = (RecyclerView) findViewById(R.id.rcv_mss);
        mBtnSend = (ImageButton) findViewById(R.id.btn_send);
        // The send, emoji and image buttons share one listener that dispatches on the view id.
        mBtnSend.setOnClickListener(listener);

        mBtnEmoj = (ImageButton) findViewById(R.id.btn_emoj);
        mBtnEmoj.setOnClickListener(listener);

        mBtnImage = (ImageButton) findViewById(R.id.btn_image);
        mBtnImage.setOnClickListener(listener);

        mTxtInput = (EditText) findViewById(R.id.txt_input);
        mTxtTyping = (TextView) findViewById(R.id.txt_typing);
        viewRootChat = findViewById(R.id.root_view_activity_chat);

        mTxtInput.setImeActionLabel(getString(R.string.ok), EditorInfo.IME_ACTION_DONE);
        mTxtInput.setOnEditorActionListener(actionListener);
        mTxtInput.setOnTouchListener(onTouchListener);
        mTxtInput.addTextChangedListener(textWatcher);

        // Must run before the adapter is built, because it sets yourId from the intent and
        // ChatAdapter receives that value.
        init();

        mMessageList = new ArrayList<>();
        mAdapter = new ChatAdapter(this, mMessageList, yourId);
        mRcvMessage.setHasFixedSize(true);
        mRcvMessage.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRcvMessage.setAdapter(mAdapter);

        // When the list's bottom edge moves up, as when the soft keyboard opens (bottom 1800 to
        // 1000, say), it scrolls to the last message after 100 ms, once the list has re-laid
        // itself out; the size check skips the scroll on an empty list.
        mRcvMessage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    mRcvMessage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mMessageList.size() > 0) {
                                mRcvMessage.smoothScrollToPosition(mMessageList.size() - 1);
                            }
                        }
                    }, 100);
                }
            }
        });


        // Only the first item gets a 50 px top gap; every other item keeps the default zero
        // offsets.
        mRcvMessage.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.top = 50;
                    outRect.bottom = 0;
                }
            }
        });

        final Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics(), new CrashlyticsNdk())
                .debuggable(true)
                .build();
        Fabric.with(fabric);


        // The call items start hidden in onCreateOptionsMenu and are revealed only on success; if
        // this callback runs before the menu has been stored, menu is null and the items stay as
        // they are.
        signUpOrLoginUserToQuickBloxAPI(new OnQuickBloxLoginListener() {
            @Override
            public void onSuccess() {
                if (menu != null) {
                    menu.findItem(R.id.action_video_call).setVisible(true);
                    menu.findItem(R.id.action_audio_call).setVisible(true);
                    // Items that use an action view handle clicks on that view rather than through
                    // onOptionsItemSelected, so each one gets its own listener choosing video or
                    // audio.
                    menu.findItem(R.id.action_video_call).getActionView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadUserAndCall(true);
                        }
                    });
                    menu.findItem(R.id.action_audio_call).getActionView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadUserAndCall(false);
                        }
                    });
                    showTooltip();
                }
            }

            @Override
            public void onError() {
                if (menu != null) {
                    menu.findItem(R.id.action_video_call).setVisible(false);
                    menu.findItem(R.id.action_audio_call).setVisible(false);
                }

            }
        });


        mOnFinishTyping = new OnFinishTyping();

    }

    /**
     * Shows the video-call hint until the user accepts it; the "guilde_video" flag is saved only
     * in onAccept, so the hint reappears on each successful login before that. It reads menu
     * directly, so callers must make sure menu is set.
     */
    public void showTooltip() {
        if (!AppUtils.getBool(getApplicationContext(), "guilde_video")) {
            View viewVideoCall = menu.findItem(R.id.action_video_call).getActionView();
            if (viewVideoCall != null) {
                AppUtils.showTooltipBottom(getApplicationContext(),
                        viewVideoCall, getString(R.string.tooltip_video_call),
                        new OnAcceptTooltip() {
                            @Override
                            public void onAccept() {
                                AppUtils.saveBool(getApplicationContext(), "guilde_video", true);
                            }
                        });
            }
        }
    }

    /**
     * Sends to the server only when the value changes, so the many calls from the watcher, timer,
     * send and pause paths cost at most one write per transition.
     */
    private void pushTyping(boolean mIsTyping) {
        Log.e(TAG, "pushTyping: " + mIsTyping);
        if (isTyping != mIsTyping) {
            isTyping = mIsTyping;
            ServerUtil.pushTyping(isTyping, yourId, friendId);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the user online each time the screen returns to the foreground, skipped when the
        // intent carried no "my_id".
        if (!TextUtils.isEmpty(yourId)) {
            ServerUtil.updateUserStatus(yourId, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chatactivity, menu);
        this.menu = menu;
        menu.findItem(R.id.action_video_call).setVisible(false);
        menu.findItem(R.id.action_audio_call).setVisible(false);
        return true;
    }

    /**
     * Looks up the friend's QuickBlox users by tag, builds a WebRTC session with their ids, stores
     * it as the current session, sends a push naming the caller and opens the call screen. An
     * empty result only hides the progress dialog, and an error shows a snackbar whose action
     * retries with the same call type.
     */
    private void loadUserAndCall(boolean isVideoCall) {
        showProgressDialog(R.string.qb_dlg_loading_opponents);
        String friendTag = MyQB_AutoLoginActivity.getUserTags(friendId);
        requestExecutor.loadUsersByTag(friendTag, new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> result, Bundle params) {
                hideProgressDialog();
                if (result != null && result.size() > 0) {
                    Log.d(TAG, "startCall()");

                    ArrayList<Integer> opponentsList = QB_CollectionsUtils.getIdsSelectedOpponents(result);
                    QBRTCTypes.QBConferenceType conferenceType = null;
                    // Only the conference type differs between a video and an audio call; the rest
                    // of the setup is shared.
                    if (isVideoCall) {
                        conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
                    } else {
                        conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
                    }

                    // Init session
                    QBRTCClient qbrtcClient = QBRTCClient.getInstance(getApplicationContext());
                    QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);
                    QB_WebRtcSessionManager.getInstance(getApplicationContext()).setCurrentSession(newQbRtcSession);

                    // Notify the opponents and start call activity
                    QB_PushNotificationSender.sendPushMessage(opponentsList, MyApplication.getInstance().getUser_2().getName());
                    QB_CallActivity.start(ChatActivity.this, false);

                    Log.d(TAG, "conferenceType = " + conferenceType);
                }
            }

            @Override
            public void onError(QBResponseException responseException) {
                hideProgressDialog();
                showErrorSnackbar(R.string.qb_loading_users_error, responseException, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadUserAndCall(isVideoCall);
                    }
                });
            }
        });

    }

    /**
     * Snackbars from the base class, such as the retry in loadUserAndCall, attach to the chat root
     * view.
     */
    @Override
    protected View getSnackbarAnchorView() {
        return viewRootChat;
    }

    void init() {
        Log.e(TAG, "init: ");
        // Restores the user from AppUtils storage into MyApplication when the application instance
        // holds none, and stores it only if one was found.
        User you = MyApplication.getInstance().getUser_2();
        if (you == null) {
            you = AppUtils.getUser(this);
            if (you != null) {
                MyApplication.getInstance().setUser(you);
            }
        }

        Intent intent = getIntent();
        yourId = intent.getStringExtra("my_id");
        friendId = intent.getStringExtra("friend_id");

        // The returned listener is kept so onDestroy can detach it.
        mConversationListener = ServerUtil.getConversation(yourId, friendId, new OnGetConversationListoner() {
            @Override
            public void onSuccess(ChatMessage chatMessage) {
                // Image messages (TYPE_IMAGE or flagged hasImage) are listed only when the
                // "useImageMessage" setting is on. All other messages are always listed.
                if (chatMessage.getMssType() == AppConfig.TYPE_IMAGE || chatMessage.isHasImage()) {// message contains an image
                    if (AppUtils.getBool(ChatActivity.this, "useImageMessage")) {
                        mMessageList.add(chatMessage);
                        mAdapter.notifyItemInserted(mMessageList.size() - 1);
                    }
                } else {
                    mMessageList.add(chatMessage);
                    mAdapter.notifyItemInserted(mMessageList.size() - 1);
                }
                mRcvMessage.scrollToPosition(mMessageList.size() - 1);
            }
        });

        // The ids are passed in the reverse order of pushTyping's, and the callback only shows or
        // hides the "typing" label.
        mTypingListener = ServerUtil.onTypingChange(friendId, yourId, new OnTypingChangeListener() {
            @Override
            public void onSuccess(boolean isTyping) {
                if (isTyping) {
                    mTxtTyping.setVisibility(View.VISIBLE);
                } else {
                    mTxtTyping.setVisibility(View.GONE);
                }
            }
        });

        showFriendName(friendId);

        StickersKeyboardLayout stickersKeyboardLayout = (StickersKeyboardLayout) findViewById(R.id.sticker_layout);
        // After a recreation the fragment manager returns the restored fragment, so a new one is
        // added only when none exists; the listeners are set again each time because they belong
        // to this activity instance.
        StickersFragment stickersFragment = (StickersFragment) getSupportFragmentManager().findFragmentById(R.id.stick_frame);

        if (stickersFragment == null) {
            stickersFragment = new StickersFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.stick_frame, stickersFragment).commit();
        }
        stickersFragment.setOnStickerSelectedListener(selectedListener);
        stickersFragment.setOnEmojiBackspaceClickListener(backspaceClickListener);

        BadgedStickersButton stickersButton = (BadgedStickersButton) findViewById(R.id.btn_stickers);
        View stickersFrame = findViewById(R.id.stick_frame);

        // The controller swaps between the sticker panel and the soft keyboard around mTxtInput;
        // onBackPressed asks it to close the panel first.
        keyboardController = new StickersKeyboardController.Builder(this)
                .setStickersKeyboardLayout(stickersKeyboardLayout)
                .setStickersFragment(stickersFragment)
                .setStickersFrame(stickersFrame)
                .setContentContainer(viewRootChat)
                .setStickersButton(stickersButton)
                .setChatEdit(mTxtInput).build();

    }

    /**
     * Acts only when the callback's mode equals 1004, the value also passed as the request's last
     * argument, and stores the user in yourFriend, which writeChatLog needs. The title reads "N
     * (Online)" for an online user named N, and when the name is empty neither title, avatar nor
     * avatar click is set; a NullPointerException inside is logged and dropped.
     */
    private void showFriendName(String ID) {

        ServerUtil.getUser(this, ID, false, new OnGetUserListener() {
            @Override
            public void onSuccess(User user, int mode) {
                if (mode == 1004) {
                    yourFriend = user;
                    try {
                        if (!TextUtils.isEmpty(user.getName())) {
                            String userNameAndStatus = user.getName();
                            if (user.isOnline()) {
                                userNameAndStatus += " (Online)";
                            }
                            tvTitle.setText(userNameAndStatus);

                            ServerUtil.displayUserImageAvatar(yourFriend, getApplicationContext(), imgFriendAvatar);

                            imgFriendAvatar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent in = new Intent(getApplicationContext(), ShowImageSetAvatar.class);
                                    in.putExtra("user", yourFriend);
                                    startActivity(in);
                                }
                            });
                        }
                    } catch (NullPointerException ex) {
                        Log.e(TAG, "error: " + ex.getMessage());
                    }
                }
            }
        }, 1004);
    }

    /**
     * mode is the message type: TYPE_TEXT for typed text, TYPE_STICKER for a sticker URL. Empty
     * input sends nothing, and callers trim first, so whitespace-only text is dropped too.
     */
    private void addChatData(String mss, int mode) {
        if (!TextUtils.isEmpty(mss)) {
            ChatMessage message = new ChatMessage();
            message.setMssType(mode);
            message.setMss(mss);
            // The time is stored as a string of epoch milliseconds.
            message.setTime("" + System.currentTimeMillis());
            message.setUserID(yourId);

            ServerUtil.saveConversation(yourId, friendId, message);

            // writeChatLog runs after the input is cleared because clearing fires textWatcher,
            // which can push typing=true and arm the timer; writeChatLog's pushTyping(false) and
            // stop() then undo both.
            if (!TextUtils.isEmpty(mTxtInput.getText().toString())) {
                mTxtInput.setText("");
            }

            writeChatLog(message);
        }
    }


    /**
     * Writes the message into both users' logs, once under yourId with the friend and once under
     * friendId with you, with a different final flag. Both writes are skipped until showFriendName
     * has set yourFriend, but the typing reset always runs.
     */
    private void writeChatLog(ChatMessage message) {
        User you = AppUtils.getUser(this);
        if (yourFriend != null) {
            ServerUtil.saveMessage(yourId, yourFriend, message, true);
            ServerUtil.saveMessage(friendId, you, message, false);
        }
        pushTyping(false);
        mOnFinishTyping.stop();
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_emoj:
                    toggleEmoji();
                    break;
                case R.id.txt_input:
                    if (ishow) {
                        toggleEmoji();
                    }
                    break;
                case R.id.btn_send:
                    // Sending only checks connectivity; offline, a one-button dialog with an empty
                    // callback appears and the typed text stays in the field.
                    if (AppUtils.checkInternetConnect(ChatActivity.this)) {
                        // Trimming makes whitespace-only text empty, so addChatData sends nothing.
                        addChatData(mTxtInput.getText().toString().trim(), AppConfig.TYPE_TEXT);
                    } else {
                        String title = "";
                        String mss = getString(R.string.mss_request_internet);
                        String btnLeft = "Ok";
                        String btnRight = "";
                        AlertDialogUtils.showAlertDialog(ChatActivity.this, title, mss,
                                btnLeft, btnRight,
                                false,
                                new Idelegate() {
                                    @Override
                                    public void callBack(Object value, int where) {

                                    }
                                });
                    }
                    break;
                case R.id.btn_image:
                    getImageToSend();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void input(String text) {
        Log.e(TAG, "input: " + text);
        AppUtils.input(mTxtInput, text);
    }

    @Override
    public void onBackspace() {
        // A DEL key-down dispatched to the EditText removes one character before the cursor, as a
        // soft-keyboard backspace does; no key-up is sent.
        KeyEvent event = new KeyEvent(
                0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE
        );
        mTxtInput.dispatchKeyEvent(event);
    }

    /**
     * The IME Done action sends the trimmed text as the send button does, but without the
     * connectivity check, and reports the event as handled only for that action.
     */
    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addChatData(v.getText().toString().trim(), AppConfig.TYPE_TEXT);
                handled = true;
            }
            return handled;
        }
    };

    @Override
    public void onBackPressed() {
        // Back first closes the sticker keyboard; the activity finishes only when the controller
        // reports that nothing was hidden.
        if (!keyboardController.hideStickersKeyboard()) {
            super.onBackPressed();
        }
    }

    /**
     * With the panel hidden it hides the soft keyboard and shows a keyboard icon for the way back;
     * with the panel shown it reopens the keyboard and restores the face icon. The flag is flipped
     * after either branch.
     */
    private void toggleEmoji() {
        if (!ishow) {
            AppUtils.hideKeyboard(this);
            mBtnEmoj.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard));
        } else {
            showKeyboard();
            mBtnEmoj.setImageDrawable(getResources().getDrawable(R.drawable.ic_face));
        }
        ishow = !ishow;
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request without a forced flag, so the input method may decline to
        // show itself.
        imm.showSoftInput(mTxtInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling the timer first keeps a pending timeout from firing after the screen has
        // gone; the pushTyping(false) call then ends the typing state right away.
        mOnFinishTyping.stop();
        pushTyping(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listeners registered in init() would otherwise outlive the screen, one more set for
        // each time a chat is opened.
        FirebaseDatabase.getInstance().getReference("conversation").child(AppUtils.getConversation(yourId, friendId))
                .removeEventListener(mConversationListener);
        FirebaseDatabase.getInstance().getReference("conversation").child(AppUtils.getConversation(friendId, yourId) + "/" + friendId)
                .removeEventListener(mTypingListener);
    }


    /**
     * Posts to a handler on the main looper, so the timed pushTyping runs on the UI thread like
     * the other callers and shares isTyping with them safely. start() removes any pending post
     * before adding a new one, so at most one timeout is queued.
     */
    private class OnFinishTyping implements Runnable {
        private Handler mHandler = new Handler(getMainLooper());

        public void start() {
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, 3000);
        }

        @Override
        public void run() {
            pushTyping(false);
        }

        void stop() {
            mHandler.removeCallbacks(this);
        }
    }


    /**
     * Opens a chooser for any image type; the picked image returns through onActivityResult under
     * REQUEST_CODE.
     */
    private void getImageToSend() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a matching code and a non-null data URI sends anything; a
        // cancelled picker does nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                if (data != null) {
                    final Uri uri = data.getData();
                    if (uri != null) {
                        sendImage(uri);
                    }
                }
            }
        }
    }

    /**
     * Sends in two steps: a text placeholder flagged hasImage and ready=true is saved first and
     * returns its entry id, then the image is scaled and uploaded. On success that entry's mss
     * becomes the download URI and ready is set to false; on failure a toast appears and the
     * placeholder stays as it is.
     */
    private void sendImage(final Uri uri) {
        ChatMessage message = new ChatMessage();
        message.setMssType(AppConfig.TYPE_TEXT);
        message.setMss(getString(R.string.a_photo));
        message.setHasImage(true);
        message.setTime("" + System.currentTimeMillis());
        message.setUserID(yourId);
        message.setReady(true);

        // Because of the hasImage flag, the incoming listener treats this message as an image and
        // lists it only when "useImageMessage" is on.
        final String id = ServerUtil.saveConversation(yourId, friendId, message);

        if (!TextUtils.isEmpty(mTxtInput.getText().toString())) {
            mTxtInput.setText("");
        }

        writeChatLog(message);

        // The upload is named "messages/yourId_friendId_millis.jpg", so two sends a millisecond
        // apart still get different files; without an id only a log line is written.
        if (!StringUtils.isEmpty(id)) {
            FirebaseStorageUtils.uploadFileFromUriLocalAndScale(this, uri,
                    "messages/" + yourId + "_" + friendId +
                            "_" + System.currentTimeMillis() + ".jpg", new OnUploadListener() {
                        @Override
                        public void onProgress(float per) {

                        }

                        @Override
                        public void onSuccess(Uri uri, int mode) {
                            DatabaseReference reference = FirebaseDatabase.getInstance().getReference("conversation");
                            reference.child(AppUtils.getConversation(yourId, friendId) + "/" + id + "/mss").setValue(uri.toString());
                            reference.child(AppUtils.getConversation(yourId, friendId) + "/" + id + "/ready").setValue(false);
                        }

                        @Override
                        public void onFailure(String mss) {
                            Log.e(TAG, "onFailure: " + mss);
                            Toast.makeText(ChatActivity.this, "Can not send this message", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            Log.e(TAG, "sendImage: null");
        }
    }
}
