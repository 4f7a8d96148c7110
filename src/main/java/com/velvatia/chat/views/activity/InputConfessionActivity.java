/*
 * Screen for writing a confession, optionally with up to four images, and posting it as new or
 * saving text changes to a Confession passed in the intent. Text comes from the soft keyboard or
 * from the emoji keyboard view that the emoji button swaps in. Each image slot opens a content
 * picker whose request code is the slot number, and a long press clears the slot. Posting checks
 * connectivity and a 20-character minimum, then uploads any chosen images. Only when the success
 * count reaches the number of images does it call addOrEditConfession, which confirms, writes
 * through ServerUtil, schedules a 30-second alarm broadcast and finishes. mImgPaths, paths and
 * uploadedPaths carry the image state between these steps.
 */
package com.velvatia.chat.views.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatia.chat.MyApplication;
import com.velvatia.chat.R;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.base.BaseActivity;
import com.velvatia.chat.listener.OnUploadListener;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.update_firebasestorage.FirebaseStorageUtils;
import com.velvatia.chat.utils.AlarmNotifyReceiver;
import com.velvatia.chat.utils.AlertDialogUtils;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.dialogs.ProgressDialog;
import com.velvatia.myemoji.KeyBoardViewOnFragment;
import com.velvatia.myemoji.listener.OnBackspacePress;
import com.velvatia.myemoji.listener.OnInput;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The two keyboard interfaces let the emoji keyboard delete from and type into mTxtInput; onCreate
 * registers this activity as the keyboard view's backspace handler.
 */
public class InputConfessionActivity extends BaseActivity implements OnBackspacePress, OnInput {
    private static final String TAG = InputConfessionActivity.class.getSimpleName();
    private Button mBtnCancel, mBtnSend;
    private ImageButton mBtnEmoj;
    private KeyBoardViewOnFragment keyBoardView;
    private EditText mTxtInput;
    private ImageView imgAvata;
    private ImageView mImage1, mImage2, mImage3, mImage4;
    /**
     * Slot n (1 to 4) is stored at index n - 1 as a Uri string, and null or empty means the slot
     * is free. onActivityResult writes it, removeImage clears it, and hasImage and
     * onAddOrEditConfession read it.
     */
    private String[] mImgPaths = new String[4];
    public static final String KEY_CONFESSION_INPUT = "confess_input";
    /**
     * Non-null only when the intent carried a Confession under KEY_CONFESSION_INPUT; it switches
     * addOrEditConfession from creating to editing.
     */
    private Confession tempConfessForEdit;
    /**
     * paths holds the non-empty slot Uris in slot order for the current upload. uploadedPaths
     * collects the returned download Uris in the order the onSuccess callbacks arrive.
     */
    private List<String> paths, uploadedPaths;
    /**
     * Returning true for an image slot consumes the long press, so the click listener does not
     * also open the picker for that slot.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean consume = true;
            switch (v.getId()) {
                case R.id.img_1:
                    removeImage(1);
                    break;
                case R.id.img_2:
                    removeImage(2);
                    break;
                case R.id.img_3:
                    removeImage(3);
                    break;
                case R.id.img_4:
                    removeImage(4);
                    break;
                default:
                    consume = false;
            }
            return consume;
        }
    };
    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
            // The action labelled "Ok" in onCreate. It posts as the send button does.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onAddOrEditConfession();
                return true;
            }
            return false;
        }
    };
    private ProgressDialog mDialog;
    /**
     * True while the emoji keyboard view is shown; only toggleEmoji flips it.
     */
    private boolean ishow = false;
    /**
     * Touching the text field while the emoji panel is up switches back to the soft keyboard.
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
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_emoj:
                    toggleEmoji();
                    break;
                case R.id.img_1:
                    chooseImage(1);
                    break;
                case R.id.img_2:
                    chooseImage(2);
                    break;
                case R.id.img_3:
                    chooseImage(3);
                    break;
                case R.id.img_4:
                    chooseImage(4);
                    break;
                case R.id.btn_cancel_confession:
                    AppUtils.hideKeyboard(InputConfessionActivity.this);
                    onBackPressed();
                    break;
                case R.id.btn_send_confession:
                    onAddOrEditConfession();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isHienThiQcBanner = true;
        setContentView(R.layout.inputconfession_activity);
        // Falls back to the user stored through AppUtils when the application instance holds none.
        mUser = MyApplication.getInstance().getUser_2();
        if (mUser == null) {
            mUser = AppUtils.getUser(getApplicationContext());
        }
        mBtnCancel = (Button) findViewById(R.id.btn_cancel_confession);
        mBtnSend = (Button) findViewById(R.id.btn_send_confession);
        mBtnEmoj = (ImageButton) findViewById(R.id.btn_emoj);
        keyBoardView = (KeyBoardViewOnFragment) findViewById(R.id.keyboardview);
        mTxtInput = (EditText) findViewById(R.id.txt_input_confession);
        imgAvata = (ImageView) findViewById(R.id.img_avata);
        mImage1 = (ImageView) findViewById(R.id.img_1);
        mImage2 = (ImageView) findViewById(R.id.img_2);
        mImage3 = (ImageView) findViewById(R.id.img_3);
        mImage4 = (ImageView) findViewById(R.id.img_4);
        keyBoardView.setOnBackspacePress(this);
        keyBoardView.setUpViewPager(getSupportFragmentManager());
        mTxtInput.setImeActionLabel("Ok", EditorInfo.IME_ACTION_DONE);
        mBtnCancel.setOnClickListener(listener);
        mBtnSend.setOnClickListener(listener);
        mBtnEmoj.setOnClickListener(listener);
        mImage1.setOnClickListener(listener);
        mImage2.setOnClickListener(listener);
        mImage3.setOnClickListener(listener);
        mImage4.setOnClickListener(listener);
        mImage1.setOnLongClickListener(longClickListener);
        mImage2.setOnLongClickListener(longClickListener);
        mImage3.setOnLongClickListener(longClickListener);
        mImage4.setOnLongClickListener(longClickListener);
        mTxtInput.setOnEditorActionListener(actionListener);
        mTxtInput.setOnTouchListener(onTouchListener);
        mDialog = new ProgressDialog(this);
        ServerUtil.displayUserImageAvatar(mUser, getApplicationContext(), imgAvata);
        // Edit mode prefills the text and hides the image guide and picker, since the edit path
        // only replaces the confession text.
        if (getIntent().getSerializableExtra(KEY_CONFESSION_INPUT) != null) {
            tempConfessForEdit = (Confession) getIntent().getSerializableExtra(KEY_CONFESSION_INPUT);
            mTxtInput.setText(tempConfessForEdit.getConfesstionText());
            findViewById(R.id.txt_guilde).setVisibility(View.GONE);
            findViewById(R.id.ll_add_image).setVisibility(View.GONE);
        }
    }

    /**
     * pos must be 1 to 4. Restoring the placeholder and nulling index pos - 1 makes
     * onAddOrEditConfession skip this slot when it builds paths.
     */
    private void removeImage(int pos) {
        getImageWithPos(pos).setImageDrawable(getResources().getDrawable(R.drawable.ic_add_image));
        mImgPaths[pos - 1] = null;
    }

    /**
     * The soft keyboard is hidden before the emoji panel appears and shown again when the panel
     * hides, so the two never overlap. The button icon shows the mode it would switch to.
     */
    private void toggleEmoji() {
        if (!ishow) {
            AppUtils.hideKeyboard(InputConfessionActivity.this);
            keyBoardView.show();
            mBtnEmoj.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard));
        } else {
            keyBoardView.hide();
            showKeyboard();
            mBtnEmoj.setImageDrawable(getResources().getDrawable(R.drawable.ic_face));
        }
        ishow = !ishow;
    }

    private void showKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mTxtInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The slot number doubles as the request code, which onActivityResult uses to pick the
     * ImageView and the mImgPaths index.
     */
    private void chooseImage(int i) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), i);
    }

    @Override
    public void onBackspace() {
        // Dispatching a DEL key-down makes the EditText delete as if backspace were pressed.
        KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        mTxtInput.dispatchKeyEvent(event);
    }

    /**
     * Inserting the emoji string into mTxtInput is delegated to AppUtils.input.
     */
    @Override
    public void input(String s) {
        Log.e(TAG, "input: " + s);
        AppUtils.input(mTxtInput, s);
    }

    /**
     * Validates, then either saves directly or uploads the images first. For example, with slots 1
     * and 3 filled, paths holds two Uris, and the save runs only after the second onSuccess raises
     * count to 2.
     */
    private void onAddOrEditConfession(){
        if (!AppUtils.checkInternetConnect(InputConfessionActivity.this)) {
            AlertDialogUtils.showAlertDialog(InputConfessionActivity.this,
                    "", getString(R.string.mss_request_internet), "Ok", "", false, new Idelegate() {
                        @Override
                        public void callBack(Object isOk, int number) {
                        }
                    });
            return;
        }
        // Length is measured after trimming, so "   hi   " counts as 2 characters and is rejected
        // as too short. Blank text gets its own message instead.
        if (mTxtInput.getText().toString().trim().length() < 20) {
            Toast.makeText(getApplicationContext(), TextUtils.isEmpty(mTxtInput.getText().toString().trim())
                    ? R.string.empty_confession : R.string.confession_too_short, Toast.LENGTH_SHORT).show();
            return;
        }
        if (hasImage()) {
            paths = new ArrayList<>();
            for (int i = 0; i < mImgPaths.length; i++) {
                if (!TextUtils.isEmpty(mImgPaths[i])) {
                    paths.add(mImgPaths[i]);
                }
            }
            Log.e(TAG, "path size: " + paths.size());
            // hasImage already found a non-empty entry, so paths is never empty at this point.
            if (paths.size() > 0) {
                mDialog.show();
                // A one-element array lets the anonymous listener increment a captured local.
                final int[] count = {0};
                uploadedPaths = new ArrayList<>();
                // Uploaded files are stored under a name starting with "confessions/", the user id
                // and an underscore.
                FirebaseStorageUtils.uploadMultiFileFromUriLocalAndScale(InputConfessionActivity.this, paths, "confessions/" + mUser.getUserId() + "_", new OnUploadListener() {
                    @Override
                    public void onFailure(String mss) {
                        // A failed upload does not increment count, so nothing is posted.
                        Log.e(TAG, "uploadMultiFileFromUriLocal_onFailure: ");
                        mDialog.dismiss();
                        Toast.makeText(InputConfessionActivity.this, "Can not post this confession", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(Uri path, int pos) {
                        uploadedPaths.add(path.toString());
                        count[0]++;
                        // The save runs once, when the success count equals the number of chosen
                        // images; a failed upload leaves the count short.
                        if (count[0] == paths.size()) {
                            addOrEditConfession();
                            mDialog.dismiss();
                        }
                    }

                    @Override
                    public void onProgress(float progress) {
                    }
                });
            }
        } else {
            addOrEditConfession();
        }
    }

    /**
     * Repeats the empty and length checks of onAddOrEditConfession. Nothing is saved until the
     * alert is confirmed.
     */
    private void addOrEditConfession() {
        AppUtils.hideKeyboard(InputConfessionActivity.this);
        final String confessionText = mTxtInput.getText().toString().trim();
        if (TextUtils.isEmpty(confessionText)) {
            Toast.makeText(getApplicationContext(), R.string.empty_confession, Toast.LENGTH_SHORT).show();
            return;
        } else if (confessionText.length() < 20) {
            Toast.makeText(getApplicationContext(), R.string.confession_too_short, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialogUtils.showAlertDialog(InputConfessionActivity.this, "", getString(R.string.confession_validate_faketime), "Ok", "", false, new Idelegate() {
            @Override
            public void callBack(Object isOk, int number) {
                // A new confession's id is derived from the user id and its creation time in
                // milliseconds, stored as a string.
                if (tempConfessForEdit == null) {
                    Confession confession = new Confession();
                    //set user id
                    confession.setUserId(mUser.getUserId());
                    confession.setTime(System.currentTimeMillis() + "");
                    confession.setConfesstionText(confessionText);
                    confession.setConfesstionId(AppUtils.getConfessionId(mUser.getUserId(), confession.getTime()));
                    // uploadedPaths stays null when no images were chosen, so text-only
                    // confessions get no paths.
                    if (uploadedPaths != null && uploadedPaths.size() > 0) {
                        confession.setPaths(uploadedPaths);
                    }
                    //add post
                    ServerUtil.addConfession(InputConfessionActivity.this.getApplicationContext(), mUser.getUserId(), confession);
                } else {
                    // Editing mutates the passed-in object and changes only its text before
                    // sending it through editContentConfession.
                    Confession confession = tempConfessForEdit;
                    confession.setConfesstionText(confessionText);
                    ServerUtil.editContentConfession(mUser.getUserId(), confession);
                }
                // A single PendingIntent with request code 0 and FLAG_CANCEL_CURRENT replaces any
                // pending one for the same intent. RTC_WAKEUP fires it 30 000 ms from now, even if
                // the device is asleep.
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                Intent myIntent = new Intent(InputConfessionActivity.this, AlarmNotifyReceiver.class);
                myIntent.putExtra(AlarmNotifyReceiver.KEY_TYPE, AlarmNotifyReceiver.TYPE_VALIDATE_FAKE_CONFESSION);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 1000, pendingIntent);

                // Reports success to the launching activity before closing.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * With non-blank text, leaving needs confirmation: the screen finishes only when the
     * callback's isOk reads as "ok", and otherwise stays open. Blank text goes straight to the
     * default back behaviour.
     */
    @Override
    public void onBackPressed() {
        String data = mTxtInput.getText().toString();
        if (data != null && !data.trim().equals("")) {
            AlertDialogUtils.showAlertDialog(InputConfessionActivity.this,
                    "", getString(R.string.alert_title_exit_confession), getString(R.string.alert_yes),
                    getString(R.string.alert_no), true, new Idelegate() {
                        @Override
                        public void callBack(Object isOk, int number) {
                            if (String.valueOf(isOk).equals("ok")) {
                                finish();
                            }
                        }
                    });
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 1 to 4 come from chooseImage; anything else, or a cancelled pick, is
        // ignored.
        if (resultCode == RESULT_OK && requestCode > 0 && requestCode < 5) {
            if (null == data) return;
            Uri selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                // Shows a 200x200 center-cropped thumbnail in the slot's view and records the Uri
                // for upload (a picker's content Uri has no file path).
                Picasso.with(InputConfessionActivity.this).load(selectedImageUri).resize(200, 200).centerCrop().into(getImageWithPos(requestCode));
                mImgPaths[requestCode - 1] = selectedImageUri.toString();
            }
        }
    }

    /**
     * Maps slot numbers 1 to 4 to their views and returns null for any other value; every caller
     * passes only 1 to 4.
     */
    private ImageView getImageWithPos(int pos) {
        ImageView mImg = null;
        switch (pos) {
            case 1:
                mImg = mImage1;
                break;
            case 2:
                mImg = mImage2;
                break;
            case 3:
                mImg = mImage3;
                break;
            case 4:
                mImg = mImage4;
        }
        return mImg;
    }

    /**
     * Returns true as soon as any slot holds a non-empty string.
     */
    private boolean hasImage() {
        if (mImgPaths == null || mImgPaths.length == 0) {
            return false;
        }
        for (int i = 0; i < mImgPaths.length; i++) {
            if (!TextUtils.isEmpty(mImgPaths[i])) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the image section stays hidden unless the stored
        // "useImageConfession" flag is true.
        if (!AppUtils.getBool(InputConfessionActivity.this, "useImageConfession")) {
            findViewById(R.id.txt_guilde).setVisibility(View.GONE);
            findViewById(R.id.ll_add_image).setVisibility(View.GONE);
        }
    }
}
