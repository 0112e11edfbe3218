/*
 * Shows two password lists for one lock, both from the same endpoint with search_pwd_type "1" or
 * "2". Each list shows at most three entries and reveals its "more" link when the server returns
 * more. It also fetches the lock details to store a status value on the key. onCreateView inflates
 * and caches the root view once and resolves the key from the arguments. init then wires the
 * views, creates the adapters and starts all three requests. The static flags let a reload be
 * requested for the next onResume. When both lists are empty, a send-password layout replaces the
 * list layout. Clicks open the detail, full-list or send screens, passing only the key id.
 */
package cn.lorbevio.locker.newble.manager;

import cn.lorbevio.locker.newble.locker.password.PeriodPwdDetailActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.first.locker.member.ListViewScrollView;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.http.RequestParams;

public class NewBlePwdFragment extends BaseFragment {

    PwdOneListAdaper mOneAdapter;

    PwdPeriodListAdaper mPeriodAdapter;
    PullToRefreshScrollView mRefresh;
    private ListViewScrollView mOneListView;
    private View mMoreOneText;
    View mMoreOneLaoyut;
    private View mMorePeriodText;
    View mMorePeriodLayout;
    private TextView mUserTextView;
    private TextView mPwdTextView;

    private ListViewScrollView mPeriodListView;

    private View mUserLayout, mTabIndicator;

    private View mPwdLayout;
    private int mUserX;
    private int mPwdX;
    private int mRippleColor;

    /**
     * Cached so that a later onCreateView returns the same view and init runs only once per
     * fragment instance.
     */
    private View mRootView = null;

    ArrayList<PwdBean> mOneList;
    ArrayList<PwdBean> mPeriodList;

    private View mSendPwd;
    private View mSmallSendPwd;
    View start_end_tip;

    private View mSendLayout;
    private View mPwdDataLayout;

    Key mKey;
    String mKeyId;
    private String mLockId;

    /**
     * Static, so shared by every instance of this fragment; onResume reloads the list whose flag
     * is true. A success callback resets the flag while the fragment is attached, whatever the
     * response code; a network failure leaves it set.
     */
    public static boolean isRefreshOneList = false;
    public static boolean isRefreshPeriodList = false;

    public NewBlePwdFragment() {
    }

    /**
     * 得到锁的详情
     */
    private void getLockerDetail() {
        // The response goes to mSubmitCallback.
        final String url = ApiUrls.LOCK_DETAIL;
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", mKey.getLockerId());

        ApiClient.request(url, params, mSubmitCallback);
    }

    private ResponseCallback mSubmitCallback = new ResponseCallback() {
        @Override
        public void onSucc(String str) {
            // Responses can arrive after the fragment is detached; the guard skips all work in
            // that case.
            if (isAdded()) {
                ApiResponse parser = new ApiResponse(str);
                if ("HH0000".equalsIgnoreCase(parser.getCode())) {
                    // Reads data.comu_status from the JSON, stores it on the key through
                    // setLockerUserId, then saves the key through KeyManager. Failures are ignored
                    // silently.
                    String comuId = parser.getJson().getJSONObject("data").getString("comu_status");
                    mKey.setLockerUserId(comuId);
                    KeyManager.getInstance().updateKey(mKey);
                }
            }
        }

        @Override
        public void onfailed(String str) {
        }

    };

    /**
     * Loads the list requested with search_pwd_type "1" into mOneList; same flow as getPeriodList
     * apart from the start/end tip.
     */
    final void getOneList() {
        final String url = ApiUrls.PWD_LIST;
        RequestParams params = new RequestParams();

        params.addBodyParameter("lock_id", mLockId);
        params.addBodyParameter("search_pwd_type", "1");

        ApiClient.request(url, params, new ResponseCallback() {

            @Override
            public void onSucc(String str) {
                if (isAdded()) {
                    mRefresh.onRefreshComplete();
                    isRefreshOneList = false;

                    ApiResponse parser = new ApiResponse(str);
                    if ("HH0000".equalsIgnoreCase(parser.getCode())) {
                        PwdBean bean = JSON.parseObject(str, PwdBean.class);
                        if (bean != null && bean.getData() != null) {
                            mOneList.clear();
                            // Truncates to the first three entries. Example: 5 returned gives
                            // indices 0 to 2 and shows the "more" layout; exactly 3 are all kept
                            // and the layout is hidden.
                            if (bean.getData().size() > 3) {
                                for (int i = 0; i <= 2; i++) {
                                    mOneList.add(bean.getData().get(i));
                                }
                                mMoreOneLaoyut.setVisibility(View.VISIBLE);
                            } else {
                                mOneList.addAll(bean.getData());
                                mMoreOneLaoyut.setVisibility(View.GONE);
                            }
                            // Runs after this list is refilled, so the empty check sees the new
                            // contents of this list together with the current contents of the
                            // other one.
                            updateAuthListView();
                            mOneAdapter.resetNodeList(mOneList);
                            mOneAdapter.notifyDataSetChanged();
                        }
                    } else {
                        LogUtils.d("GLF error msg = " + parser.getMessage());
                        showDialog(parser.getMessage());
                    }
                }
            }

            @Override
            public void onfailed(String str) {
                if (isAdded()) {
                    mRefresh.onRefreshComplete();
                    showDialog(getString(R.string.wifi_exception));
                }
            }
        });
    }

    /**
     * Loads the list requested with search_pwd_type "2" into mPeriodList, with the same
     * three-entry truncation.
     */
    final void getPeriodList() {
        final String url = ApiUrls.PWD_LIST;
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", mLockId);
        params.addBodyParameter("search_pwd_type", "2");

        ApiClient.request(url, params, new ResponseCallback() {

            @Override
            public void onSucc(String str) {
                if (isAdded()) {
                    mRefresh.onRefreshComplete();
                    isRefreshPeriodList = false;

                    ApiResponse parser = new ApiResponse(str);
                    if ("HH0000".equalsIgnoreCase(parser.getCode())) {
                        PwdBean bean = JSON.parseObject(str, PwdBean.class);
                        if (bean != null && bean.getData() != null) {
                            mPeriodList.clear();
                            if (bean.getData().size() > 3) {
                                for (int i = 0; i <= 2; i++) {
                                    mPeriodList.add(bean.getData().get(i));
                                }
                                mMorePeriodLayout.setVisibility(View.VISIBLE);
                            } else {
                                mPeriodList.addAll(bean.getData());
                                mMorePeriodLayout.setVisibility(View.GONE);
                            }

                            updateAuthListView();
                            mPeriodAdapter.resetNodeList(mPeriodList);
                            mPeriodAdapter.notifyDataSetChanged();
                            // The start/end time hint is shown only while the period list has at
                            // least one entry.
                            if (mPeriodList.size() > 0) {
                                start_end_tip.setVisibility(View.VISIBLE);
                            } else {
                                start_end_tip.setVisibility(View.GONE);
                            }

                        }
                    } else {
                        LogUtils.d("GLF error msg = " + parser.getMessage());
                        showDialog(parser.getMessage());
                    }
                }
            }

            @Override
            public void onfailed(String str) {
                if (isAdded()) {
                    mRefresh.onRefreshComplete();
                    showDialog(getString(R.string.wifi_exception));
                }
            }
        });
    }

    /**
     * Each adapter gets the same list instance that the callbacks later clear and refill. A click
     * uses the adapter-reported id, cast to int, as the list index; negative ids are ignored.
     */
    private void initListData() {
        mOneAdapter = new PwdOneListAdaper(getActivity(), mOneList);
        mOneListView.setAdapter(mOneAdapter);

        mPeriodAdapter = new PwdPeriodListAdaper(getActivity(), mPeriodList);
        mPeriodListView.setAdapter(mPeriodAdapter);
        mOneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id >= 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("auth_member", mOneList.get((int) id));
                    bundle.putString("PARAM_KEY_ID", mKeyId);
                    ActivityUtils.startActivity(getActivity(), OnePwdDetailActivity.class, bundle);
                }
            }
        });
        mPeriodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id >= 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("auth_member", mPeriodList.get((int) id));
                    bundle.putString("PARAM_KEY_ID", mKeyId);
                    ActivityUtils.startActivity(getActivity(), PeriodPwdDetailActivity.class, bundle);
                }
            }
        });

    }

    private void initRefresh() {
        mRefresh = (PullToRefreshScrollView) mRootView.findViewById(R.id.npf_refresh);
        ((ScrollView) mRefresh.getRefreshableView()).setFillViewport(true);
        ILoadingLayout proxy = mRefresh.getLoadingLayoutProxy();
        proxy.setTextTypeface(ActivityUtils.getTypeface(getActivity()));
        proxy.setLoadingDrawable(getResources().getDrawable(R.drawable.goplus_progress_small));
        // A pull starts both list requests; each response calls onRefreshComplete, so whichever
        // arrives first stops the indicator.
        mRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getOneList();
                getPeriodList();
            }
        });


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a repeated call the cached view is returned without re-reading the arguments or
        // reloading.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_pwd_new_ble, null);
            Bundle bundle = getArguments();
            if (bundle != null) {
                mKeyId = bundle.getString("PARAM_KEY_ID");
                // The key and lock id are resolved only for a non-empty key id; every request
                // below sends mLockId.
                if (!StringUtils.isEmpty(mKeyId)) {
                    mKey = KeyManager.getInstance().getKey(mKeyId);
                    mLockId = mKey.getLockerId();
                }
            }

            init();
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only the lists another screen has flagged; the flags are reset by each list's
        // success callback.
        if (isRefreshOneList) {
            getOneList();
        }
        if (isRefreshPeriodList) {
            getPeriodList();
        }
    }

    @Override
    public String getFragmentTitle() {
        return "用户/密码管理";
    }

    /**
     * The order matters. The lists must exist before initListData hands them to the adapters, and
     * initRefresh must set mRefresh before the loads, because their callbacks call
     * mRefresh.onRefreshComplete.
     */
    public void init() {

        //初始化数据
        if (mOneList == null) {
            mOneList = new ArrayList<PwdBean>();
        }
        if (mPeriodList == null) {
            mPeriodList = new ArrayList<PwdBean>();
        }

        //寻找控件
        mSendPwd = mRootView.findViewById(R.id.send_pwd_iv);
        mSmallSendPwd = mRootView.findViewById(R.id.npf_send_pwd);
        mSmallSendPwd.setOnClickListener(mPwdClick);
        mSendPwd.setOnClickListener(mPwdClick);
        ViewUtils.setRipple(mSendPwd, mRippleColor);

        mSendLayout = mRootView.findViewById(R.id.sen_pwd_ll);
        mPwdDataLayout = mRootView.findViewById(R.id.pwd_data_ll);

        mOneListView = (ListViewScrollView) mRootView.findViewById(R.id.npf_one_listview);
        mPeriodListView = (ListViewScrollView) mRootView.findViewById(R.id.npf_period_list);

        mMoreOneLaoyut = mRootView.findViewById(R.id.more_one_layout);
        mMoreOneText = mRootView.findViewById(R.id.more_one_text);

        mMorePeriodLayout = mRootView.findViewById(R.id.more_period_layout);
        mMorePeriodText = mRootView.findViewById(R.id.more_period_text);

        start_end_tip = mRootView.findViewById(R.id.start_end_time_text);

        // Both "more" texts share mPwdClick, which tells them apart by view id.
        mMoreOneText.setOnClickListener(mPwdClick);
        mMorePeriodText.setOnClickListener(mPwdClick);

        initRefresh();
        initListData();
        getOneList();
        getPeriodList();

        getLockerDetail();//获取锁的详情

    }

    /**
     * Shows the send-password layout only when both lists are empty, and the data layout
     * otherwise. Until a list response arrives, the visibility from the layout file stays.
     */
    final void updateAuthListView() {
        if (mOneList.size() <= 0 && mPeriodList.size() <= 0) {
            mSendLayout.setVisibility(View.VISIBLE);
            mPwdDataLayout.setVisibility(View.GONE);
        } else {
            mSendLayout.setVisibility(View.GONE);
            mPwdDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every target screen gets a bundle holding only the key id. Both send-password views open the
     * same screen and log SEND_PWD; any other id falls through and does nothing.
     */
    private View.OnClickListener mPwdClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", mKeyId);
            switch (v.getId()) {
                case R.id.send_pwd_iv:
                case R.id.npf_send_pwd:
                    StatisticUtil.onEvent(AnalyticsEvents.SEND_PWD, null);
                    ActivityUtils.startActivity(getActivity(), SendPwdActivity.class, bundle);
                    break;
                case R.id.more_one_text:
                    ActivityUtils.startActivity(getActivity(), OnePwdListActivity.class, bundle);
                    break;
                case R.id.more_period_text:
                    ActivityUtils.startActivity(getActivity(), PeriodPwdListActivity.class, bundle);
                    break;
            }
        }

    };

}
