/*
 * Shows the profile handed over after sign-in in an editable registration form. From the form the
 * user can view or crop a new avatar and derive an age from a picked date. Register saves the
 * edits to the server and locally, reads the profile back, then starts ChatService and
 * MainActivity and finishes the host. The profile comes from the "user" argument, or from
 * AppUtils' saved copy when there are no arguments. Filling the form also stamps the profile with
 * a new notifiId and saves it to the server. The host must be a LoginActivity, because finishLogin
 * casts the context to it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatia.chat.AppConfig;
import com.velvatia.chat.R;
import com.velvatia.chat.listener.OnGetUserListener;
import com.velvatia.chat.models.User;
import com.velvatia.chat.service.ChatService;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.LoginActivity;
import com.velvatia.chat.views.activity.MainActivity;
import com.velvatia.chat.views.activity.ShowImageSetAvatar;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;

public class RegisterFragment extends Fragment {
    private static final String TAG = RegisterFragment.class.getSimpleName();
    private Button mBtnDone;
    private ImageView mBtnSelectAge;
    private TextInputEditText mTxtEditName;
    private TextInputEditText mTxtEmail;
    private TextInputEditText mTxtAge;
    private Spinner mSpSex;
    private Context mContext;
    /**
     * Profile being edited. onDone replaces it with the profile returned by the 1003 lookup.
     */
    private User user;
    private TextView mTxtName;
    private CircleImageView mImgAvata;

    public static RegisterFragment newInstance(User user) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so mContext is already set for the fallback below.
        if (getArguments() != null) {
            user = getArguments().getParcelable("user");
        } else {
            user = AppUtils.getUser(mContext);
            // A missing profile only raises a toast, and onViewCreated then skips loadUserInfo.
            if (user == null) {
                Toast.makeText(mContext, "null user", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImgAvata = view.findViewById(R.id.img_avata);
        mImgAvata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the profile locally before the avatar screens are opened, but only when
                // nothing is stored yet.
                if (AppUtils.getUser(getContext()) == null) {
                    AppUtils.saveUser(mContext, user);
                }
                chooseImageForAvatar();
            }
        });

        mTxtName = view.findViewById(R.id.txt_name);
        mBtnDone = view.findViewById(R.id.btn_done);
        mBtnSelectAge = view.findViewById(R.id.btn_select_age);
        mTxtEditName = view.findViewById(R.id.txt_edit_name);
        mTxtEmail = view.findViewById(R.id.txt_edit_email);
        mTxtAge = view.findViewById(R.id.txt_edit_age);
        mSpSex = view.findViewById(R.id.sp_sex);
        // onDone stores the selected position as the sex value. loadUserInfo maps "1" to position
        // 1 and any other value, null included, to position 0.
        mSpSex.setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.sex)));
        mBtnDone.setText(R.string.register);
        mBtnSelectAge.setOnClickListener(clickListener);
        mBtnDone.setOnClickListener(clickListener);
        // The email field is clickable only to say that it cannot be edited.
        mTxtEmail.setOnClickListener(clickListener);
        if (this.user != null) {
            loadUserInfo(user);
        }
    }

    private void chooseImageForAvatar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // onClick below branches on these positions: 0 views the current avatar and 1 picks and
        // crops a new one.
        String[] arr = new String[]{getString(R.string.view_image), getString(R.string.pick_image)};
        builder.setItems(arr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int pos) {
                dialogInterface.cancel();
                if (pos == 0) {
                    startActivity(new Intent(getActivity(), ShowImageSetAvatar.class));
                } else if (pos == 1) {
                    // The crop is started with this fragment, so its result comes back to
                    // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE. It is a square,
                    // oval-shaped crop with AVATAR_WIDTH_HEIGHT on both sides.
                    CropImage.activity()
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setActivityTitle("Crop Image")
                            .setCropShape(CropImageView.CropShape.OVAL)
                            .setCropMenuCropButtonTitle("Done")
                            .setRequestedSize(AppConfig.AVATAR_WIDTH_HEIGHT, AppConfig.AVATAR_WIDTH_HEIGHT)
                            .setFixAspectRatio(true)
                            .setAspectRatio(1, 1)
                            .start(getContext(), RegisterFragment.this);
                }
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // A cancelled crop changes nothing. On success, the cropped file is shown at once,
            // marked as an uploaded avatar, and uploaded by its local path under the user's id.
            if (resultCode == Activity.RESULT_OK) {
                Uri uriImage = result.getUri();
                mImgAvata.setImageURI(uriImage);
                user.setUseUploadedAva(true);
                String filePath = uriImage.getPath();
                ServerUtil.updateUserAvatar(getContext(), user.getUserId(), filePath);
            }
        }
    }

    /**
     * Sets notifiId to the current time in milliseconds and saves the profile to the server before
     * filling the views. Because onDone calls it again for an empty name, an invalid submit also
     * saves again and resets the fields to the stored values.
     */
    private void loadUserInfo(User user) {
        user.setNotifiId((System.currentTimeMillis() + ""));
        ServerUtil.saveUser(user);
        Picasso.with(mContext).load(user.getImageUrl()).placeholder(R.drawable.account).into(mImgAvata);
        mTxtName.setText(user.getName());
        mTxtEditName.setText(user.getName());
        mTxtEmail.setText(user.getEmail());
        mTxtAge.setText(user.getAge());
        // The constant-first equals handles a null sex.
        mSpSex.setSelection("1".equals(user.getSex()) ? 1 : 0);

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.txt_edit_email:
                    Toast.makeText(mContext, R.string.not_alow_edit_email, Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btn_select_age:
                    selectAge();
                    break;
                case R.id.btn_done:
                    onDone();
                    break;
            }
        }
    };

    /**
     * A trimmed name is required. Age is copied as typed, and sex becomes the spinner position, so
     * the second entry is stored as "1". The profile is saved to the server and locally, then read
     * back under 1003, and login finishes with the returned profile.
     */
    private void onDone() {
        String name = mTxtEditName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(mContext, R.string.name_not_valid, Toast.LENGTH_SHORT).show();
            loadUserInfo(user);
        } else {
            user.setName(name);
            user.setAge(mTxtAge.getText().toString().trim());
            user.setSex(mSpSex.getSelectedItemPosition() + "");
            mTxtName.setText(name);

            ServerUtil.saveUser(user);
            AppUtils.saveUser(mContext, user);
            ServerUtil.getUser(mContext, user.getUserId(), true, new OnGetUserListener() {
                @Override
                public void onSuccess(User u, int requestCode) {

                    if (requestCode == 1003) {
                        user = u;
                        finishLogin();
                    }
                }
            }, 1003);

        }
    }

    /**
     * Same hand-off as in LoginFragment: the profile goes to ChatService as the "user" extra, then
     * MainActivity opens and the host finishes.
     */
    private void finishLogin() {

        Intent intent = new Intent(mContext, MainActivity.class);
        Intent intentService = new Intent(mContext.getApplicationContext(), ChatService.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", user);
        intentService.putExtras(bundle);
        AppUtils.startService(mContext, intentService);
        mContext.startActivity(intent);
        ((LoginActivity) mContext).finish();
    }

    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

            // Only the year counts, and month and day are ignored. A year 30 before the current
            // one gives 30. Accepted ages run from 1 to 99, so picking the current year gives 0
            // and is rejected.
            int age = Calendar.getInstance().get(Calendar.YEAR) - year;
            if (age > 0 && age < 100) {
                mTxtAge.setText(age + "");
            } else {
                Toast.makeText(mContext, R.string.retype_your_age, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void selectAge() {
        Calendar calendar = Calendar.getInstance();
        // The picker opens at today's date, and its result goes to onDateSetListener.
        DatePickerDialog pickDate = new DatePickerDialog(mContext, AlertDialog.THEME_HOLO_LIGHT, onDateSetListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            pickDate.create();
        }
        pickDate.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only stores the context, with no check on the host's type.
        mContext = context;

    }
}
