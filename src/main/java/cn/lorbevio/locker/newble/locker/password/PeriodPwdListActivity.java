/*
 * Shows the time-limited passwords of a key's lock in a pull-to-refresh list and opens a detail
 * screen for a tapped entry. onCreate turns the key id into a lock id and calls init, which sets
 * up the list and makes the first request. getOneList posts the lock id with type "2" and, on a
 * matching response code, replaces the entries. The static isRefresh flag lets a later onResume
 * load the list again.
 */
package cn.lorbevio.locker.newble.locker.password;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.PullRefreshHelper;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.xutils.http.RequestParams;

public class PeriodPwdListActivity extends BaseActivity {

    private PullToRefreshListView mOneListView;
    private PwdPeriodListAdaper mOneAdapter;
    private ArrayList<PwdBean> mOneList;
    private Key mKey;
    private String mKeyId;
    private String mLockId;
    // When set, the list is reloaded on the next resume
    public static boolean isRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_pwd);
        setTitle("时效密码列表");
        // Clearing the flag here keeps the first onResume from loading a second time on top of the
        // request init makes. Being public and static, the flag can be set from elsewhere to ask
        // for a reload.
        isRefresh = false;
        Bundle bundle = getExtra();
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
        }
        if (mKeyId != null) {
            mKey = KeyManager.getInstance().getKey(mKeyId);
            if (mKey != null) {
                mLockId = mKey.getLockerId();
            }
            init();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only onSuccess clears the flag, so a request that ends in onFinished leaves it set and
        // the next resume tries again.
        if (isRefresh) {
            getOneList();
        }
    }

    private void init() {
        mOneListView = findViewById(R.id.code_list);
        PullRefreshHelper.setup(this, mOneListView);
        mOneList = new ArrayList<PwdBean>();
        mOneAdapter = new PwdPeriodListAdaper(this, mOneList);
        mOneListView.setAdapter(mOneAdapter);
        mOneListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getOneList();
            }
        });
        mOneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Negative ids mark rows that don't come from the adapter. For the others the id
                // is the position, which matches the index in mOneList.
                if (id < 0) {
                    return;
                }
                Bundle bundle = new Bundle();
                // The entry travels to the detail screen as a serialized PwdBean, together with
                // the key id.
                bundle.putSerializable("auth_member", mOneList.get((int) id));
                bundle.putString("PARAM_KEY_ID", mKeyId);
                ActivityUtils.startActivity(PeriodPwdListActivity.this, PeriodPwdDetailActivity.class, bundle);
            }
        });
        getOneList();
    }

    private void getOneList() {
        String url = ApiUrls.searchPwdUrl;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mLockId);
        // "2" requests the time-limited passwords
        params.addBodyParameter("search_pwd_type", "2");
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // Cleared on every reply that reaches onSuccess, including replies with an error
                // code.
                isRefresh = false;
                mOneListView.onRefreshComplete();
                ApiResponse response = new ApiResponse(result);
                // Entries are read only when the code matches "HH0000", compared without regard to
                // case. Otherwise the server message is logged and shown.
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    // A missing data list means there are no entries.
                    PwdBean bean = JSON.parseObject(result, PwdBean.class);
                    if (bean != null) {
                        // Each load replaces the whole list, so refreshing never duplicates
                        // entries.
                        mOneList.clear();
                        if (bean.getData() != null) {
                            mOneList.addAll(bean.getData());
                        }
                        // The adapter keeps its own copy, so it must be reset before the new
                        // entries appear.
                        mOneAdapter.resetNodeList(mOneList);
                        mOneAdapter.notifyDataSetChanged();
                    }
                } else {
                    LogUtils.d("GLF error msg = " + response.getMessage());
                    showDialog(response.getMessage());
                }
            }

            @Override
            public void onFinished(String result) {
                // Stops the refresh indicator and shows the network error string. The list keeps
                // its previous entries.
                mOneListView.onRefreshComplete();
                showDialog(getString(R.string.wifi_exception));
            }
        });
    }
}
