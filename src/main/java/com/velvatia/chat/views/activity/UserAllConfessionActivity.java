/*
 * Shows the signed-in user's confessions in a pull-to-refresh list and lets them add, edit or
 * remove entries and change their avatar from the action bar. onCreate resolves the user, wires
 * the list, adapter callbacks and refresh listener, then loads data through
 * getAllConfessionByUser. Every path that changes data reuses that method to repopulate the shared
 * mListConfess. Editing and creating go to InputConfessionActivity, and avatar changes go through
 * the CropImage screen. Both results return through onActivityResult, which schedules a delayed
 * reload and records a result code for the calling activity.
 */
package com.velvatia.chat.views.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatia.chat.AppConfig;
import com.velvatia.chat.MyApplication;
import com.velvatia.chat.R;
import com.velvatia.chat.adapters.ConfesstionAdapter;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.ads.MyAdmobController;
import com.velvatia.chat.base.BaseActivity;
import com.velvatia.chat.duy_update.OnEditOrAskRemoveConfession;
import com.velvatia.chat.listener.OnGetConfessionListener;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.utils.AlertDialogUtils;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.List;

public class UserAllConfessionActivity extends BaseActivity {

    private RecyclerView mRcvConfesstion;
    private FloatingActionButton mBtnNewConfesstion;
    private ConfesstionAdapter adapter;
    /**
     * Same list instance handed to the adapter in onCreate. It is only cleared and refilled, never
     * reassigned, so each reload is visible through that reference.
     */
    private ArrayList<Confession> mListConfess;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Context mContext;

    /**
     * Returned through setResult. 141 carries the new avatar Uri as the intent data and under
     * KEY_URI; 142 has no data.
     */
    public static final int RESULT_CODE_CHANGE_AVA = 141;
    public static final int RESULT_CODE_CHANGE_CONFESSION = 142;

    private ImageView imgAvatar;
    private TextView tvTitle;
    public static final String KEY_URI = "uriImage";

    private static final String TAG = UserAllConfessionActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        isHienThiQcBanner = true;
        setContentView(R.layout.user_allconfess_activity);
        // Tries the in-memory user first, then AppUtils.getUser. If both are null the activity
        // toasts and finishes, and the early return keeps the rest of onCreate from touching views
        // or mUser.
        mUser =  MyApplication.getInstance().getUser_2();
        if (mUser == null) {
            mUser = AppUtils.getUser(mContext);
        }
        if (mUser == null) {
            Toast.makeText(mContext, "You are not login", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mRcvConfesstion = (RecyclerView) findViewById(R.id.rcv_confession);
        mBtnNewConfesstion = (FloatingActionButton)findViewById(R.id.btn_new_confesstion);
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swiperefreshlayout);
        mBtnNewConfesstion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 onNewOrEditConfession(null);
            }
        });
        mRcvConfesstion.setHasFixedSize(true);
        mRcvConfesstion.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        
        final String userId = mUser.getUserId();
        mListConfess = new ArrayList<>();
        // The adapter gets the user id plus two callbacks: edit reuses the same path as the
        // new-confession button, and remove asks for confirmation first.
        adapter = new ConfesstionAdapter(this,
                mListConfess, userId, new OnEditOrAskRemoveConfession() {
            @Override
            public void onOpenEditConfession(final Confession confess) {
                // edit confesstion
             onNewOrEditConfession(confess);
            }

            @Override
            public void onAskRemoveConfession(final Confession confess) {
                AlertDialogUtils.showAlertDialog(UserAllConfessionActivity.this,
                        "", getString(R.string.confession_ask_remove),
                        getString(R.string.alert_yes),
                        getString(R.string.alert_no), true, new Idelegate() {
                            @Override
                            public void callBack(Object value, int where) {
                                // The dialog value is compared as text, so only a value whose
                                // string form is "ok" triggers removal; any other answer does
                                // nothing.
                                if (String.valueOf(value).equals("ok")) {
                                    ServerUtil.removeConfession(UserAllConfessionActivity.this, userId, confess);
                                    // Result 142 is set at once. The reload runs on a fixed 1000
                                    // ms timer, not on any completion signal from
                                    // removeConfession.
                                    setResult(RESULT_CODE_CHANGE_CONFESSION);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getAllConfessionByUser();
                                        }
                                    }, 1000l);
                                }
                            }
                        });
            }
        });
        mRcvConfesstion.setAdapter(adapter);
        mRcvConfesstion.addItemDecoration(itemDecoration);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_green_light);
        mSwipeRefreshLayout.setOnRefreshListener(refreshListener);
        // First load happens only after the adapter, decoration and refresh listener are in place,
        // since the load callback notifies the adapter and stops the spinner.
        getAllConfessionByUser();
        // display some user info. avartar, display name
        displayUserInfoOnToolbar();
    }

    /*
       Hiển thị avatar và tên người dùng trên actionbar
   */
    private void displayUserInfoOnToolbar() {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.chat_actionbar_customview, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setCustomView(v);

        imgAvatar = (ImageView) v.findViewById(R.id.img_user);

        tvTitle = (TextView) v.findViewById(R.id.tvTitle);

        tvTitle.setText(mUser.getName());
        ServerUtil.displayUserImageAvatar(mUser, getApplicationContext(), imgAvatar);
        // Tapping the avatar opens the view-or-pick chooser.
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseImageForAvatar();
            }
        });

    }

    private void chooseImageForAvatar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] arr = new String[]{getString(R.string.view_image),
                getString(R.string.pick_image)};
        builder.setItems(arr,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int pos) {
                        dialogInterface.cancel();

                        // Index 0 opens ShowImageSetAvatar. Index 1 starts a square, oval-masked
                        // crop sized AVATAR_WIDTH_HEIGHT on both sides, whose result comes back to
                        // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                        if (pos == 0) {
                            // view image
                            startActivity(new Intent(UserAllConfessionActivity.this, ShowImageSetAvatar.class));
                        } else if (pos == 1) {
                            // pick image
                            CropImage.activity()
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setActivityTitle("Crop Image")
                                    .setCropShape(CropImageView.CropShape.OVAL)
                                    .setCropMenuCropButtonTitle("Done")
                                    .setRequestedSize(AppConfig.AVATAR_WIDTH_HEIGHT, AppConfig.AVATAR_WIDTH_HEIGHT)
                                    .setFixAspectRatio(true)
                                    .setAspectRatio(1, 1)
                                    .start(UserAllConfessionActivity.this);
                        }
                    }
                });

        // The positive button is labelled cancel and only closes the dialog.
        builder.setPositiveButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Uri of the last successful crop; set only in onActivityResult.
     */
    Uri uriImageResult;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only two request codes are handled, and only RESULT_OK acts; a cancelled crop or editor
        // leaves the screen and the result code unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                // The crop is shown at once from the local Uri, mUser is flagged to use an
                // uploaded avatar, and the file path from the Uri is passed to updateUserAvatar.
                uriImageResult = result.getUri();
                if(imgAvatar!= null) {
                    imgAvatar.setImageURI(uriImageResult);
                }
                if (mUser != null) {
                    mUser.setUseUploadedAva(true);
                    String filePath = uriImageResult.getPath();
                    ServerUtil.updateUserAvatar(getApplicationContext(), mUser.getUserId(), filePath);
                }

                // Reloads after a fixed 2000 ms, not on any completion signal from the upload.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAllConfessionByUser();
                    }
                }, 2000L);
                // The Uri goes back both as intent data and under KEY_URI. Only the last setResult
                // before finishing counts, so a later confession change replaces this with 142 and
                // the Uri is lost.
                Intent returnIntent = new Intent();
                returnIntent.setData(uriImageResult);
                returnIntent.putExtra(KEY_URI, uriImageResult);
                setResult(RESULT_CODE_CHANGE_AVA, returnIntent);
            }
        } else if (requestCode == AppConfig.REQUEST_CODE_INPUT_CONFESS_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // Any RESULT_OK from InputConfessionActivity, new or edited, sets 142 and reloads
                // after 500 ms.
                setResult(RESULT_CODE_CHANGE_CONFESSION);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAllConfessionByUser();
                    }
                }, 500l);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Offsets are pixels. With 5 items, position 4 gets bottom 150 and position 0 gets top
            // 20. With one item both checks match and the second wins, leaving top 20, bottom 0.
            if (parent.getChildAdapterPosition(view) == (state.getItemCount() - 1)) {
                outRect.bottom = 150;
                outRect.top = 0;
            }
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = 20;
                outRect.bottom = 0;
            }

        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getAllConfessionByUser();
        }
    };

    private void getAllConfessionByUser(){
        // The spinner is switched on here so both pull-to-refresh and programmatic reloads show
        // it; only the all-confessions success callback turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        ServerUtil.getAllConfesstionByUser(mUser.getUserId(), new OnGetConfessionListener() {
            @Override
            public void onGetConfessionSucces(Confession confession) {
            }
            @Override
            public void onGetAllConfessionSuccess(List<Confession> mList) {
                // A null or empty reply shows the no-topic toast but still clears the list, so
                // removed entries disappear.
                if(mList == null || mList.size() == 0){
                    Toast.makeText(getApplicationContext(), getString(R.string.user_no_topic), Toast.LENGTH_SHORT).show();
                }
                mListConfess.clear();
                if (mList != null) {
                    mListConfess.addAll(mList);
                }
                adapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void onNewOrEditConfession(final Confession confess){
        // Offline, an info dialog is shown and nothing is launched.
        if (!AppUtils.checkInternetConnect(this)) {
            AlertDialogUtils.showAlertDialog(this, "",
                    getString(R.string.mss_request_internet),
                    "Ok",
                    "", false, new Idelegate() {
                        @Override
                        public void callBack(Object value, int where) {
                            // do nothing
                        }
                    });
            return;
        }
        // The editor opens only inside the ad helper's callback, whatever value it passes. A null
        // confess sends no extra; otherwise the entry travels under "confess_input".
        MyAdmobController.showAdsFullBeforeDoAction(new Idelegate() {
            @Override
            public void callBack(Object value, int where) {
                Intent in = new Intent(UserAllConfessionActivity.this, InputConfessionActivity.class);
                if (confess != null) {
                    in.putExtra("confess_input", confess);
                }
                startActivityForResult(in, AppConfig.REQUEST_CODE_INPUT_CONFESS_ACTIVITY);
            }
        });
    }
}
