/*
 * Shows the one-time passwords of the lock that belongs to a key, in a pull-to-refresh list, and
 * opens a detail screen when one is tapped. onCreate turns the key id from the extras into a lock
 * id, then init wires the list, adapter and listeners and makes the first request. getOneList
 * posts the lock id and type "1" to the password search URL. On a matching response code, the
 * parsed entries replace mOneList and are pushed into the adapter, which keeps its own copy.
 * Pulling the list down repeats the same request.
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

public class OnePwdListActivity extends BaseActivity {

    private PullToRefreshListView mOneListView;
    private PwdOneListAdaper mOneAdapter;
    /**
     * Item clicks index this list by adapter position, so it must hold the same entries in the
     * same order as the adapter's copy.
     */
    private ArrayList<PwdBean> mOneList;
    private Key mKey;
    private String mKeyId;
    /**
     * Stays null when no key is stored for the id, and is then sent as lock_id as it is.
     */
    private String mLockId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_pwd);
        setTitle("一次性密码列表");
        Bundle bundle = getExtra();
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
        }
        // Without a key id, init never runs, so the list is neither set up nor loaded.
        if (mKeyId != null) {

            mKey = KeyManager.getInstance().getKey(mKeyId);
            if (mKey != null) {
                mLockId = mKey.getLockerId();
            }
            init();
        }
    }

    private void init() {
        mOneListView = findViewById(R.id.code_list);
        PullRefreshHelper.setup(this, mOneListView);
        mOneList = new ArrayList<PwdBean>();
        mOneAdapter = new PwdOneListAdaper(this, mOneList);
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
                // Rows outside the adapter report a negative id and are ignored. For adapter rows
                // the id equals the position, because getItemId returns it, so it indexes mOneList
                // directly.
                if (id < 0) {
                    return;
                }
                Bundle bundle = new Bundle();
                // The tapped entry goes to the detail screen as a serialized PwdBean, together
                // with the key id.
                bundle.putSerializable("auth_member", mOneList.get((int) id));
                bundle.putString("PARAM_KEY_ID", mKeyId);
                ActivityUtils.startActivity(OnePwdListActivity.this, OnePwdDetailActivity.class, bundle);
            }
        });
        getOneList();
    }

    private void getOneList() {
        String url = ApiUrls.searchPwdUrl;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mLockId);
        // "1" requests the one-time passwords
        params.addBodyParameter("search_pwd_type", "1");
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // The refresh indicator is stopped before the code check, so it ends on error
                // replies too.
                mOneListView.onRefreshComplete();
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    // The same body is parsed again, and its "data" array holds the entries. If
                    // that field is missing, there are no entries.
                    PwdBean bean = JSON.parseObject(result, PwdBean.class);
                    if (bean != null) {
                        // Clearing before adding makes each load a full replacement, so repeated
                        // refreshes never duplicate entries.
                        mOneList.clear();
                        if (bean.getData() != null) {
                            mOneList.addAll(bean.getData());
                        }
                        // The adapter holds its own copy, so it only sees the new entries after
                        // this reset. A response whose parsed body is null leaves both lists
                        // untouched.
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
                // Ends the refresh indicator and shows the network error string instead of
                // changing the list.
                mOneListView.onRefreshComplete();
                showDialog(getString(R.string.wifi_exception));
            }
        });
    }
}
