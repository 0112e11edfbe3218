/*
 * Lists the fingerprints registered on a key's lock, loaded from the server by lock id.
 * Pull-to-refresh reloads the list, and so does onResume when the static needRefresh flag was set,
 * which the detail screen does after a rename or delete. The add entry is shown only for keys of
 * type 1 and leads to the add-fingerprint screen. It needs network access and at most 49 existing
 * fingerprints.
 */
package cn.lorbevio.locker.f1s.fingerprint;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.bean.FingerprintBean;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class F1sFingerListActivity extends cn.lorbevio.base.BaseActivity {
    /**
     * Static, so another screen can request a reload. It is cleared in initData and after each
     * reload in onResume.
     */
    public static boolean needRefresh = false;
    private View emptyView;
    private PullToRefreshListView fingerprintListView;
    private LinearLayout addFingerLayout;
    private Key key;
    private String keyId;
    private FingerprintAdapter adapter;
    /**
     * The one list instance handed to the adapter; each load clears and refills it in place.
     */
    private ArrayList<FingerprintBean> fingerprints;
    private SafeClickListener addClickListener = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View v) {
            // Network is checked first; without it only the network-exception dialog appears.
            if (NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
                // The limit is 50: with 50 entries the "full" tip is shown, with 49 the add screen
                // opens.
                if (fingerprints.size() >= 50) {
                    DialogBuilder2.showTipDialog(F1sFingerListActivity.this,
                            getString(R.string.finger_full), null,
                            getString(R.string.i_know), null);
                } else {
                    goAddFinger();
                }
            } else {
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.manager_fingerprint);
        setContentView(R.layout.activity_f1s_fingerprint_list);
        initData();
        if (key != null) {
            initView();
        }
    }

    private void initView() {
        emptyView = this.findViewById(R.id.f1s_no_fingerprint_layout);
        fingerprintListView = (PullToRefreshListView) this.findViewById(R.id.f1s_fingerprint_list);
        // The empty view is shown while the adapter has no items, for example after a load returns
        // no data.
        fingerprintListView.setEmptyView(emptyView);
        View headerDivider = LayoutInflater.from(this).inflate(R.layout.top_divider_layout, null);
        ((ListView) fingerprintListView.getRefreshableView()).addHeaderView(headerDivider);
        addFingerLayout = (LinearLayout) this.findViewById(R.id.f1s_fingerprint_add);
        addFingerLayout.setOnClickListener(addClickListener);
        initAdapter();
        initRefresh();
        updateAddVisibility();
        // Initial load, done after the adapter exists, because the callback refreshes it.
        loadFingerprints();
    }

    private void initData() {
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        if (keyId != null) {
            key = KeyManager.getInstance().getKey(keyId);
        }
        // Reset here so a flag left by an earlier screen does not cause an extra reload on the
        // first onResume.
        needRefresh = false;
        fingerprints = new ArrayList<>();
    }

    // Only keys of type 1 may add fingerprints
    private void updateAddVisibility() {
        if (key.getType() == 1) {
            addFingerLayout.setVisibility(View.VISIBLE);
        } else {
            addFingerLayout.setVisibility(View.GONE);
        }
    }

    private void initRefresh() {
        ILoadingLayout label = fingerprintListView.getLoadingLayoutProxy();
        label.setTextTypeface(ActivityUtils.getTypeface(this));
        label.setLoadingDrawable(getResources().getDrawable(R.drawable.goplus_progress_small));
        fingerprintListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadFingerprints();
            }
        });
    }

    private void initAdapter() {
        adapter = new FingerprintAdapter(this, fingerprints, key);
        fingerprintListView.setAdapter(adapter);
    }

    private void goAddFinger() {
        if (fingerprints != null && fingerprints.size() >= 0) {
            // The current count is put into the bundle from getExtra, and that bundle is passed to
            // the add screen.
            getExtra().putInt("FINGER_COUNT", fingerprints.size());
        }
        ActivityUtils.startActivity(this, F1sAddFingerLeadActivity.class, getExtra());
    }

    private void loadFingerprints() {
        String url = ApiUrls.FINGER_LIST;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onFinished(String errorInfo) {
                // Both outcomes end the pull-to-refresh spinner before anything else.
                fingerprintListView.onRefreshComplete();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String responseBody) {
                fingerprintListView.onRefreshComplete();
                ApiResponse apiResponse = new ApiResponse(responseBody);
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    // The whole body is parsed again as a FingerprintBean, whose getData gives the
                    // list.
                    List<FingerprintBean> beanList = JSON.parseObject(responseBody,
                            FingerprintBean.class).getData();
                    // Cleared before refilling, so a null or empty data list leaves the list empty
                    // and shows the empty view.
                    fingerprints.clear();
                    if (beanList != null && beanList.size() > 0) {
                        fingerprints.addAll(beanList);
                    }
                    refreshList();

                } else {
                    showDialog(apiResponse.getMsg());
                }
            }
        });
    }

    private void refreshList() {
        adapter.setData(fingerprints);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after returning from a screen that set the flag, such as the detail screen after a
        // rename or delete.
        if (needRefresh) {
            loadFingerprints();
            needRefresh = false;
        }

    }
}
