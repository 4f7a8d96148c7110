/*
 * Shows the user's profile in a tab and lets them edit name, age and sex, change the avatar, open
 * UserAllConfessionActivity and log out. The user comes from the fragment arguments or local
 * storage in onCreate. It fills the views in onViewCreated and is then refreshed from the server.
 * One shared click listener routes each button by view id, and most routes first check the
 * internet connection. The enableEdit flag is the shared lock: while it is false the name and age
 * fields ignore touches, and onDone flips it, saving the edits when leaving edit mode.
 */
package com.velvatia.chat.views.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatia.chat.AppConfig;
import com.velvatia.chat.MyApplication;
import com.velvatia.chat.R;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.listener.OnGetUserListener;
import com.velvatia.chat.listener.OnLogoutSuccessListener;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AlertDialogUtils;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.LoginActivity;
import com.velvatia.chat.views.activity.ShowImageSetAvatar;
import com.velvatia.chat.views.activity.UserAllConfessionActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;

public class AccountSettingFragment extends Fragment {
    private static final String TAG = AccountSettingFragment.class.getSimpleName();
    private OnFragmentInteractionListener mListener;
    /**
     * Set in onAttach, which runs before onCreate, so the fallback user lookup in onCreate has a
     * context to use.
     */
    private Context mContext;
    private LinearLayout mLayoutInfo;
    /**
     * True while the extra info layout is visible; toggleMoreInfo flips it after updating the
     * layout and the icon.
     */
    private boolean ishowMoreInfo = false;
    /**
     * Edit mode flag. While it is false the name and age fields swallow touches and the spinner
     * and age button are disabled. Only onDone changes it.
     */
    private boolean enableEdit = false;
    private TextInputEditText mTxtEditName;
    private TextInputEditText mTxtAge;
    private Spinner mSpSex;
    private ImageView mBtnMoreInfo;
    private LinearLayout mBtnChangeInfo;
    private LinearLayout mBtmLogout;
    private TextInputEditText mTxtEmail;
    private ImageView mBtnSelectAge;
    private Button mBtnDone;
    private TextView mTxtName;
    private CircleImageView mImgAvata;

    /**
     * Profile being shown and edited. It may be replaced by the server refresh in onViewCreated
     * and by the app-wide user in saveInfo.
     */
    private User user;

    public AccountSettingFragment() {
    }

    /**
     * Returning true consumes the touch, so while enableEdit is false the field never gets focus
     * or the keyboard. In edit mode it returns false and the field handles the touch normally.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return !enableEdit;
        }
    };

    /**
     * Shared by every button and dispatched by view id. Every route except the email field first
     * shows an internet alert and stops when there is no connection.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_more_info:
                    if (!AppUtils.checkInternetConnect(getActivity())) {
                        AlertDialogUtils.showAlertDialog(getActivity(), "", getString(R.string.mss_request_internet), "Ok", "", false, new Idelegate() {
                            @Override
                            public void callBack(Object o, int i) {

                            }
                        });
                        return;
                    }
                    toggleMoreInfo();
                    break;
                case R.id.btn_change_info:
                    if (!AppUtils.checkInternetConnect(getActivity())) {
                        AlertDialogUtils.showAlertDialog(getActivity(), "", getString(R.string.mss_request_internet), "Ok", "", false, new Idelegate() {
                            @Override
                            public void callBack(Object o, int i) {

                            }
                        });
                        return;
                    }
                    changeInfo();
                    break;
                case R.id.btn_logout:
                    if (!AppUtils.checkInternetConnect(getActivity())) {
                        AlertDialogUtils.showAlertDialog(getActivity(), "", getString(R.string.mss_request_internet), "Ok", "", false, new Idelegate() {
                            @Override
                            public void callBack(Object o, int i) {

                            }
                        });
                        return;
                    }
                    logout();
                    break;
                case R.id.txt_edit_email:
                    // The email field only reacts in edit mode, to say it cannot be changed. It
                    // has no touch blocker, so outside edit mode a click does nothing.
                    if (enableEdit) {
                        Toast.makeText(mContext, R.string.not_alow_edit_email, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                case R.id.btn_select_age:
                    if (!AppUtils.checkInternetConnect(getActivity())) {
                        AlertDialogUtils.showAlertDialog(getActivity(), "", getString(R.string.mss_request_internet), "Ok", "", false, new Idelegate() {
                            @Override
                            public void callBack(Object o, int i) {

                            }
                        });
                        return;
                    }
                    selectAge();
                    break;
                case R.id.btn_done:
                    if (!AppUtils.checkInternetConnect(getActivity())) {
                        AlertDialogUtils.showAlertDialog(getActivity(), "", getString(R.string.mss_request_internet), "Ok", "", false, new Idelegate() {
                            @Override
                            public void callBack(Object o, int i) {

                            }
                        });
                        return;
                    }
                    onDone();
                    break;
            }
        }
    };

    /**
     * Turns the picked date into an age using only the year: current year minus picked year, with
     * month and day ignored. A year 25 back gives 25. The current year gives 0, and a year 100 or
     * more back is also rejected with a toast, leaving the age field unchanged.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            int age = calendar.get(Calendar.YEAR) - year;
            if ((age > 0) && (age < 100)) mTxtAge.setText(age + "");
            else
                Toast.makeText(mContext, R.string.retype_your_age, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Stores the user under the key "user", the same key onCreate reads back.
     */
    public static AccountSettingFragment newInstance(User user) {
        AccountSettingFragment fragment = new AccountSettingFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take priority. Without them the locally saved user is used, and a null result
        // only shows a toast, leaving user null so onViewCreated skips filling the views.
        if (getArguments() != null) {
            user = getArguments().getParcelable("user");
        } else {
            user = AppUtils.getUser(mContext);
            if (user == null) {
                Toast.makeText(mContext, "null user", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_acount_setting, container, false);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImgAvata = (CircleImageView) view.findViewById(R.id.img_avata);
        mImgAvata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImageForAvatar();
            }
        });
        mTxtName = (TextView) view.findViewById(R.id.txt_name);
        mBtnChangeInfo = (LinearLayout) view.findViewById(R.id.btn_change_info);
        mBtmLogout = (LinearLayout) view.findViewById(R.id.btn_logout);
        mLayoutInfo = (LinearLayout) view.findViewById(R.id.layout_info);
        mBtnMoreInfo = (ImageView) view.findViewById(R.id.btn_more_info);
        mBtnDone = (Button) view.findViewById(R.id.btn_done);
        mBtnSelectAge = (ImageView) view.findViewById(R.id.btn_select_age);
        mTxtEditName = (TextInputEditText) view.findViewById(R.id.txt_edit_name);
        mTxtEmail = (TextInputEditText) view.findViewById(R.id.txt_edit_email);
        mTxtAge = (TextInputEditText) view.findViewById(R.id.txt_edit_age);
        mSpSex = (Spinner) view.findViewById(R.id.sp_sex);
        mTxtEditName.setOnTouchListener(touchListener);
        mTxtAge.setOnTouchListener(touchListener);
        // Spinner positions follow the order of R.array.sex; loadUserInfo and saveInfo map the
        // stored sex string to and from these positions.
        mSpSex.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.sex)));
        mBtnSelectAge.setOnClickListener(clickListener);
        mBtnDone.setOnClickListener(clickListener);
        mTxtEmail.setOnClickListener(clickListener);
        mBtnMoreInfo.setOnClickListener(clickListener);
        mBtmLogout.setOnClickListener(clickListener);
        mBtnChangeInfo.setOnClickListener(clickListener);
        // The views are filled at once from the known user. The server copy then replaces the
        // field only for request code 1005, and the views are not reloaded from it.
        if (user != null) {
            loadUserInfo(user);
            ServerUtil.getUser(mContext, user.getUserId(), true, new OnGetUserListener() {
                @Override
                public void onSuccess(User u, int requestCode) {
                    if (requestCode == 1005) {
                        user = u;
                    }
                }
            }, 1005);
        }
        // Starts locked, matching enableEdit being false.
        disableEditInfo();
    }

    // view the avatar or pick and crop a new one
    private void chooseImageForAvatar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String arr[] = {getString(R.string.view_image), getString(R.string.pick_image)};
        builder.setItems(arr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                dialog.cancel();

                // Item order matches arr: 0 opens the avatar viewer and 1 starts the crop.
                if (pos == 0) {
                    // view image
                    startActivity(new Intent(getActivity(), ShowImageSetAvatar.class));
                } else if (pos == 1) {
                    // The crop is fixed at 1:1 with an oval overlay and sized to
                    // AppConfig.AVATAR_WIDTH_HEIGHT on each side. It is started from the host
                    // activity, so its result arrives through the activity's result callback.
                    CropImage.activity()
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setActivityTitle("Crop Image")
                            .setCropShape(CropImageView.CropShape.OVAL)
                            .setCropMenuCropButtonTitle("Done")
                            .setRequestedSize(AppConfig.AVATAR_WIDTH_HEIGHT, AppConfig.AVATAR_WIDTH_HEIGHT)
                            .setFixAspectRatio(true)
                            .setAspectRatio(1, 1)
                            .start(getActivity());
                }
            }
        });

        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A new avatar comes from two places: the crop screen, or UserAllConfessionActivity
        // returning RESULT_CODE_CHANGE_AVA with the image URI under KEY_URI.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // A cancelled or failed crop changes nothing. On success the image is shown right away
            // from the local URI, before the upload finishes.
            if (resultCode == Activity.RESULT_OK) {
                Uri uriImage = result.getUri();
                if (mImgAvata != null) {
                    mImgAvata.setImageURI(uriImage);
                }

                if (user != null) {
                    user.setUseUploadedAva(true);
                    // upload the cropped file
                    String filePath = uriImage.getPath();
                    ServerUtil.updateUserAvatar(getContext(), user.getUserId(), filePath);
                }
            }
        } else if (requestCode == AppConfig.REQUEST_CODE_USER_ALLCONFESS_ACTIVITY && resultCode == UserAllConfessionActivity.RESULT_CODE_CHANGE_AVA) {
            // Both the request code and the result code must match, so any other result from that
            // screen leaves the avatar as it is.
            if (mImgAvata != null) {
                Uri uriImage = data.getParcelableExtra(UserAllConfessionActivity.KEY_URI);
                mImgAvata.setImageURI(uriImage);
            }
        }
    }

    /**
     * Copies the user into the views. The sex string "1" selects position 1, and any other value,
     * null included, selects position 0.
     */
    private void loadUserInfo(User user) {
        ServerUtil.displayUserImageAvatar(user, mContext, mImgAvata);

        mTxtName.setText(user.getName());
        mTxtEditName.setText(user.getName());
        mTxtEmail.setText(user.getEmail());
        mTxtAge.setText(user.getAge());
        mSpSex.setSelection("1".equals(user.getSex()) ? 1 : 0);
    }

    /**
     * Clearing focus ends any typing in progress. Afterwards the text fields stay locked through
     * touchListener, not through setEnabled.
     */
    private void disableEditInfo() {
        mSpSex.setEnabled(false);
        mTxtEditName.clearFocus();
        mTxtAge.clearFocus();
        mBtnSelectAge.setEnabled(false);
    }

    /**
     * Only the spinner and the age button are enabled here; the text fields unlock once onDone
     * sets enableEdit.
     */
    private void enableEditInfo() {
        mSpSex.setEnabled(true);
        mBtnSelectAge.setEnabled(true);
    }

    private void selectAge() {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date with the holo light theme, and onDateSetListener uses
        // only the picked year.
        DatePickerDialog pickDate = new DatePickerDialog(mContext, DatePickerDialog.THEME_HOLO_LIGHT, onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pickDate.create();
        }
        pickDate.show();
    }

    /**
     * Acts as an Edit/Done toggle: leaving edit mode locks the fields and saves, and entering it
     * unlocks them. enableEdit is flipped last, so the touch listener lets input through only
     * after the whole switch has run.
     */
    private void onDone() {
        if (enableEdit) {
            mBtnDone.setText(getString(R.string.edit));
            disableEditInfo();
            saveInfo();
        } else {
            mBtnDone.setText(getString(R.string.done));
            enableEditInfo();
        }
        enableEdit = !enableEdit;
    }

    private void saveInfo() {
        AppUtils.hideKeyboard(mContext);
        // The edits apply to the current user, which other screens may have changed since the tab
        // was created.
        user = MyApplication.getInstance().getUser_2();
        String name = mTxtEditName.getText().toString().trim();
        // An empty or whitespace-only name is rejected, and every field is reset from the current
        // user, discarding all edits, not just the name.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(mContext, R.string.name_not_valid, Toast.LENGTH_SHORT).show();
            loadUserInfo(user);
            return;
        }

        // Sex is stored as the spinner position in text form, so position 1 becomes "1", matching
        // what loadUserInfo reads.
        user.setName(name);
        user.setAge(mTxtAge.getText().toString().trim());
        user.setSex(mSpSex.getSelectedItemPosition() + "");

        // save on server
        ServerUtil.saveUser(user);

        // The header name and the locally saved copy are updated right after the server call is
        // issued, without waiting for its result.
        mTxtName.setText(name);
        AppUtils.saveUser(mContext, user);
    }

    /**
     * Hidden shows the expand icon and visible shows the collapse icon; the flag is flipped
     * afterwards to match the new state.
     */
    private void toggleMoreInfo() {
        if (ishowMoreInfo) {
            mLayoutInfo.setVisibility(View.GONE);
            mBtnMoreInfo.setImageDrawable(getResources().getDrawable(R.drawable.ic_expanse));
        } else {
            mLayoutInfo.setVisibility(View.VISIBLE);
            mBtnMoreInfo.setImageDrawable(getResources().getDrawable(R.drawable.ic_colapse));
        }
        ishowMoreInfo = !ishowMoreInfo;
    }

    /**
     * Started from the host activity with REQUEST_CODE_USER_ALLCONFESS_ACTIVITY; onActivityResult
     * handles an avatar change coming back from it.
     */
    private void changeInfo() {
        getActivity().startActivityForResult(new Intent(mContext, UserAllConfessionActivity.class), AppConfig.REQUEST_CODE_USER_ALLCONFESS_ACTIVITY);
    }

    private void logout() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
        builder.setTitle(R.string.confirm)
                .setMessage(R.string.mss_logout)
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.saveUser(mContext, new User());
                        ServerUtil.logout(mContext, new OnLogoutSuccessListener() {
                            @Override
                            public void OnSuccess() {
                                Log.e(TAG, "OnSuccess: ");
                                getActivity().finish();
                                startActivity(new Intent(mContext, LoginActivity.class));
                            }

                            @Override
                            public void OnFailue() {
                                getActivity().finish();
                                startActivity(new Intent(mContext, LoginActivity.class));
                            }
                        });
                        // The dialog closes right away, without waiting for the logout callback.
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Contract for the host; onButtonPressed forwards a URI to it when mListener is set.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
