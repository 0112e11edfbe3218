/*
 * Shows the members authorized on one lock in two lists, admins and users, and reloads them from
 * the server. onCreateView reads the key id from the arguments and resolves the key, init wires
 * the views and the receiver, and getUserData does the fetch. Pull-to-refresh, the static
 * isRefresh flag checked in onResume, and a "KEY_AUTH_QUIT_BROADCAST" broadcast all lead to the
 * same fetch. Each successful response replaces mAuthList and re-splits it by allow_auth into
 * mAdminList and mUserList, and updateAuthListView then chooses between the empty view and the
 * lists. Tapping a member opens its detail screen, and the add buttons and the expired-user entry
 * open other screens with this fragment's arguments.
 */
package cn.lorbevio.locker.newble.locker.member;

import cn.lorbevio.locker.newble.manager.NewBleAddUserActivity;
import cn.lorbevio.locker.newble.manager.AuthMemberListAdapter;
import cn.lorbevio.locker.newble.manager.AuthMemberBean;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.first.locker.member.ListViewScrollView;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.PullRefreshHelper;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;

import org.xutils.http.RequestParams;

public class NewBleUserFragment extends BaseFragment {

    /**
     * Static, so every instance shares it: when it is true, onResume refetches. Any success
     * callback that arrives while the fragment is added clears it, even when the server returns an
     * error code.
     */
    public static boolean isRefresh = false;

    private View mRootView;
    private TextView mOutDateText;
    private Key mKey;
    private String mKeyId;
    private String mLockId;
    private PullToRefreshScrollView mZeroView;
    private PullToRefreshScrollView mListScrollView;
    private View mListLayout;
    private ListViewScrollView mAdminListView;
    private ListViewScrollView mUserListView;
    private View mAddGatewayLarge;
    private View mAddGatewaySmall;
    private AuthMemberListAdapter mAdminAdapter;
    private AuthMemberListAdapter mUserAdapter;
    private ArrayList<AuthMemberBean> mAuthList;
    private ArrayList<AuthMemberBean> mAdminList;
    private ArrayList<AuthMemberBean> mUserList;
    /**
     * On the quit broadcast it waits 250 ms before refetching, and it skips the fetch if the
     * fragment is no longer added by then.
     */
    private BroadcastReceiver mAuthUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "KEY_AUTH_QUIT_BROADCAST".equals(intent.getAction())) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            getUserData();
                        }
                    }
                }, 250);
            }
        }
    };

    @Override
    public String getFragmentTitle() {
        return getString(R.string.locker_home_member_manager);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is cached across view recreation. On first creation, init registers the
        // receiver. When the view is reused, it is returned as it is and only the receiver is
        // registered again, because onDestroyView unregistered it.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_newble_user, null);
            Bundle bundle = getArguments();
            if (bundle != null) {
                mKeyId = bundle.getString("PARAM_KEY_ID");
                if (!StringUtils.isBlank(mKeyId)) {
                    mKey = KeyManager.getInstance().getKeyById(mKeyId);
                }
            }
            init();
            // Without a resolved key, mLockId stays null and no fetch is made here, but later
            // refresh triggers still call getUserData.
            if (mKey != null) {
                mLockId = mKey.getLockerId();
                getUserData();
            }
        } else {
            try {
                getActivity().registerReceiver(mAuthUpdateReceiver, new IntentFilter("KEY_AUTH_QUIT_BROADCAST"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Wrapped because unregisterReceiver throws if the receiver is not currently registered,
        // for example when registration failed earlier.
        try {
            getActivity().unregisterReceiver(mAuthUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isRefresh) {
            getUserData();
        }
    }

    /**
     * Posts lock_id with expired_flag "N" to USER_LIST. Both callbacks return early when the
     * fragment is detached, since getString and the views would no longer be usable.
     */
    private void getUserData() {
        String url = ApiUrls.USER_LIST;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mLockId);
        params.addBodyParameter("expired_flag", "N");
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                if (!isAdded()) {
                    return;
                }
                isRefresh = false;
                mZeroView.onRefreshComplete();
                mListScrollView.onRefreshComplete();
                LogUtils.d("result = " + result);
                ApiResponse response = new ApiResponse(result);
                // Only this code takes the success branch, where the whole result string is parsed
                // again as an AuthMemberBean whose getData holds the members.
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    AuthMemberBean authMemberBean = JSON.parseObject(result, AuthMemberBean.class);
                    if (authMemberBean != null && authMemberBean.getData() != null) {
                        // The lists are cleared and refilled in place, so the item click handlers,
                        // which index mAdminList and mUserList, see the same order the adapters
                        // are given.
                        mAuthList.clear();
                        mAuthList.addAll(authMemberBean.getData());
                        mAdminList.clear();
                        mUserList.clear();
                        // Members allowed to grant access are listed as admins
                        for (AuthMemberBean item : mAuthList) {
                            // Any value other than exactly "Y", null included, goes to users:
                            // flags Y, N, null give one admin and two users, in server order.
                            if ("Y".equals(item.getAllow_auth())) {
                                mAdminList.add(item);
                                continue;
                            }
                            mUserList.add(item);
                        }
                        updateAuthListView();
                    }
                } else {
                    // With any other code, the server's message is shown in a dialog. The spinners
                    // were already stopped above, and the lists keep their previous contents.
                    LogUtils.d("GLF error msg = " + response.getMessage());
                    showDialog(response.getMessage());
                }
            }

            // Handled as a failure: it stops both spinners and shows the network-exception dialog.
            // This callback leaves isRefresh as it is.
            @Override
            public void onFinished(String error) {
                if (!isAdded()) {
                    return;
                }
                mZeroView.onRefreshComplete();
                mListScrollView.onRefreshComplete();
                showDialog(getString(R.string.wifi_exception));
            }
        });
    }

    private void init() {
        // mAuthList is only created when missing, while the admin and user lists are always new
        // instances that the adapters below are built on.
        if (mAuthList == null) {
            mAuthList = new ArrayList<>();
        }
        mAdminList = new ArrayList<>();
        mUserList = new ArrayList<>();
        // Both pull-to-refresh containers stretch their inner ScrollView to fill the viewport, so
        // short content still covers the screen. Both share refreshListener.
        mZeroView = (PullToRefreshScrollView) mRootView.findViewById(R.id.nbf_zero_user_area);
        ((ScrollView) mZeroView.getRefreshableView()).setFillViewport(true);
        PullRefreshHelper.setup(getActivity(), mZeroView);
        mListScrollView = (PullToRefreshScrollView) mRootView.findViewById(R.id.nbf_refresh_scroll);
        ((ScrollView) mListScrollView.getRefreshableView()).setFillViewport(true);
        PullRefreshHelper.setup(getActivity(), mListScrollView);
        mListLayout = mRootView.findViewById(R.id.nbf_list_area);
        mAdminListView = (ListViewScrollView) mRootView.findViewById(R.id.nbf_admin_list);
        mUserListView = (ListViewScrollView) mRootView.findViewById(R.id.nbf_user_list);
        mAddGatewayLarge = mRootView.findViewById(R.id.nbf_add_btn_large);
        mAddGatewaySmall = mRootView.findViewById(R.id.nbf_add_btn_small);
        mOutDateText = (TextView) mRootView.findViewById(R.id.nbf_outdata_user);

        mOutDateText.setOnClickListener(itemClick);
        mAddGatewayLarge.setOnClickListener(itemClick);
        mAddGatewaySmall.setOnClickListener(itemClick);

        mAddGatewayLarge.setBackgroundResource(R.drawable.button_selector);
        mAddGatewaySmall.setBackgroundResource(R.drawable.button_selector);
        mAdminAdapter = new AuthMemberListAdapter(getActivity(), mAdminList);
        // The admin list shows the red circle marker and the user list does not.
        mAdminAdapter.setShowRedCircle(true);
        mAdminListView.setAdapter(mAdminAdapter);

        mAdminListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                StatisticUtil.onEvent(AnalyticsEvents.SEE_USER_DETAILS, null);

                // The id is used to index mAdminList, not the position, so the adapter's item ids
                // must equal indexes into that list. Negative ids return before any lookup.
                if (id < 0) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("auth_member", mAdminList.get((int) id));
                bundle.putString("PARAM_KEY_ID", mKeyId);
                ActivityUtils.startActivity(getActivity(), NewBleUserDetailActivity.class, bundle);
            }
        });
        mUserAdapter = new AuthMemberListAdapter(getActivity(), mUserList);
        mUserAdapter.setShowRedCircle(false);
        mUserListView.setAdapter(mUserAdapter);

        mUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                StatisticUtil.onEvent(AnalyticsEvents.SEE_USER_DETAILS, null);
                // Same rule as the admin list: the id must be an index into mUserList.
                if (id < 0) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("auth_member", mUserList.get((int) id));
                bundle.putString("PARAM_KEY_ID", mKeyId);
                ActivityUtils.startActivity(getActivity(), NewBleUserDetailActivity.class, bundle);
            }
        });

        mZeroView.setOnRefreshListener(refreshListener);
        mListScrollView.setOnRefreshListener(refreshListener);

        // Registration happens only on first creation. Later recreated views register again in
        // onCreateView.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("KEY_AUTH_QUIT_BROADCAST");
            getActivity().registerReceiver(mAuthUpdateReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When there are no members at all, the zero view is shown and the method returns without
     * refreshing the adapters. Otherwise each section is hidden when it is empty: two admins and
     * no users show the admin section and hide the user section.
     */
    private void updateAuthListView() {
        if (mAuthList.size() <= 0) {
            mZeroView.setVisibility(View.VISIBLE);
            mListLayout.setVisibility(View.GONE);
            return;
        } else {
            mZeroView.setVisibility(View.GONE);
            mListLayout.setVisibility(View.VISIBLE);
        }
        if (mAdminList.size() <= 0) {
            mRootView.findViewById(R.id.nbf_admin_layout).setVisibility(View.GONE);
        } else {
            mRootView.findViewById(R.id.nbf_admin_layout).setVisibility(View.VISIBLE);
        }
        if (mUserList.size() <= 0) {
            mRootView.findViewById(R.id.nbf_user_layout).setVisibility(View.GONE);
        } else {
            mRootView.findViewById(R.id.nbf_user_layout).setVisibility(View.VISIBLE);
        }
        mAdminAdapter.resetNodeList(mAdminList);
        mAdminAdapter.notifyDataSetChanged();
        mUserAdapter.resetNodeList(mUserList);
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Refetches the members and asks the host activity to reload expired users. If the host is
     * another activity, the cast throws, the exception is logged, and the member fetch still goes
     * ahead.
     */
    PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {

        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
            getUserData();
            try {
                ((NewBleMemberManagerActivity) getActivity()).getOutDateUserData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    SafeClickListener itemClick = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View v) {
            // ADD_USER_ENTRY is logged for every click, including the expired-user entry, which
            // also logs EXPIRED_USER_ENTRY. Each target screen receives this fragment's own
            // arguments, so it gets the same PARAM_KEY_ID.
            StatisticUtil.onEvent(AnalyticsEvents.ADD_USER_ENTRY, null);
            switch (v.getId()) {
                case R.id.nbf_add_btn_large:
                case R.id.nbf_add_btn_small:
                    ActivityUtils.startActivity(getActivity(), NewBleAddUserActivity.class, getArguments());
                    break;
                case R.id.nbf_outdata_user:
                    StatisticUtil.onEvent(AnalyticsEvents.EXPIRED_USER_ENTRY, null);
                    ActivityUtils.startActivity(getActivity(), NewBleExpiredUserListActivity.class, getArguments());
                    break;
                default:
                    break;
            }
        }
    };
}
