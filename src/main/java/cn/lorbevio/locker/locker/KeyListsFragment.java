/*
 * Lists the keys of one lock, with a button to distribute a new key and pull-to-refresh. Arguments
 * supply the lock id, the viewer's own key id and type, and the title. init wires the listeners
 * and, 50 ms later, initList loads the keys behind a progress dialog. onResume and swipe refresh
 * call getInitList instead, which also prunes rows that the server no longer returns before
 * merging. A result from the details screen removes the returned key id, and a result from the
 * distribute screen reloads the list.
 */
package cn.lorbevio.locker.locker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyDetailsActivity;
import cn.lorbevio.locker.key.KeyDistributeActivity;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.utils.StatisticsUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;

public class KeyListsFragment extends BaseFragment {

    String mLockId;
    String mSourceKeyId;
    /**
     * Viewer's key type from the arguments; the constants below order ranks as owner 1, manager 2,
     * normal 3.
     */
    int mType;
    public static final String KEY_ID = "KEY_ID";

    private View mRootView = null;
    private Button mGiveKey = null;

    ListView mList;

    /**
     * Created once per fragment instance, so its contents persist while the cached root view is
     * reused.
     */
    private KeyListAdapter mKeyListAdapter = new KeyListAdapter(getActivity());
    private String mLockerTitle;
    private SwipeRefreshLayout mRefreshLayout;


    public static final int TYPE_OWNER = 1;
    public static final int TYPE_MANAGER = 2;
    public static final int TYPE_NORMAL = 3;
    private AbsListView.OnScrollListener mOnScrollListener;
    private Activity mActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is cached, so a repeated onCreateView returns it without re-reading
        // arguments or re-running init.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.activity_key_lists, null);
            Bundle extra = getArguments();
            if (extra != null) {
                mLockId = extra.getString("LOCKER_ID", null);
                mSourceKeyId = extra.getString(KEY_ID);
                mType = extra.getInt("TYPE");
                mLockerTitle = extra.getString("LOCKER_COMMENT", null);
            }
            init();
        }
        return mRootView;
    }


    public void init() {
        if (getActivity() != null) {
            getActivity().setTitle(mLockerTitle);
        }
        mRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_refresh_widget);
        mGiveKey = (Button) mRootView.findViewById(R.id.lists_give_key);
        mList = (ListView) mRootView.findViewById(R.id.list);
        mList.setAdapter(mKeyListAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                StatisticUtil.onEvent(StatisticsUtils.click_key_list, null);
                Key key = mKeyListAdapter.getItem(position);
                Boolean isAdmin = false;
                int keyType = key.getType();
                // True when the listed key ranks below the viewer, e.g. viewer manager (2) and
                // listed key normal (3).
                isAdmin = keyType > mType;

                // Carries key and lock fields to the details screen; its result comes back under
                // REQUESTCODE and is handled in onActivityResult.
                Bundle bundle = new Bundle();
                bundle.putString("KEY_ID", key.getKeyId());
                bundle.putInt("TYPE", key.getType());
                bundle.putString("KeyDetailsActivity.SOURCE_KEY_ID", mSourceKeyId);
                bundle.putString("REMARK_USER_NAME", key.getRemarkUserName());
                bundle.putLong("KEY_END_TIME", key.getEndTime());
                bundle.putLong("KEY_TIME", key.getStartTime());
                bundle.putString("LOCK_MOBILE", key.getMobile());

                bundle.putString("LOCKER_ID", mLockId);
                bundle.putString("LOCK_NAME", key.getLockerName());
                bundle.putString("LOCKER_COMMENT", key.getLockerComment());
                bundle.putString("ID", key.getLockerId());

                Intent intent = new Intent();
                if (getActivity() != null) {
                    intent.setClass(getActivity(), KeyDetailsActivity.class);
                    intent.putExtra("extra", bundle);
                    // The request code tells onActivityResult to remove the returned key rather
                    // than reload.
                    startActivityForResult(intent, REQUESTCODE);
                }

            }
        });
        mGiveKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(StatisticsUtils.click_distribute, null);
                Bundle bundle = new Bundle();
                bundle.putInt("TYPE", KeyListsFragment.this.mType);
                bundle.putString("LOCKER_ID", mLockId);
                bundle.putString("LOCKER_NAME", mLockerTitle);
                // Reads the same argument that was stored in mSourceKeyId.
                bundle.putString("KeyDistributeActivity.SOURCE_KEY_ID", getArguments().getString(KEY_ID));
                Intent intent = new Intent();
                if (getActivity() != null) {
                    intent.setClass(getActivity(), KeyDistributeActivity.class);
                    intent.putExtra("extra", bundle);
                    // REQUESTCODETWO makes onActivityResult reload the list after a distribution.
                    startActivityForResult(intent, REQUESTCODETWO);
                }
            }
        });
        // The first load is deferred by 50 ms after the view is wired.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                initList();
            }
        },50);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops only when getInitList calls back, which happens on
                // success, a non-success return code or network failure.
                getInitList(new GetKeyListInterface() {
                    @Override
                    public void onFinished(ArrayList<Key> keyList) {
                        mRefreshLayout.setRefreshing(false);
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
                    case SCROLL_STATE_IDLE: {
                        if (mList.getLastVisiblePosition() == mList.getCount() - 1) {

                        }
                        if (mList.getFirstVisiblePosition() == 0) {

                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // pull-to-refresh only while the list is scrolled to the very top
                View topView = absListView.getChildAt(firstVisibleItem);
                // With firstVisibleItem equal to 0 this reads child 0; a missing child, as with an
                // empty list, still enables refresh.
                if (firstVisibleItem == 0 && (topView == null || topView.getTop() == 0)) {
                    mRefreshLayout.setEnabled(true);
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

    public static final int REQUESTCODE = 1;
    public static final int REQUESTCODETWO = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d("requestCode:" + requestCode);
        LogUtils.d("resultCode:" + resultCode);
        // Only results that carry an Intent are acted on; resultCode is logged but not checked.
        if (data != null) {
            LogUtils.d("data:" + data.getStringExtra("keyId"));
            if (requestCode == REQUESTCODE) {
                // Drops the key id returned under "keyId" locally without a network request.
                mKeyListAdapter.removeItem(data.getStringExtra("keyId"));
                mKeyListAdapter.notifyDataSetChanged();
            } else if (requestCode == REQUESTCODETWO) {
                // After a distribution the whole list is fetched again, because the new key's id
                // is not known here.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initList();
                    }
                },50);
            }
        }

    }

    /**
     * Shows an indeterminate dialog and requests LIST_KEY for mLockId. On success it merges the
     * parsed keys without pruning, so rows missing from the response stay. Any other return code
     * only dismisses the dialog.
     */
    private void initList() {

        showProgressDialogIntederminate(false);

        final String url = Urls.LIST_KEY;
        final RequestParams params = new RequestParams();
        params.addQueryStringParameter("lock_id", mLockId);
        NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {

            @Override
            public void onSucc(String result) {
                dismissProgressDialog();
                Response response = new Response(result);
                String rtlCode = response.getReturnCode();
                // Success is the return code HH0000, compared ignoring case.
                if ("HH0000".equalsIgnoreCase(rtlCode)) {
                    try {
                        JSONObject datas = response.getDatas();
                        if (datas != null) {
                            JSONArray jsa = datas.getJSONArray("data");
                            final ArrayList<Key> keyList = Key.parse(jsa);

                            // The adapter is changed and notified together inside the posted
                            // runnable, so the count and the rows stay consistent.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mKeyListAdapter.addKeys(keyList);
                                    mKeyListAdapter.notifyDataSetChanged();
                                }
                            }, 0);

                        }
                    } catch (Exception e) {
                        // A parse failure only prints the trace and leaves the list unchanged.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onfailed(String errorMsg) {
                dismissProgressDialog();
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display this request and the delayed initList both run; because addKeys skips
        // ids that are already listed, no duplicate rows result.
        getInitList(new GetKeyListInterface() {
            @Override
            public void onFinished(ArrayList<Key> keyList) {

            }

            @Override
            public void onError(String msg) {

            }
        });

    }

    /**
     * Same request as initList but without showing the dialog. The caller receives the parsed list
     * before the adapter is updated. Null datas yields onFinished(null). A non-HH0000 code yields
     * onError, and a parse exception calls neither callback.
     */
    private void getInitList(final GetKeyListInterface getKeyListInterface) {

        final String url = Urls.LIST_KEY;
        final RequestParams params = new RequestParams();
        params.addQueryStringParameter("lock_id", mLockId);
        NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {

            @Override
            public void onSucc(String result) {
                Response response = new Response(result);
                String rtlCode = response.getReturnCode();
                if ("HH0000".equalsIgnoreCase(rtlCode)) {
                    try {
                        JSONObject datas = response.getDatas();
                        if (datas != null) {
                            JSONArray jsa = datas.getJSONArray("data");
                            final ArrayList<Key> keyList = Key.parse(jsa);
                            if (getKeyListInterface != null) {
                                getKeyListInterface.onFinished(keyList);
                            }

                            // Prune, then merge: with adapter [A,B] and server [B,C], A is removed
                            // to leave [B], then C is appended, giving [B,C].
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    removeMissingKeys(keyList);
                                    mKeyListAdapter.addKeys(keyList);
                                    mKeyListAdapter.notifyDataSetChanged();
                                }
                            }, 0);
                        } else {
                            if (getKeyListInterface != null) {
                                getKeyListInterface.onFinished(null);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (getKeyListInterface != null) {
                    getKeyListInterface.onError(rtlCode);
                }
            }

            @Override
            public void onfailed(String errorMsg) {
                // Network failure reaches onError with the error message, so a swipe refresh still
                // stops its spinner.
                dismissProgressDialog();
                if (getKeyListInterface != null) {
                    getKeyListInterface.onError(errorMsg);
                }
            }
        });


    }

    /**
     * Ids are collected first and removed afterwards, because removing inside the index loop would
     * shift positions and skip rows. Only listed ids are checked, not owner keys held only in the
     * map. A null id never matches and is therefore removed.
     */
    private void removeMissingKeys(ArrayList<Key> keyList) {
        ArrayList<String> staleIds = new ArrayList<String>();
        for (int i = 0; i < mKeyListAdapter.getCount(); i++) {
            String keyId = mKeyListAdapter.getItem(i).getKeyId();
            boolean found = false;
            for (Key key : keyList) {
                if (keyId != null && keyId.equals(key.getKeyId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                staleIds.add(keyId);
            }
        }
        for (String keyId : staleIds) {
            mKeyListAdapter.removeItem(keyId);
        }
    }

    /**
     * onError receives either the server's return code or the network error message.
     */
    private interface GetKeyListInterface {
        void onFinished(ArrayList<Key> keyList);

        void onError(String msg);
    }

}
