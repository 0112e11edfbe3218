/*
 * Shows the user's keys in a pull-to-refresh list fed by KeyAdapter, with an empty-state image
 * that opens the add-lock screen. The key data lives in the KeyManager singleton: the fragment
 * fetches from Urls.FETCH_KEY_LIST and passes the parsed keys to KeyManager.updateKeys. As an
 * Observer of KeyManager, it redraws the list when notified. Fetches run shortly after the view is
 * built, on every resume, on a pull gesture, and when a "KEY_UPDATE_BROADCAST" arrives while
 * resumed. Two separate busy flags allow only one request at a time per fetch path.
 */
package cn.lorbevio.locker.key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bind.AddLockerActivity;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.utils.StatisticsUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 钥匙界面<br/>
 * 包括标题和列表<br/>
 * 钥匙数据变化时刷新列表
 */
public class KeyFragment extends BaseFragment implements Observer{
    /**
     * Role codes compared with Key.getType. KeyAdapter picks role icons and labels from them.
     */
    public static final int TYPE_OWNER = 1;//户主
    public static final int TYPE_MANAGER = 2;//管理员
    public static final int TYPE_NORMAL = 3;//普通用户
    /**
     * Bundle keys under which KeyAdapter passes a key's fields to LockHomeActivity.
     */
    public static final String TYPE = "TYPE";
    public static final String LOCKER_ID = "LOCKER_ID";
    public static final String LOCKER_NAME = "LOCKER_NAME";
    public static final String KEY_ID = "KEY_ID";
    public static final String LOCK_NO = "LOCK_NO";
    public static final String KEY_NAME = "KEY_NAME";
    public static final String LOCKER_COMMENT = "LOCKER_COMMENT";

    /**
     * Inflated once and kept across onCreateView calls, so init runs only once per fragment
     * instance.
     */
    private View mRootView = null;
    private KeyAdapter mKeyAdapter = new KeyAdapter();
    private ListView mList;
    private ImageView mEmpty;
    private SwipeRefreshLayout mRefreshLayout;
    private View mSearch;
    /**
     * Busy flag for getKeyList. A pull or broadcast that arrives while a request is pending is
     * dropped. Both network callbacks clear it.
     */
    private boolean mInFetchKeyList = false;
    //设置这个变量为true时，在resume方法中就执行更新动作
    public static boolean NEED_UPDATE = false;
    /**
     * The observer is registered here and removed in onDestroy, so KeyManager changes are received
     * even while the fragment is paused.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyManager.getInstance().addObserver(this);
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.key_fragment_title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView==null) {
            // Inflated with no parent, so layout attributes on the XML root are not applied.
            mRootView = inflater.inflate(R.layout.fragment_keys, null);
            init();
        }
        return mRootView;
    }

    //初始化显示内容
    private void init(){
        mRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_refresh_widget);
        mSearch = mRootView.findViewById(R.id.search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.new_feature_hint));
            }
        });
        ViewUtils.applyRippleEffect(mSearch, getResources().getColor(R.color.grey));
        mList = (ListView) mRootView.findViewById(R.id.list);
        mEmpty = (ImageView) mRootView.findViewById(R.id.empty);
        mList.setAdapter(mKeyAdapter);
        // The ListView shows this image whenever the adapter count is zero, and the image also
        // works as the add-lock button.
        mList.setEmptyView(mEmpty);
        // The first load runs 50 ms later rather than inside onCreateView.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                initList();
            }
        }, 50);
        mEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(StatisticsUtils.add_top_locker,null);
                PlatformUtils.startActivity(getActivity(), AddLockerActivity.class);
            }
        });
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both callbacks stop the spinner. On success, the keys go to updateKeys, and
                // those keys are null when the reply had no "data" object.
                getKeyList(new GetKeyListInterface() {
                    @Override
                    public void onFinished(ArrayList<Key> keys) {
                        mRefreshLayout.setRefreshing(false);
                        KeyManager.getInstance().updateKeys(keys);
                    }

                    @Override
                    public void onError(String msg) {
                        mRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        if (mList.getLastVisiblePosition() == (mList.getCount() - 1)) {
                        }
                        if (mList.getFirstVisiblePosition() == 0) {
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // getChildAt takes a child index, not an adapter position. The two match only when
                // firstVisibleItem is 0, which is the only case where firstView is used.
                View firstView = absListView.getChildAt(firstVisibleItem);
                // Pull-to-refresh is enabled only at the very top: row 0 is first and its top edge
                // is at 0, or no child exists yet. A downward drag mid-list therefore scrolls
                // instead of refreshing.
                if (firstVisibleItem == 0) {
                    if (firstView == null || firstView.getTop() == 0) {
                        mRefreshLayout.setEnabled(true);
                    } else {
                        mRefreshLayout.setEnabled(false);
                    }
                } else {
                    mRefreshLayout.setEnabled(false);
                }
                // Passes scroll events on to the extra listener when one is set.
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /**
     * 刷新钥匙列表
     */
    private void getKeyList(final GetKeyListInterface getKeyListInterface) {
        // A call made while a request is in flight returns without calling either callback.
        if (!mInFetchKeyList) {
            mInFetchKeyList = true;
            String url = Urls.FETCH_KEY_LIST;
            RequestParams params = new RequestParams();
            // Asks only for the first page, with at most 100 rows.
            params.addQueryStringParameter("current_page", "1");
            params.addQueryStringParameter("page_size", "100");
            NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {
                @Override
                public void onSucc(String result) {
                    boolean succ = false;
                    Response response = new Response(result);
                    String rtlCode = response.getReturnCode();
                    // "HH0000" is the only reply code treated as success. Any other code, or any
                    // exception in the try block, ends in onError. This includes an exception
                    // thrown by onFinished itself.
                    if ("HH0000".equalsIgnoreCase(rtlCode)) {
                        try {
                            JSONObject datas = response.getDatas().getJSONObject("data");
                            // A success reply without a "data" object still counts as success and
                            // passes null to onFinished.
                            if (datas != null) {
                                // The page_size value is read and not used.
                                datas.getIntValue("page_size");
                                JSONArray keyList = datas.getJSONArray("rows");
                                ArrayList<Key> keys = Key.parse(keyList);
                                if (getKeyListInterface != null) {
                                    getKeyListInterface.onFinished(keys);
                                }
                                succ = true;
                            }else{
                                if (getKeyListInterface != null) {
                                    getKeyListInterface.onFinished(null);
                                }
                                succ = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (!succ) {
                        if (getKeyListInterface != null) {
                            getKeyListInterface.onError(null);
                        }
                    }
                    // The flag is cleared only after the callbacks return, so a getKeyList call
                    // made from inside a callback is ignored.
                    mInFetchKeyList = false;
                }

                @Override
                public void onfailed(String msg) {
                    if (getKeyListInterface != null) {
                        getKeyListInterface.onError(null);
                    }
                    mInFetchKeyList = false;
                }
            });
        }
    }

    /**
     * Busy flag for getKeyListByPage. It is separate from mInFetchKeyList, so a page load can run
     * alongside a pull or broadcast fetch.
     */
    private boolean inGetKeyList = false;

    /**
     * 刷新钥匙列表
     *
     * @param currentPage 页数据
     */
    private void getKeyListByPage(int currentPage) {
        // A repeat call while busy only shows the progress dialog. The pending request's callbacks
        // dismiss it.
        if (inGetKeyList) {
            //请稍等
            showProgressDialogIntederminate(false);
            return;
        }
        inGetKeyList = true;
        String url = Urls.FETCH_KEY_LIST;
        RequestParams params = new RequestParams();
        // The page number is sent as given: initList passes 1 and the delayed resume fetch passes
        // 0.
        params.addQueryStringParameter("current_page", "" + currentPage);
        params.addQueryStringParameter("page_size", "100");
        NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {
            @Override
            public void onSucc(String result) {
                Response response = new Response(result);
                String rtlCode = response.getReturnCode();
                // KeyManager is updated only when the code is "HH0000" and both the outer data and
                // the inner "data" object exist. Other replies are dropped, but the dialog is
                // still dismissed and the flag cleared.
                if ("HH0000".equalsIgnoreCase(rtlCode)) {
                    JSONObject datas = response.getDatas();
                    if (datas != null) {
                        datas = datas.getJSONObject("data");
                        if (datas != null) {
                            datas.getIntValue("page_size");
                            JSONArray keyList = datas.getJSONArray("rows");
                            ArrayList<Key> keys = Key.parse(keyList);
                            KeyManager.getInstance().updateKeys(keys);
                        }
                    }
                }
                dismissProgressDialog();
                inGetKeyList = false;
            }

            @Override
            public void onfailed(String msg) {
                dismissProgressDialog();
                inGetKeyList = false;
            }
        });
    }

    /**
     * Shows the progress dialog only when the list is empty, so reloads over existing rows stay
     * silent.
     */
    private void initList() {
        if (mKeyAdapter.getCount()==0) {
            showProgressDialogIntederminate(false);
        }
        getKeyListByPage(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When NEED_UPDATE is set, the list reloads at once and the flag is reset. Otherwise a
        // page-0 fetch starts one second later.
        if (NEED_UPDATE){
            initList();
            NEED_UPDATE =false;
        }else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    getKeyListByPage(0);
                }
            }, 1000);
        }
        // Redraws from KeyManager right away, so data changed while paused shows before any fetch
        // returns.
        mKeyAdapter.notifyDataSetChanged();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("KEY_UPDATE_BROADCAST");
        // Registered here and unregistered in onPause, so broadcasts sent while the fragment is
        // paused are not received.
        getActivity().registerReceiver(mKeyUpdateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered. The catch keeps that from
        // crashing onPause.
        try {
            new IntentFilter().addAction("KEY_UPDATE_BROADCAST");
            getActivity().unregisterReceiver(mKeyUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onFinished receives the parsed keys, or null when the reply had no "data" object. Both
     * getKeyList paths pass null to onError.
     */
    private interface GetKeyListInterface {
        void onFinished(ArrayList<Key> keys);

        void onError(String msg);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_key_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ic_add_device:
                StatisticUtil.onEvent(StatisticsUtils.add_top_locker,null);
                PlatformUtils.startActivity(getActivity(), AddLockerActivity.class);
                break;
            default:
                break;
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the addObserver call in onCreate, so KeyManager stops calling update on a
        // destroyed fragment.
        KeyManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Defers the redraw through postDelayed with no delay, instead of calling
        // notifyDataSetChanged inside the observer callback.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mKeyAdapter.notifyDataSetChanged();
            }
        }, 0);
    }


    //更新钥匙列表
    private BroadcastReceiver mKeyUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On the broadcast, the list first redraws from current data. It then fetches page 1
            // and passes the result to updateKeys, and the refresh spinner is turned off either
            // way.
            if (intent!=null) {
                String action = intent.getAction();
                if ("KEY_UPDATE_BROADCAST".equals(action)) {
                    mKeyAdapter.notifyDataSetChanged();
                    getKeyList(new GetKeyListInterface() {
                        @Override
                        public void onFinished(ArrayList<Key> keys) {
                            mRefreshLayout.setRefreshing(false);
                            KeyManager.getInstance().updateKeys(keys);
                        }

                        @Override
                        public void onError(String msg) {
                            mRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }
    };


    /**
     * Optional extra scroll listener. onScroll forwards to it when it is not null.
     */
    private AbsListView.OnScrollListener mOnScrollListener;
}
