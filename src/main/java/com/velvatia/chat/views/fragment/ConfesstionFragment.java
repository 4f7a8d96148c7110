/*
 * Shows the logged-in user's feed of confessions in a pull-to-refresh list, loaded through
 * ServerUtil, with paging when the list is scrolled to the bottom, and buttons to add, edit or
 * remove a confession. onCreate resolves the user, and onViewCreated wires the views only when a
 * user was found. mListConfess is the one list shared with the adapter: getAllConfession replaces
 * its contents, and getMoreConfession appends the page after the lastKey cursor. Edits, removals
 * and results from other activities all end by reloading the whole list after a fixed delay.
 */
package com.velvatia.chat.views.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velvatia.chat.AppConfig;
import com.velvatia.chat.MyApplication;
import com.velvatia.chat.R;
import com.velvatia.chat.adapters.ConfesstionAdapter;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.ads.MyAdmobController;
import com.velvatia.chat.duy_update.OnEditOrAskRemoveConfession;
import com.velvatia.chat.listener.OnAcceptTooltip;
import com.velvatia.chat.listener.OnGetConfessionListener;
import com.velvatia.chat.models.Confession;
import com.velvatia.chat.models.User;
import com.velvatia.chat.utils.AlertDialogUtils;
import com.velvatia.chat.utils.AppUtils;
import com.velvatia.chat.utils.ServerUtil;
import com.velvatia.chat.views.activity.InputConfessionActivity;
import com.velvatia.chat.views.activity.MainActivity;
import com.velvatia.chat.views.activity.UserAllConfessionActivity;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.List;

public class ConfesstionFragment extends Fragment {
    private static final String TAG = ConfesstionFragment.class.getSimpleName();
    private FloatingActionButton mBtnNewConfesstion;
    private RecyclerView mRcvConfesstion;
    private Context mContext;
    private User mUser;
    private ConfesstionAdapter adapter;
    private ArrayList<Confession> mListConfess;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MainActivity mActivity;
    /**
     * Offsets are in pixels: the first item gets 20 on top and the last item gets 150 below. With
     * a single item both checks match, and the second one wins: for item count 1 at position 0,
     * bottom is first set to 150, then reset to 0, leaving top 20 and bottom 0.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
                // extra space below the last item
                outRect.bottom = 150;
                outRect.top = 0;
            }
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = 20;
                outRect.bottom = 0;
            }

        }
    };
    /**
     * Time of the last loaded confession, parsed with Long.parseLong in both load callbacks, so a
     * time string that isn't a number throws NumberFormatException there.
     */
    private long lastConfessTime = 0;
    /**
     * Id of the last loaded confession and the paging cursor sent with getMoreConfession. It stays
     * empty until a load returns at least one item, and an empty result leaves it unchanged.
     */
    private String lastKey = "";
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getAllConfession();
        }
    };

    public ConfesstionFragment() {
    }

    public static Fragment newInstance() {
        return new ConfesstionFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // mActivity stays null under any other host, and then accepting the tooltip skips the next
        // guide step.
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getUser_2 is tried first, and the stored user is read only when it returns null.
        mUser = MyApplication.getInstance().getUser_2();
        if (mUser == null) {
            // Falls back to the stored user when the application holds none. If both are null,
            // only a toast is shown and the view is left unset.
            mUser = AppUtils.getUser(mContext);
        }
        if (mUser == null) {
            Toast.makeText(mContext, "You are not login", Toast.LENGTH_SHORT).show();
            return;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confesstion, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRcvConfesstion = (RecyclerView) view.findViewById(R.id.rcv_confession);
        mBtnNewConfesstion = (FloatingActionButton) view.findViewById(R.id.btn_new_confesstion);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
        // Without a user, the views are looked up but get no adapter, listeners or load.
        // mListConfess and adapter stay null.
        if (mUser == null) {
            return;
        }
        mBtnNewConfesstion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewOrEditConfession(null);
            }
        });
        mRcvConfesstion.setHasFixedSize(true);
        mRcvConfesstion.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Final so that the adapter and the removal callback below can capture it.
        final String userId = mUser.getUserId();
        mListConfess = new ArrayList<>();
        // The adapter is given mListConfess itself, so the loads change that object in place and
        // call notifyDataSetChanged. Assigning a new list to the field would leave the adapter
        // showing the old one.
        adapter = new ConfesstionAdapter(getContext(), mListConfess, userId, new OnEditOrAskRemoveConfession() {
            @Override
            public void onOpenEditConfession(Confession confess) {
                onNewOrEditConfession(confess);
            }

            @Override
            public void onAskRemoveConfession(final Confession confess) {
                AlertDialogUtils.showAlertDialog(getActivity(), "", getString(R.string.confession_ask_remove), getString(R.string.alert_yes), getString(R.string.alert_no), true, new Idelegate() {
                    @Override
                    public void callBack(Object value, int where) {
                        // Only the value "ok" triggers removal. Any other callback value, such as
                        // the "no" choice, does nothing.
                        if (String.valueOf(value).equals("ok")) {
                            //server
                            ServerUtil.removeConfession(getContext(), userId, confess);
                            // The reload isn't tied to removeConfession finishing. It simply runs
                            // 1000 ms later and shows whatever the server returns at that moment.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getAllConfession();
                                }
                            }, 1000);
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

        mRcvConfesstion.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The checks are ordered: being unable to scroll up counts as the top even when
                // the list also can't scroll down. So when all items fit on screen, the top branch
                // always wins and no further page is requested.
                if (!recyclerView.canScrollVertically(-1)) {
                    onScrolledToTop();
                } else if (!recyclerView.canScrollVertically(1)) {
                    onScrolledToBottom();
                } else if (dy < 0) {
                    onScrolledUp();
                } else if (dy > 0) {
                    onScrolledDown();
                }
            }

            public void onScrolledUp() {
            }

            public void onScrolledDown() {
            }

            public void onScrolledToTop() {
            }

            // This fires on every scroll event that reaches the bottom, so several requests can go
            // out with the same cursor. The cursor check in the callback keeps only the first
            // answer.
            public void onScrolledToBottom() {
                //load more;
                getMoreConfession();
            }
        });

        // The first load starts here, after the adapter and refresh listener are set, because its
        // callback uses both.
        getAllConfession();
        showTooltip();



    }

    public void showTooltip() {
        // The tooltip shows on each view creation until it is accepted. Only onAccept saves the
        // "guilde_confess" flag.
        boolean isShow = AppUtils.getBool(mContext, "guilde_confess");
        if (!isShow) {
            AppUtils.showTooltip(mContext, mBtnNewConfesstion, getString(R.string.tooltip_add_new_confession), new OnAcceptTooltip() {
                @Override
                public void onAccept() {
                    AppUtils.saveBool(mContext, "guilde_confess", true);
                    if (mActivity != null) {
                        mActivity.nextGuide();
                    }
                }
            });
        }
    }

    private void getAllConfession() {
        // The spinner is switched off again only in onGetAllConfessionSuccess.
        mSwipeRefreshLayout.setRefreshing(true);
        ServerUtil.getAllConfesstion(new OnGetConfessionListener() {
            @Override
            public void onGetConfessionSucces(Confession confession) {

            }

            @Override
            public void onGetAllConfessionSuccess(List<Confession> mList) {
                // Replaces the contents in place rather than the list object (see the adapter
                // note), then moves the cursor to the last item of the fresh list.
                mListConfess.clear();
                mListConfess.addAll(mList);
                if (!mListConfess.isEmpty()) {
                    lastConfessTime = Long.parseLong(mListConfess.get(mListConfess.size() - 1).getTime());
                    lastKey = mListConfess.get(mListConfess.size() - 1).getConfesstionId();
                }
                adapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void getMoreConfession() {
        // The cursor is captured at request time so the callback can tell whether another load has
        // moved lastKey since.
        final String cursor = lastKey;
        ServerUtil.getMoreConfesstion(new OnGetConfessionListener() {
            @Override
            public void onGetConfessionSucces(Confession confession) {

            }

            @Override
            public void onGetAllConfessionSuccess(List<Confession> mList) {
                // A page is kept only while its cursor is still the last one loaded: a repeated
                // bottom scroll or a refresh meanwhile has moved it.
                if (!cursor.equals(lastKey)) {
                    return;
                }
                // The page starts at the cursor itself, which is already shown.
                if (!mList.isEmpty() && mList.get(0).getConfesstionId().equals(lastKey)) {
                    // Modifies the list handed over by ServerUtil. For example, if the feed ends
                    // at "k9" and the page is [k9, k10, k11], then k9 is dropped, k10 and k11 are
                    // appended, and lastKey becomes k11. If the page is only [k9], nothing is
                    // appended and the cursor stays k9.
                    mList.remove(0);
                }
                mListConfess.addAll(mList);
                if (!mListConfess.isEmpty()) {
                    lastConfessTime = Long.parseLong(mListConfess.get(mListConfess.size() - 1).getTime());
                    lastKey = mListConfess.get(mListConfess.size() - 1).getConfesstionId();
                }
                adapter.notifyDataSetChanged();

            }
        }, lastKey);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void onNewOrEditConfession(final Confession confess) {
        // Offline, a single-button dialog is shown and neither the ad nor the editor opens.
        boolean isConnect = AppUtils.checkInternetConnect(getActivity());
        if (!isConnect) {
            AlertDialogUtils.showAlertDialog(getActivity(), "", getString(R.string.mss_request_internet), "Ok", "", false, new Idelegate() {
                @Override
                public void callBack(Object value, int where) {

                }
            });
            return;
        }
        // The editor is launched from the ad controller's callback, so it opens only when that
        // callback runs.
        MyAdmobController.showAdsFullBeforeDoAction(new Idelegate() {
            @Override
            public void callBack(Object value, int where) {
                Intent in = new Intent(getContext(), InputConfessionActivity.class);
                if (confess != null) {
                    // With the "confess_input" extra the editor gets an existing confession to
                    // edit. Without it, it starts a new one.
                    in.putExtra("confess_input", confess);
                }
                // The request code must match the first branch in onActivityResult for the list to
                // reload.
                startActivityForResult(in, AppConfig.REQUEST_CODE_INPUT_CONFESS_ACTIVITY);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every handled result reloads the whole list after a fixed delay: 500 ms for the editor,
        // and 2000 ms for the crop and for the user's confession list. For that list, the reload
        // happens only when the result code is RESULT_CODE_CHANGE_AVA or
        // RESULT_CODE_CHANGE_CONFESSION, not RESULT_OK.
        if (requestCode == AppConfig.REQUEST_CODE_INPUT_CONFESS_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                // The reload runs 500 ms after the editor returns RESULT_OK. Other result codes,
                // such as a cancel, leave the list as is.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAllConfession();
                    }
                }, 500);

            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAllConfession();
                    }
                }, 2000);
            }

        } else if (requestCode == AppConfig.REQUEST_CODE_USER_ALLCONFESS_ACTIVITY) {
            // Any other result code from the user's confession list, including RESULT_OK, leaves
            // the feed unchanged.
            if (resultCode == UserAllConfessionActivity.RESULT_CODE_CHANGE_AVA ||
                    resultCode == UserAllConfessionActivity.RESULT_CODE_CHANGE_CONFESSION) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAllConfession();
                    }
                }, 2000);
            }

        }
    }


}
