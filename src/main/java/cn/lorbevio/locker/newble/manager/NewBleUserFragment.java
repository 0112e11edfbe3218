/*
 * Shows the members of one lock in two lists, those whose allow_auth flag is Y and everyone else,
 * and marks whether expired members exist. onCreateView resolves the key from the PARAM_KEY_ID
 * argument, takes its locker id and fires two USER_LIST requests. The one with expired_flag N
 * refills the shared lists and adapters, or shows an empty-state view. The one with expired_flag Y
 * only recolors the expired-members link and sets whether it is clickable. Pull-to-refresh, a
 * KEY_AUTH_QUIT_BROADCAST intent and the static flags checked in onResume trigger reloads, and
 * taps open the detail, add-user and expired-user screens with the key id.
 */
package cn.lorbevio.locker.newble.manager;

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

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.PullRefreshHelper;
import cn.lorbevio.locker.first.locker.member.ListViewScrollView;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;

public class NewBleUserFragment extends BaseFragment {
    /**
     * Static, so another screen can set it to ask for a member reload on the next onResume; only a
     * successful response that arrives while attached clears it.
     */
    public static boolean isRefresh = false;
    /**
     * Same pattern as isRefresh, but for the expired-members check done by getOutDateUserData.
     */
    public static boolean isRefreshOutData = false;

    private View mRootView;
    /**
     * Empty-state view shown when mAuthList is empty; it and mListScrollView share refreshListener
     * and are always completed together.
     */
    PullToRefreshScrollView mZeroView;
    PullToRefreshScrollView mListScrollView;
    TextView mOutDateText;
    private View mListLayout;
    private ListViewScrollView mAdminListView;
    private ListViewScrollView mUserListView;
    private View mAddGatewayLarge;
    private View mAddGatewaySmall;
    /**
     * mAuthList holds every non-expired member from the last response; mAdminList and mUserList
     * split it and are the list objects the adapters and row click handlers use.
     */
    ArrayList<AuthMemberBean> mAuthList;
    ArrayList<AuthMemberBean> mAdminList;
    ArrayList<AuthMemberBean> mUserList;

    private AuthMemberListAdapter mAdminAdapter;
    private AuthMemberListAdapter mUserAdapter;

    /**
     * Passed on to every screen this fragment launches.
     */
    String mKeyId;
    private Key mKey;
    /**
     * Null until onCreateView finds a key; every request sends it as lock_id.
     */
    private String mLockId;

    /**
     * Only asks whether expired members exist: a non-empty data list turns the link red and
     * clickable, an empty or missing list turns it grey and unclickable. The parsed members
     * themselves are not kept.
     */
    private void getOutDateUserData(){
        String url = ApiUrls.USER_LIST;
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", mLockId);
        params.addBodyParameter("expired_flag","Y");
        ApiClient.request(url, params, new ResponseCallback() {
            @Override
            public void onSucc(String result) {
                // All view work is skipped once detached, since getActivity() returns null and
                // resources are unavailable then.
                if(isAdded()) {
                    isRefreshOutData = false;
                    mZeroView.onRefreshComplete();
                    // Both refresh views are completed because the pull may have started on either
                    // one.
                    mListScrollView.onRefreshComplete();

                    ApiResponse parser = new ApiResponse(result);
                    if ("HH0000".equalsIgnoreCase(parser.getCode())) {
                        // The whole response body is parsed as AuthMemberBean, whose data field
                        // carries the member list.
                        AuthMemberBean bean = JSON.parseObject(result, AuthMemberBean.class);
                        if (bean != null && bean.getData() != null && bean.getData().size()>0){
                            mOutDateText.setTextColor(getActivity().getResources().getColor(R.color.goplus_red));
                            mOutDateText.setClickable(true);
                        }else{
                            mOutDateText.setTextColor(getActivity().getResources().getColor(R.color.text_grey));
                            mOutDateText.setClickable(false);
                        }
                    } else {
                        LogUtils.debug("GLF error msg = " + parser.getMessage());
                        showDialog(parser.getMessage());
                    }
                }
            }

            @Override
            public void onfailed(String errMsg) {

            }
        });
    }

    /**
     * Reloads non-expired members and rebuilds the lists in place. They are cleared and refilled
     * rather than replaced, because the adapters and the row click handlers hold these same list
     * objects.
     */
    final void getUserData() {
        String url = ApiUrls.USER_LIST;
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", mLockId);
        params.addBodyParameter("expired_flag","N");
        ApiClient.request(url, params, new ResponseCallback() {
            @Override
            public void onSucc(String result) {
                if (isAdded()){
                    isRefresh = false;

                    mZeroView.onRefreshComplete();
                    mListScrollView.onRefreshComplete();

                    ApiResponse parser = new ApiResponse(result);
                    if ("HH0000".equalsIgnoreCase(parser.getCode())) {
                        AuthMemberBean bean = JSON.parseObject(result, AuthMemberBean.class);
                        // A null data list leaves the previous contents and views untouched.
                        if (bean != null && bean.getData() != null) {
                            mAuthList.clear();
                            mAuthList.addAll(bean.getData());

                            // Members allowed to authorize others go to the admin list
                            mAdminList.clear();
                            mUserList.clear();
                            // Example: members A with Y, B with N and C with null give admins [A]
                            // and users [B, C]; only an exact, case-sensitive Y counts.
                            for (AuthMemberBean b : mAuthList) {
                                if ("Y".equals(b.getAllow_auth())) {
                                    mAdminList.add(b);
                                } else {
                                    mUserList.add(b);
                                }
                            }
                            updateAuthListView();
                        }
                    } else {
                        LogUtils.debug("GLF error msg = " + parser.getMessage());
                        showDialog(parser.getMessage());
                    }
                }
            }

            // Refreshing is completed before the attachment check, and the network error is shown
            // only while attached; isRefresh stays set, so onResume retries.
            @Override
            public void onfailed(String errMsg) {
                mZeroView.onRefreshComplete();
                mListScrollView.onRefreshComplete();
                if (isAdded())
                    showDialog(getString(R.string.wifi_exception));
            }
        });
    }

    /**
     * Reloads the member list after a delay of 250 when the quit broadcast arrives; the delayed
     * task checks isAdded again because the fragment may detach while it waits.
     */
    private BroadcastReceiver mAuthUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("KEY_AUTH_QUIT_BROADCAST".equals(intent.getAction())) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded())
                                getUserData();
                        }
                    }, 250);
                }
            }
        }
    };

    /**
     * Must run before any request callback, since those touch the refresh views and the lists.
     * mAuthList is kept if it already exists, while the admin and user lists are always new.
     */
    private void init() {
        if (mAuthList == null) {
            mAuthList = new ArrayList<>();
        }
        mAdminList = new ArrayList<>();
        mUserList = new ArrayList<>();

        mZeroView = (PullToRefreshScrollView) mRootView.findViewById(R.id.nbf_zero_user_area);
        ((ScrollView)mZeroView.getRefreshableView()).setFillViewport(true);
        PullRefreshHelper.setup(getActivity(),mZeroView);
        mListScrollView = (PullToRefreshScrollView) mRootView.findViewById(R.id.nbf_refresh_scroll);
        ((ScrollView)mListScrollView.getRefreshableView()).setFillViewport(true);
        PullRefreshHelper.setup(getActivity(),mListScrollView);

        mListLayout = mRootView.findViewById(R.id.nbf_list_area);
        mAdminListView = (ListViewScrollView) mRootView.findViewById(R.id.nbf_admin_list);
        mUserListView = (ListViewScrollView) mRootView.findViewById(R.id.nbf_user_list);

        mAddGatewayLarge = mRootView.findViewById(R.id.nbf_add_btn_large);
        mAddGatewaySmall = mRootView.findViewById(R.id.nbf_add_btn_small);
        mOutDateText = (TextView)mRootView.findViewById(R.id.nbf_outdata_user);
        mOutDateText.setOnClickListener(itemClick);
        mAddGatewayLarge.setOnClickListener(itemClick);
        mAddGatewaySmall.setOnClickListener(itemClick);
        mAdminAdapter = new AuthMemberListAdapter(getActivity(), mAdminList);
        mAdminAdapter.setShowRedCircle(true);
        mAdminListView.setAdapter(mAdminAdapter);
        mAdminListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                StatisticUtil.onEvent(AnalyticsEvents.AUTH_MEMBER_ITEM, null);
                // The row id l, not the position i, is used as the index into mAdminList; rows
                // with a negative id open nothing.
                if (l >= 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("auth_member", mAdminList.get((int) l));
                    bundle.putString("PARAM_KEY_ID", mKeyId);
                    ActivityUtils.start(getActivity(), NewBleUserDetailActivity.class, bundle);
                }
            }
        });

        mUserAdapter = new AuthMemberListAdapter(getActivity(), mUserList);
        mUserAdapter.setShowRedCircle(false);
        mUserListView.setAdapter(mUserAdapter);
        mUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                StatisticUtil.onEvent(AnalyticsEvents.AUTH_MEMBER_ITEM, null);
                if (l >= 0) {
                    Bundle bundle = new Bundle();
                    // Same id-as-index lookup as the admin list, here into mUserList.
                    bundle.putSerializable("auth_member", mUserList.get((int) l));
                    bundle.putString("PARAM_KEY_ID", mKeyId);
                    ActivityUtils.start(getActivity(), NewBleUserDetailActivity.class, bundle);
                }
            }
        });

        mZeroView.setOnRefreshListener(refreshListener);
        mListScrollView.setOnRefreshListener(refreshListener);

        // A registration failure is printed and ignored, leaving the screen without
        // broadcast-driven reloads.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("KEY_AUTH_QUIT_BROADCAST");
            getActivity().registerReceiver(mAuthUpdateReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A pull reloads only the current members; the expired-members link is not rechecked by it.
     */
    PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {
        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
            getUserData();
        }
    };

    /**
     * SafeClickListener delivers the clicks through onNoMoreClick; every target screen receives
     * the key id in its bundle.
     */
    SafeClickListener itemClick = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View view) {
            Bundle b = new Bundle();
            b.putString("PARAM_KEY_ID", mKeyId);
            switch (view.getId()) {
                case R.id.nbf_add_btn_large:
                case R.id.nbf_add_btn_small:
                    ActivityUtils.start(getActivity(), NewBleAddUserActivity.class, b);
                    break;
                // setOnClickListener in init makes the text clickable, and getOutDateUserData
                // later disables it when there are no expired members.
                case R.id.nbf_outdata_user:
                    StatisticUtil.onEvent(AnalyticsEvents.EXPIRED_USER_ENTRY, null);
                    ActivityUtils.start(getActivity(), NewBleExpiredUserListActivity.class, b);
                default:
                    break;
            }
        }
    };

    /**
     * Chooses between the empty-state view and the list area from mAuthList, then hides each
     * section whose list is empty. Example: one admin and no users shows the list area with only
     * the admin section. The adapters are then pointed at the same lists and notified.
     */
    final void updateAuthListView() {
        if (mAuthList.size() <= 0) {
            mZeroView.setVisibility(View.VISIBLE);
            mListLayout.setVisibility(View.GONE);
        } else {
            mZeroView.setVisibility(View.GONE);
            mListLayout.setVisibility(View.VISIBLE);

            if(mAdminList.size() <=0){
                mRootView.findViewById(R.id.nbf_admin_layout).setVisibility(View.GONE);
            }else{
                mRootView.findViewById(R.id.nbf_admin_layout).setVisibility(View.VISIBLE);
            }
            if(mUserList.size() <=0){
                mRootView.findViewById(R.id.nbf_user_layout).setVisibility(View.GONE);
            }else{
                mRootView.findViewById(R.id.nbf_user_layout).setVisibility(View.VISIBLE);
            }

            mAdminAdapter.resetNodeList(mAdminList);
            mAdminAdapter.notifyDataSetChanged();

            mUserAdapter.resetNodeList(mUserList);
            mUserAdapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and reused, so init and the first load happen only on the first
        // call. Later calls register the receiver again, since onDestroyView unregisters it.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_newble_user, null);
            Bundle bundle = getArguments();
            if (bundle != null) {
                mKeyId = bundle.getString("PARAM_KEY_ID");
                // The key is looked up only when StringUtils rejects the id. With no key,
                // mLockId stays null and nothing is requested.
                if (!StringUtils.isMobileNumber(mKeyId))
                    mKey = KeyManager.getInstance().getKey(mKeyId);
            }
            init();
            // mKey stays null with no arguments or when the id is rejected, so no request runs and
            // the views keep their layout defaults.
            if (mKey != null) {
                mLockId = mKey.getLockerId();
                getUserData();
                getOutDateUserData();
            }
        } else {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("KEY_AUTH_QUIT_BROADCAST");
                getActivity().registerReceiver(mAuthUpdateReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
        if (isRefreshOutData) {
            getOutDateUserData();
        }
    }
}
