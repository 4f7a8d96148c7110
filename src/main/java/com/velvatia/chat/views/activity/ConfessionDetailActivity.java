/*
 * Shows one confession, chosen by the "confessionId" intent extra, with its live comment thread
 * and like count. It lets the current user comment with text, the emoji panel or an uploaded
 * image, like the confession, chat with the author, or edit their own confession. onCreate sets up
 * the views and resolves the user, then fetches the confession once and subscribes to comment and
 * like change streams through ServerUtil. Those stream callbacks are the only place mListComments
 * and the like state change; local actions only send requests and wait for the stream to report
 * back. Edits return through onActivityResult, which reloads the confession, and image picks
 * return there too and are uploaded as type-2 comments.
 */
package com.velvatia.chat.views.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatia.chat.AppConfig;
import com.velvatia.chat.MyApplication;
import com.velvatia.chat.R;
import com.velvatia.chat.adapters.CommentAdapter;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.ads.MyAdmobController;
import com.velvatia.chat.base.BaseActivity;
import com.velvatia.chat.duy_update.OnEditOrAskRemoveComment;
import com.velvatia.chat.duy_update.UsersLikeDialogActivity;
import com.velvatia.chat.listener.OnCommentChangeListener;
import com.velvatia.chat.listener.OnGetConfessionListener;
import com.velvatia.chat.listener.OnGetUserListener;
import com.velvatia.chat.listener.OnLikeChangeListener;
import com.velvatia.chat.listener.OnUploadListener;
import com.velvatia.chat.models.Comment;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.models.User;
import com.velvatia.chat.update_firebasestorage.FirebaseStorageUtils;
import com.velvatia.chat.utils.AlertDialogUtils;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.dialogs.ImageDialogFragment;
import com.velvatia.chat.views.dialogs.ProgressDialog;
import com.velvatia.myemoji.KeyBoardViewOnFragment;
import com.velvatia.myemoji.listener.OnBackspacePress;
import com.velvatia.myemoji.listener.OnInput;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnBackspacePress and OnInput so the custom emoji keyboard can send backspace and
 * inserted text into the comment field.
 */
public class ConfessionDetailActivity extends BaseActivity implements OnBackspacePress, OnInput {

    private static final String TAG = ConfessionDetailActivity.class.getSimpleName();
    private RecyclerView mRcvCmt;
    private CircleImageView mImgAvata;
    private ImageView mBtnLike;
    private TextView mTxtName;
    private TextView mTxtTime;
    private TextView mTxtConfess;
    private TextView mTxtLikeCount;
    private TextView mTxtCmtCount;
    private EditText mTxtInputComment;
    private ImageButton mBtnSend;
    private ImageButton mBtnEmoj;
    private ImageButton mBtnImg;
    /**
     * Emoji panel shown in place of the system keyboard while ishow is true.
     */
    private KeyBoardViewOnFragment mKeyBoardView;
    private CommentAdapter mAdapter;
    /**
     * Backing list shared with mAdapter. It is changed only by the comment-stream callbacks, and
     * each change is followed by an adapter notification so rows and data stay in step.
     */
    private ArrayList<Comment> mListComments;
    /**
     * May be null or empty. In that case the confession fetch is skipped, but the comment and like
     * subscriptions are still made with this value.
     */
    private String confessId;
    private ProgressBar mPrLoadingCmt;
    private ImageView mBtnAddChat;
    private ProgressBar mPrLoadingConfesstion;
    private LinearLayout mLlImage;
    private LinearLayout mLlImageLineOne;
    private LinearLayout mLlImageLineTwo;
    private ProgressDialog mDialog;
    /**
     * Separates image-picker results from editor results in onActivityResult.
     */
    private static final int REQUEST_CODE_IMAGE = 1000;

    /**
     * True while the emoji panel is visible. toggleEmoji flips it, and addComment forces it back
     * to false.
     */
    private boolean ishow = false;
    /**
     * Mirrors whether the current user's id is in the latest like list. like() sends its negation,
     * so each tap toggles the state.
     */
    private boolean like = false;
    /**
     * Latest loaded confession, handed to the editor. After an edit only its text is refreshed if
     * it already exists.
     */
    private Confession tempConfessionForEdit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isHienThiQcBanner = true;

        setContentView(R.layout.activity_confession_detail);

        mRcvCmt = (RecyclerView) findViewById(R.id.rcv_cmt);
        mImgAvata = (CircleImageView) findViewById(R.id.img_avata);
        mBtnLike = (ImageView) findViewById(R.id.btn_like);
        mTxtName = (TextView) findViewById(R.id.txt_name);
        mTxtTime = (TextView) findViewById(R.id.txt_time);
        mTxtConfess = (TextView) findViewById(R.id.txt_confess);
        mTxtLikeCount = (TextView) findViewById(R.id.txt_like_count);
        mTxtCmtCount = (TextView) findViewById(R.id.txt_cmt_count);
        mTxtInputComment = (EditText) findViewById(R.id.txt_input);
        mBtnSend = (ImageButton) findViewById(R.id.btn_send);
        mBtnEmoj = (ImageButton) findViewById(R.id.btn_emoj);
        mBtnImg = (ImageButton) findViewById(R.id.btn_img);
        mKeyBoardView = (KeyBoardViewOnFragment) findViewById(R.id.keyboardview);
        // The panel's pager needs the fragment manager before the panel can be shown.
        mKeyBoardView.setUpViewPager(getSupportFragmentManager());
        mPrLoadingCmt = (ProgressBar) findViewById(R.id.progress_load_cmt);
        mBtnAddChat = (ImageView) findViewById(R.id.btn_add_chat);
        mPrLoadingConfesstion = (ProgressBar) findViewById(R.id.progress_load_confession);
        mLlImage = (LinearLayout) findViewById(R.id.ll_image);
        mLlImageLineOne = (LinearLayout) findViewById(R.id.ll_image_line_1);
        mLlImageLineTwo = (LinearLayout) findViewById(R.id.ll_image_line_2);

        mBtnLike.setOnClickListener(listener);
        mBtnSend.setOnClickListener(listener);
        mBtnEmoj.setOnClickListener(listener);
        mBtnImg.setOnClickListener(listener);

        mDialog = new ProgressDialog(this);
        // The Done action set here is the one actionListener checks, so the keyboard's Ok key
        // submits the comment.
        mTxtInputComment.setImeActionLabel("Ok", EditorInfo.IME_ACTION_DONE);
        mKeyBoardView.setOnBackspacePress(this);
        mTxtInputComment.setOnEditorActionListener(actionListener);
        mTxtInputComment.setOnTouchListener(onTouchListener);

        mTxtInputComment.setHint(R.string.add_comment);

        confessId = getIntent().getStringExtra("confessionId");
        mRcvCmt.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mListComments = new ArrayList<>();
        // Edit and remove only send server requests. The on-screen list changes when
        // onCommentChanged or onCommentRemoved later reports the change.
        mAdapter = new CommentAdapter(this, mListComments, new OnEditOrAskRemoveComment() {
            @Override
            public void onOpenEditComment(final Comment comment) {
                AlertDialogUtils.showAlertDialogWithEdittext(ConfessionDetailActivity.this,
                        "", getString(R.string.comment_edit_title),
                        comment.getComment(), getString(R.string.comment_edit_done),
                        getString(R.string.comment_edit_cancel), true, new Idelegate() {
                            @Override
                            public void callBack(Object value, int where) {
                                // The dialog value is trimmed. Blank input shows a toast and
                                // leaves the comment text unchanged.
                                String kq = String.valueOf(value).trim();
                                if (!kq.equals("")) {
                                    comment.setComment(kq);
                                    ServerUtil.editContentComment(confessId, comment);
                                } else {
                                    Toast.makeText(getApplicationContext(), "empty input", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }

            @Override
            public void onAskRemoveComment(final Comment comment) {
                AlertDialogUtils.showAlertDialog(ConfessionDetailActivity.this,
                        "", getString(R.string.comment_ask_remove),
                        getString(R.string.alert_yes), getString(R.string.alert_no),
                        true, new Idelegate() {
                            @Override
                            public void callBack(Object value, int where) {
                                // Only the value "ok" confirms removal; any other result does
                                // nothing.
                                if (String.valueOf(value).equals("ok")) {
                                    ServerUtil.removeComment(confessId, comment);
                                }
                            }
                        });
            }
        });

        mRcvCmt.setAdapter(mAdapter);
        // Falls back to the stored user. If both sources give null, a toast is shown and the
        // screen closes.
        mUser = MyApplication.getInstance().getUser_2();
        if (mUser == null) {
            mUser = AppUtils.getUser(this);
        }
        if (mUser == null) {
            Toast.makeText(this, "null user", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        // The confession header is loaded only when an id was passed.
        if (!TextUtils.isEmpty(confessId)) {
            ServerUtil.getConfesssionById(confessId, new OnGetConfessionListener() {
                @Override
                public void onGetConfessionSucces(final Confession confession) {
                    // Kept so onEditConfession can pass the loaded confession to the editor.
                    tempConfessionForEdit = confession;
                    updateConfess(confession);

                    // Starts a chat only when the author is known and is not the current user, so
                    // tapping your own avatar or name does nothing.
                    View.OnClickListener onAddChatListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (confession != null &&
                                    confession.getUserId() != null &&
                                    !mUser.getUserId().equals(confession.getUserId())) {
                                startChat(mUser.getUserId(), confession.getUserId());
                            }
                        }
                    };

                    // The author gets an edit button and everyone else a chat button. The same
                    // view and click slot are reused for both.
                    if (mUser.getUserId().equals(confession.getUserId())) {
                        mBtnAddChat.setImageResource(R.drawable.duy_icon_edit);
                        mBtnAddChat.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onEditConfession();
                            }
                        }); // start edit activity
                    } else {
                        mBtnAddChat.setImageResource(R.drawable.duy_icon_chat);
                        mBtnAddChat.setOnClickListener(onAddChatListener); // start chat activity
                    }

                    // Avatar and name share the chat listener, which ignores the author's own
                    // taps.
                    mImgAvata.setOnClickListener(onAddChatListener);
                    mTxtName.setOnClickListener(onAddChatListener);
                }

                @Override
                public void onGetAllConfessionSuccess(List<Confession> mList) {

                }
            });
        }


        // Comments arrive one event at a time. The loading spinner stays until the first add,
        // remove or change event hides it.
        ServerUtil.getCommentChange(confessId, new OnCommentChangeListener() {
            @Override
            public void onCommentAdded(Comment comment) {
                // If image then need permission
                if (comment.getCmtType() == 2) {
                    // The flag is read from stored settings on every event. Image comments skipped
                    // here are never added later, even if the flag changes.
                    boolean useImageComment = AppUtils.getBool(ConfessionDetailActivity.this, "useImageComment");
                    // No permission to use image comment
                    if (!useImageComment) {
                        return;
                    }
                }
                mPrLoadingCmt.setVisibility(View.GONE);
                // Appended at the end, so the list keeps arrival order.
                mListComments.add(comment);
                if (mListComments.size() > 0) {
                    // Notifies only the new last row instead of redrawing the whole list.
                    mAdapter.notifyItemInserted(mListComments.size() - 1);
                }
                // The count is the number of displayed comments, so hidden image comments are not
                // counted.
                mTxtCmtCount.setText(String.valueOf(mListComments.size()));
            }

            @Override
            public void onCommentRemoved(Comment comment) {
                mPrLoadingCmt.setVisibility(View.GONE);
                // -1 marks "not found". In that case the list stays as it is but is still
                // refreshed.
                int indexForDelete = -1;
                for (int i = 0; i < mListComments.size(); i++) {
                    // Entries without an id never match. Only the first match is removed.
                    if (mListComments.get(i).getCommentId() != null &&
                            mListComments.get(i).getCommentId().equals(comment.getCommentId())) {
                        indexForDelete = i;
                        break;
                    }
                }
                if (indexForDelete >= 0) {
                    mListComments.remove(indexForDelete);
                }
                mAdapter.notifyDataSetChanged();
                mTxtCmtCount.setText(String.valueOf(mListComments.size()));

            }

            @Override
            public void onCommentChanged(Comment comment) {
                mPrLoadingCmt.setVisibility(View.GONE);
                // Every entry with a matching id gets the new text. Other fields of the local copy
                // are left untouched.
                for (Comment cmt : mListComments) {
                    if (cmt.getCommentId() != null && cmt.getCommentId().equals(comment.getCommentId())) {
                        cmt.setComment(comment.getComment());
                    }
                }
                mAdapter.notifyDataSetChanged();
                mTxtCmtCount.setText(String.valueOf(mListComments.size()));
            }
        });

        ServerUtil.getLikeChange(confessId, new OnLikeChangeListener() {
            @Override
            public void onLikeChange(final List<String> mListLike) {
                // The count is the list size, for example three ids show "3".
                mTxtLikeCount.setText(String.valueOf(mListLike.size()));
                // The like flag and icon are set from membership of the current user's id, so they
                // follow the server rather than local taps.
                if (mListLike.contains(mUser.getUserId())) {
                    like = true;
                    mBtnLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_liked));
                } else {
                    mBtnLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_like));
                    like = false;
                }

                if (mListLike != null) {
                    // The listener is replaced on every change, so it always captures the latest
                    // list.
                    mTxtLikeCount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent in = new Intent(ConfessionDetailActivity.this, UsersLikeDialogActivity.class);
                            // The ids are copied into an ArrayList because putStringArrayListExtra
                            // requires that type.
                            ArrayList<String> arrUsersLike = new ArrayList<>();
                            for (String userId : mListLike) {
                                arrUsersLike.add(userId);
                            }
                            in.putStringArrayListExtra("list_user_id", arrUsersLike);
                            startActivity(in);
                        }
                    });
                }
            }

        }, true);
    }

    /**
     * Opens ChatActivity with the two ids as the "my_id" and "friend_id" extras.
     */
    private void startChat(String you, String friend) {
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.putExtra("my_id", you);
        intent.putExtra("friend_id", friend);
        startActivity(intent);
    }

    /**
     * Time, text and images are set at once. Name, avatar and action-bar title are filled in
     * asynchronously when the author's User arrives.
     */
    private void updateConfess(final Confession confession) {
        mPrLoadingConfesstion.setVisibility(View.GONE);

            ServerUtil.getUser(this, confession.getUserId(), false, new OnGetUserListener() {
                @Override
                public void onSuccess(User user, int requestCode) {
                    mTxtName.setText(user.getName());
                    ServerUtil.displayUserImageAvatar(user, getApplicationContext(), mImgAvata);
                    // If there is no action bar, the NullPointerException is caught and logged and
                    // the title is left as it is.
                    try {
                        getSupportActionBar().setTitle(user.getName() + AppUtils.summaryText(confession.getConfesstionText()));
                    } catch (NullPointerException e) {
                        Log.e(TAG, "error setTitleBar: " + e.getMessage());
                    }
                }
            }, 3333);


        mTxtTime.setText(AppUtils.getTime(confession.getTime()));
        mTxtConfess.setText(confession.getConfesstionText());

        List<String> paths = confession.getPaths();
        // The non-short-circuit & evaluates both sides. Images show only when the paths contain an
        // image and the "useImageConfession" setting is on.
        boolean hasImage = AppUtils.hasImage(paths) & AppUtils.getBool(this, "useImageConfession");
        if (!hasImage) {
            mLlImage.setVisibility(View.GONE);
        } else {
            mLlImage.setVisibility(View.VISIBLE);
            // Both rows are cleared first so a reload after an edit does not duplicate images.
            mLlImageLineOne.removeAllViews();
            mLlImageLineTwo.removeAllViews();
            getAndSetImageConfession(confession.getPaths());
        }
    }

    /**
     * Asks a chooser for any image. The pick returns to onActivityResult under REQUEST_CODE_IMAGE.
     */
    private void chooseImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_IMAGE);
    }

    /**
     * When offline, shows an alert with no follow-up action and stops. Otherwise a full-screen ad
     * is shown and the editor opens in its callback.
     */
    private void onEditConfession() {
        if (!AppUtils.checkInternetConnect(this)) {
            AlertDialogUtils.showAlertDialog(this, "", getString(R.string.mss_request_internet), "Ok", "", false, new Idelegate() {
                @Override
                public void callBack(Object value, int where) {

                }
            });
            return;
        }
        // show a full-screen ad before opening the editor
        MyAdmobController.showAdsFullBeforeDoAction(new Idelegate() {
            @Override
            public void callBack(Object value, int where) {
                Intent in = new Intent(getApplicationContext(), InputConfessionActivity.class);
                // If the confession has not loaded yet, the editor is opened without the
                // "confess_input" extra.
                if (tempConfessionForEdit != null) {
                    in.putExtra("confess_input", tempConfessionForEdit);
                }
                // The request code is matched in onActivityResult to reload the confession.
                startActivityForResult(in, AppConfig.REQUEST_CODE_INPUT_CONFESS_ACTIVITY);
            }
        });
    }

    /**
     * For example, when like is false this sends true. The icon and count change only when the
     * like stream reports back.
     */
    private void like() {
        ServerUtil.updateLikeChange(mUser.getUserId(), confessId, !like);
    }

    /**
     * Touching the input while the emoji panel is open switches back to the system keyboard.
     * Returning false lets the EditText still handle the touch for focus and cursor placement.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (ishow) {
                toggleEmoji();
            }
            return false;
        }
    };

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_emoj:
                    toggleEmoji();
                    break;
                case R.id.txt_input:
                    if (ishow) {
                        toggleEmoji();
                    }
                    break;
                case R.id.btn_img:
                    chooseImage();
                    break;
                case R.id.btn_send:
                    // Text is trimmed before addComment checks it for emptiness.
                    addComment(mTxtInputComment.getText().toString().trim());
                    break;
                case R.id.btn_like:
                    like();
                    break;
            }
        }
    };

    /**
     * Hides the system keyboard before showing the panel, and the reverse on the way back. The
     * button icon shows what a tap will switch to.
     */
    private void toggleEmoji() {
        if (!ishow) {
            AppUtils.hideKeyboard(this);
            mKeyBoardView.show();
            mBtnEmoj.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard));
        } else {
            mKeyBoardView.hide();
            showKeyboard();
            mBtnEmoj.setImageDrawable(getResources().getDrawable(R.drawable.ic_face));
        }
        ishow = !ishow;
    }

    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT requests the keyboard as a non-forced show for the comment field.
        inputMethodManager.showSoftInput(mTxtInputComment, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The panel, the icon, ishow and the input field are reset before validation, so even empty
     * input clears the UI. A comment is not added locally; it appears when onCommentAdded reports
     * it.
     */
    private void addComment(String comment) {
        AppUtils.hideKeyboard(this);
        // The panel is hidden directly rather than through toggleEmoji, so ishow is reset by hand
        // just below to keep the toggle in step.
        mKeyBoardView.setVisibility(View.GONE);
        mBtnEmoj.setImageDrawable(getResources().getDrawable(R.drawable.ic_face));
        ishow = false;
        mTxtInputComment.setText("");
        if (TextUtils.isEmpty(comment)) {
            Toast.makeText(this, R.string.empty_comment, Toast.LENGTH_SHORT).show();
        } else {
            // The third argument is the current epoch milliseconds as a string.
            Comment yourComment = new Comment(mUser.getUserId(), comment, "" + System.currentTimeMillis());
            ServerUtil.addComment(confessId, yourComment);
        }
    }

    @Override
    public void onBackspace() {
        // A synthesized DEL key-down is dispatched so the EditText deletes exactly as a
        // soft-keyboard backspace would, at the cursor or over the selection.
        KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        mTxtInputComment.dispatchKeyEvent(event);
    }

    @Override
    public void input(String text) {
        Log.e(TAG, "input: " + text);
        // Forwards text from the emoji panel to AppUtils.input together with the comment field.
        AppUtils.input(mTxtInputComment, text);
    }


    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {

            // Done submits the trimmed text. Other actions return false so the default handling
            // still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addComment(v.getText().toString().trim());
                return true;
            }
            return false;
        }
    };

    @Override
    public void onBackPressed() {
        // The first back press closes the emoji panel; only a press with the panel closed leaves
        // the screen.
        if (ishow) {
            toggleEmoji();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_IMAGE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        sendImageCmt(uri);
                    }
                }
            }
        } else if (requestCode == AppConfig.REQUEST_CODE_INPUT_CONFESS_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // Waits 500 ms, then fetches the confession again by id and redraws it with
                // updateConfess.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // reload the edited confession from database
                        ServerUtil.getConfesssionById(confessId, new OnGetConfessionListener() {
                            @Override
                            public void onGetConfessionSucces(Confession confession) {
                                // An existing object only gets the new text copied in, while the
                                // display uses the whole freshly fetched confession.
                                if (tempConfessionForEdit == null) {
                                    tempConfessionForEdit = confession;
                                } else {
                                    tempConfessionForEdit.setConfesstionText(confession.getConfesstionText());
                                }
                                updateConfess(confession);
                            }

                            @Override
                            public void onGetAllConfessionSuccess(List<Confession> mList) {

                            }
                        });
                    }
                }, 500);

            }
        }
    }

    /**
     * The progress dialog stays up until the upload ends either way. The file goes to
     * "comments/<userId>_<millis>.png", and on failure a toast is shown and nothing is posted.
     */
    private void sendImageCmt(Uri uri) {
        mDialog.show();
        FirebaseStorageUtils.uploadFileFromUriLocalAndScale(this, uri,
                "comments/" + mUser.getUserId() + "_" + System.currentTimeMillis() + ".png", new OnUploadListener() {
                    @Override
                    public void onFailure(String mss) {
                        Toast.makeText(ConfessionDetailActivity.this, "Can not send this comment", Toast.LENGTH_SHORT).show();
                        mDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(Uri u, int finalI) {
                        AppUtils.hideKeyboard(ConfessionDetailActivity.this);
                        mKeyBoardView.setVisibility(View.GONE);
                        // The comment body is the uploaded file's Uri as a string, not typed text.
                        Comment yourComment = new Comment(mUser.getUserId(), u.toString(), "" + System.currentTimeMillis());
                        // Type 2 makes onCommentAdded treat it as an image comment, shown only
                        // when "useImageComment" is on.
                        yourComment.setCmtType(2);
                        ServerUtil.addComment(confessId, yourComment);
                        mDialog.dismiss();
                    }

                    @Override
                    public void onProgress(float percent) {

                    }
                });
    }

    private void getAndSetImageConfession(List<String> paths) {
        // 150 dp tiles with 2 dp margins are converted to pixels through AppUtils.getDp.
        int mHeight = getDp(150);
        int magin = getDp(2);
        LinearLayout.LayoutParams params;
        // For 1 or 2 paths all images go on row one. For 3, path 0 goes on row two and paths 1 and
        // 2 on row one. For 4, two go on each row. Any other count adds nothing, while the
        // container stays visible.
        switch (paths.size()) {
            case 1:
                params = new LinearLayout.LayoutParams(0, mHeight);
                params.weight = 1;
                params.setMargins(magin, magin, magin, magin);
                createAndAddImage(paths.get(0), mLlImageLineOne, params);


                break;
            case 2:
                params = new LinearLayout.LayoutParams(0, mHeight);
                params.weight = 0.5f;
                params.setMargins(magin, magin, magin, magin);
                createAndAddImage(paths.get(0), mLlImageLineOne, params);
                createAndAddImage(paths.get(1), mLlImageLineOne, params);

                break;
            case 3:
                params = new LinearLayout.LayoutParams(0, mHeight);
                params.weight = 0.5f;
                params.setMargins(magin, magin, magin, magin);
                createAndAddImage(paths.get(0), mLlImageLineTwo, params);
                createAndAddImage(paths.get(1), mLlImageLineOne, params);
                // A fresh params object is needed because the earlier one is still attached to the
                // two views just added, so changing its weight would change them too.
                params = new LinearLayout.LayoutParams(0, mHeight);
                params.weight = 1;
                params.setMargins(magin, magin, magin, magin);
                createAndAddImage(paths.get(2), mLlImageLineOne, params);

                break;
            case 4:
                params = new LinearLayout.LayoutParams(0, mHeight);
                params.weight = 0.5f;
                params.setMargins(magin, magin, magin, magin);
                createAndAddImage(paths.get(0), mLlImageLineOne, params);
                createAndAddImage(paths.get(1), mLlImageLineOne, params);

                // Sharing one params object across all four views works here because it is never
                // modified after use.
                createAndAddImage(paths.get(2), mLlImageLineTwo, params);
                createAndAddImage(paths.get(3), mLlImageLineTwo, params);

                break;
            default:
                break;

        }

    }

    private int getDp(int i) {
        return AppUtils.getDp(this, i);
    }

    /**
     * The row argument shadows the mLlImageLineOne field and is whichever row the caller passes.
     * Each image is center-cropped, loaded by Picasso with a loader placeholder, and opens
     * ImageDialogFragment with its path when tapped.
     */
    private void createAndAddImage(final String path, LinearLayout mLlImageLineOne, LinearLayout.LayoutParams params) {
        ImageView img1 = new ImageView(this);
        img1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mLlImageLineOne.addView(img1, params);
        Picasso.with(this).load(path).placeholder(R.drawable.loader).into(img1);
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageDialogFragment dialogFragment = new ImageDialogFragment();
                Bundle args = new Bundle();
                args.putString("path", path);
                dialogFragment.setArguments(args);
                FragmentManager manager = getSupportFragmentManager();
                dialogFragment.show(manager, "");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AppUtils.getBool(this, "useImageComment")) {
            mBtnImg.setVisibility(View.GONE);
        } else {
            mBtnImg.setVisibility(View.VISIBLE);
        }
    }
}
