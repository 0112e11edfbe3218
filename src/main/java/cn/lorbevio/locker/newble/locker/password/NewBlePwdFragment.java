/*
 * Shows the one-time and periodic passwords of one lock and lets the user open the send, detail
 * and full-list screens. On creation it reads the key id argument, builds the views and adapters,
 * then requests both password lists and the lock detail. Each list response is cut to three rows
 * for its adapter, and updateAuthListView switches between the empty "send" layout and the data
 * layout. The static refresh flags are cleared after a list loads and checked again in onResume,
 * so other screens can ask for a reload. A pull-to-refresh gesture requests both lists again.
 */
package cn.lorbevio.locker.newble.locker.password;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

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
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.first.locker.member.ListViewScrollView;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;

import org.xutils.http.RequestParams;

/**
 * Holds the locally trimmed lists that back the two adapters, and the key and lock ids that every
 * request and launched screen uses.
 */
public class NewBlePwdFragment extends BaseFragment
{
    private View mRootView = null;

    private View mSendPwd;

    private View mSendLayout;
    private View mPwdDataLayout;
    private View mPwdDataOneLayout;
    private View mPwdDataPeriodLayout;

    private View mMoreOneLaoyut;

    private View mSmallSendPwd;

    private View mMoreOneText;
    private View mMorePeriodLayout;
    private View mMorePeriodText;
    private View start_end_tip;

    private ListViewScrollView mOneListView;
    private ListViewScrollView mPeriodListView;

    private PullToRefreshScrollView mRefresh;

    /**
     * Previews of at most three entries each; the adapters are handed these same list objects, so
     * they are cleared and refilled in place.
     */
    private ArrayList<PwdBean> mOneList;
    private ArrayList<PwdBean> mPeriodList;

    private Key mKey;
    private String mKeyId;
    private String mLockId;

    private PwdOneListAdaper mOneAdapter;
    private PwdPeriodListAdaper mPeriodAdapter;

    /**
     * Static so other screens can set them without a reference to this fragment; onResume reloads
     * the matching list while a flag is true, and a successful load sets it back to false.
     */
    public static boolean isRefreshOneList;
    public static boolean isRefreshPeriodList;

    /**
     * Handles the lock-detail response; on return code HH0000 it stores data.comu_status on the
     * key through setLockerUserId and saves the key with KeyManager.
     */
    private HttpCallback mSubmitCallback = new HttpCallback()
    {

        @Override
        public void onFinished(String error)
        {
        }

        @Override
        public void onSuccess(String result)
        {

            // The response can arrive after the fragment is detached, so nothing is touched unless
            // it is still added.
            if (!isAdded())
            {
                return;
            }
            ApiResponse response = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(response.getReturnCode()))
            {
                String comuStatus = response.getJsonObject().getJSONObject("data").getString("comu_status");
                mKey.setLockerUserId(comuStatus);
                KeyManager.getInstance().updateKey(mKey);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is cached, so when the view is created again init and its three
        // requests do not run a second time.
        if (mRootView == null)
        {
            mRootView = inflater.inflate(R.layout.fragment_pwd_new_ble, null);
            Bundle bundle = getArguments();
            if (bundle != null)
            {
                mKeyId = bundle.getString("PARAM_KEY_ID");
                if (!StringUtils.isEmpty(mKeyId))
                {
                    mKey = KeyManager.getInstance().getKeyById(mKeyId);
                    mLockId = mKey.getLockerId();
                }
            }
            // init calls getLockerDetail, which reads mKey, so the fragment needs a PARAM_KEY_ID
            // argument that resolves to a stored key.
            init();
        }

        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (isRefreshOneList == true)
        {
            getOneList();
        }
        if (isRefreshPeriodList == true)
        {
            getPeriodList();
        }
    }

    /**
     * Posts the lock id to the detail endpoint; mSubmitCallback does the work on the result.
     */
    private void getLockerDetail()
    {
        String url = ApiUrls.GET_LOCKER_DETAIL;
        RequestParams lockerRequest = new RequestParams(url);
        lockerRequest.addBodyParameter("lock_id", mKey.getLockerId());
        HttpClient.request(lockerRequest, mSubmitCallback);
    }

    /**
     * Requests passwords of search_pwd_type 1 and keeps at most the first three; the full list
     * opens from the "more" link.
     */
    private void getOneList()
    {

        String url = ApiUrls.PWD_LIST;
        RequestParams pwdListRequest = new RequestParams(url);
        pwdListRequest.addBodyParameter("lock_id", mLockId);
        pwdListRequest.addBodyParameter("search_pwd_type", "1");
        HttpClient.request(pwdListRequest, new HttpCallback()
        {

            @Override
            public void onSuccess(String result)
            {
                if (!isAdded())
                {
                    return;
                }
                // mRefresh.onRefreshComplete() runs for every delivered response, before the return code is
                // checked.
                mRefresh.onRefreshComplete();
                // Cleared as soon as any response is delivered, whatever its return code, so
                // onResume does not request again until another screen sets the flag.
                isRefreshOneList = false;
                LogUtils.d("@@@@@@ result = " + result);
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode()))
                {
                    PwdBean navAuthList = JSON.parseObject(result, PwdBean.class);
                    if (navAuthList != null && navAuthList.getData() != null)
                    {
                        mOneList.clear();

                        // Example: 5 entries gives indices 0, 1 and 2 and shows the "more" layout;
                        // 3 entries are all added and the layout is hidden.
                        if (navAuthList.getData().size() > 3)
                        {
                            for (int i = 0; i <= 2; i++)
                            {
                                mOneList.add(navAuthList.getData().get(i));
                            }
                            mMoreOneLaoyut.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            mOneList.addAll(navAuthList.getData());
                            mMoreOneLaoyut.setVisibility(View.GONE);
                        }

                        // Runs after mOneList is refilled, because the choice of which layouts to
                        // show depends on both list sizes.
                        updateAuthListView();

                        mOneAdapter.resetNodeList(mOneList);
                        mOneAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    LogUtils.d("GLF error msg = " + response.getReturnMsg());
                    showDialog(response.getReturnMsg());
                }

            }

            @Override
            public void onFinished(String error)
            {
                if (!isAdded())
                {
                    return;
                }
                mRefresh.onRefreshComplete();
                showDialog(getString(R.string.wifi_exception));
            }
        });

    }

    /**
     * Same flow as getOneList, but with search_pwd_type 2, mPeriodList, the period "more" layout
     * and the period flag.
     */
    private void getPeriodList()
    {

        String url = ApiUrls.PWD_LIST;
        RequestParams pwdListRequest = new RequestParams(url);
        pwdListRequest.addBodyParameter("lock_id", mLockId);
        pwdListRequest.addBodyParameter("search_pwd_type", "2");
        HttpClient.request(pwdListRequest, new HttpCallback()
        {

            @Override
            public void onSuccess(String result)
            {
                if (!isAdded())
                {
                    return;
                }
                mRefresh.onRefreshComplete();
                isRefreshPeriodList = false;
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode()))
                {
                    PwdBean navAuthList = JSON.parseObject(result, PwdBean.class);
                    if (navAuthList != null && navAuthList.getData() != null)
                    {
                        mPeriodList.clear();

                        if (navAuthList.getData().size() > 3)
                        {
                            for (int i = 0; i <= 2; i++)
                            {
                                mPeriodList.add(navAuthList.getData().get(i));
                            }
                            mMorePeriodLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            mPeriodList.addAll(navAuthList.getData());
                            mMorePeriodLayout.setVisibility(View.GONE);
                        }

                        updateAuthListView();
                        mPeriodAdapter.resetNodeList(mPeriodList);
                        mPeriodAdapter.notifyDataSetChanged();

                        // The start/end time hint is shown only when at least one periodic
                        // password is listed.
                        if (mPeriodList.size() > 0)
                        {
                            start_end_tip.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            start_end_tip.setVisibility(View.GONE);
                        }

                    }
                }
                else
                {
                    LogUtils.d("GLF error msg = " + response.getReturnMsg());
                    showDialog(response.getReturnMsg());
                }

            }

            @Override
            public void onFinished(String error)
            {
                if (!isAdded())
                {
                    return;
                }
                mRefresh.onRefreshComplete();
                showDialog(getString(R.string.wifi_exception));
            }
        });

    }

    /**
     * Either fetch can finish first, so each one calls this to decide from both list sizes: if
     * both are empty only the send layout shows; otherwise the data layout shows, with each
     * section visible only if its list has entries.
     */
    private void updateAuthListView()
    {
        if (mOneList.size() > 0 || mPeriodList.size() > 0)
        {
            mSendLayout.setVisibility(View.GONE);
            mPwdDataLayout.setVisibility(View.VISIBLE);
            if (mOneList.size() > 0)
            {
                mPwdDataOneLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                mPwdDataOneLayout.setVisibility(View.GONE);
            }
            if (mPeriodList.size() > 0)
            {
                mPwdDataPeriodLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                mPwdDataPeriodLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            mSendLayout.setVisibility(View.VISIBLE);
            mPwdDataLayout.setVisibility(View.GONE);
        }
    }

    private void initRefresh()
    {
        mRefresh = (PullToRefreshScrollView) mRootView.findViewById(R.id.npf_refresh);

        ((ScrollView) mRefresh.getRefreshableView()).setFillViewport(true);
        ILoadingLayout loadingLayoutProxy = mRefresh.getLoadingLayoutProxy();
        loadingLayoutProxy.setTextTypeface(ActivityUtils.getTypeface(getActivity()));
        loadingLayoutProxy.setLoadingDrawable(getResources().getDrawable(R.drawable.goplus_progress_small));
        // A pull starts both fetches; each callback calls onRefreshComplete, so the first response
        // to arrive ends the spinner.
        mRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
            {
                getOneList();
                getPeriodList();
            }
        });
    }

    /**
     * mOneList and mPeriodList must already exist here, because the adapters are built on them.
     */
    private void initListData()
    {
        mOneAdapter = new PwdOneListAdaper(getActivity(), mOneList);
        mOneListView.setAdapter(mOneAdapter);
        mPeriodAdapter = new PwdPeriodListAdaper(getActivity(), mPeriodList);
        mPeriodListView.setAdapter(mPeriodAdapter);
        mOneListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows with a negative id are ignored; any other id is used directly as the index
                // into mOneList, so the adapter's item ids must equal list positions.
                if (id < 0)
                {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("auth_member", mOneList.get((int) id));
                bundle.putString("PARAM_KEY_ID", mKeyId);
                ActivityUtils.startActivity(getActivity(), OnePwdDetailActivity.class, bundle);
            }
        });

        mPeriodListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (id < 0)
                {
                    return;
                }
                Bundle bundle = new Bundle();
                // The selected entry and the key id go to the detail screen in a Bundle; PwdBean
                // is put in as a Serializable.
                bundle.putSerializable("auth_member", mPeriodList.get((int) id));
                bundle.putString("PARAM_KEY_ID", mKeyId);
                ActivityUtils.startActivity(getActivity(), PeriodPwdDetailActivity.class, bundle);
            }
        });
    }

    /**
     * One listener serves all four buttons and routes by view id, and every screen it opens
     * receives the key id.
     */
    private SafeClickListener mPwdClick = new SafeClickListener()
    {
        @Override
        public void onNoMoreClick(View v)
        {
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", mKeyId);
            switch (v.getId())
            {
                // Both send buttons start the same screen, and the analytics event is logged
                // first.
                case R.id.send_pwd_iv:
                case R.id.npf_send_pwd:
                    StatisticUtil.onEvent(AnalyticsEvents.SEND_PWD, null);
                    ActivityUtils.startActivity(getActivity(), SendPwdActivity.class, bundle);
                    break;
                case R.id.more_period_text:
                    ActivityUtils.startActivity(getActivity(), PeriodPwdListActivity.class, bundle);
                    break;
                case R.id.more_one_text:
                    ActivityUtils.startActivity(getActivity(), OnePwdListActivity.class, bundle);
                    break;

                default:
                    break;
            }

        }
    };

    @Override
    public String getFragmentTitle()
    {
        return getString(R.string.locker_home_period_pwd);
    }

    /**
     * The order matters: the lists are created first, then views are looked up before initRefresh
     * and initListData use them, and the requests go last because their callbacks use the refresh
     * view, adapters and layouts.
     */
    public void init()
    {

        // The null checks keep existing lists so that they are not replaced.
        if (mOneList == null)
        {
            mOneList = new ArrayList<PwdBean>();
        }
        if (mPeriodList == null)
        {
            mPeriodList = new ArrayList<PwdBean>();
        }
        mSendPwd = mRootView.findViewById(R.id.send_pwd_iv);
        mSmallSendPwd = mRootView.findViewById(R.id.npf_send_pwd);

        mSmallSendPwd.setOnClickListener(mPwdClick);
        mSendPwd.setOnClickListener(mPwdClick);

        mSendPwd.setBackgroundResource(R.drawable.button_selector);
        mSmallSendPwd.setBackgroundResource(R.drawable.button_selector);

        mSendLayout = mRootView.findViewById(R.id.sen_pwd_ll);
        mPwdDataLayout = mRootView.findViewById(R.id.pwd_data_ll);

        mOneListView = (ListViewScrollView) mRootView.findViewById(R.id.npf_one_listview);
        mPeriodListView = (ListViewScrollView) mRootView.findViewById(R.id.npf_period_list);
        mMoreOneLaoyut = mRootView.findViewById(R.id.more_one_layout);
        mMoreOneText = mRootView.findViewById(R.id.more_one_text);
        mMorePeriodLayout = mRootView.findViewById(R.id.more_period_layout);
        mMorePeriodText = mRootView.findViewById(R.id.more_period_text);
        start_end_tip = mRootView.findViewById(R.id.start_end_time_text);

        mMoreOneText.setOnClickListener(mPwdClick);
        mMorePeriodText.setOnClickListener(mPwdClick);

        mPwdDataOneLayout = mRootView.findViewById(R.id.pwd_data_one_layout);
        mPwdDataPeriodLayout = mRootView.findViewById(R.id.pwd_data_period_layout);

        initRefresh();
        initListData();

        getOneList();
        getPeriodList();

        getLockerDetail();

    }

}
