/*
 * Lists the temporary passwords of one lock, with pull-to-refresh. onCreate looks up the Key from
 * the PARAM_KEY_ID extra and builds the list only if it exists. initViews gives the adapter the
 * same pwdList that loadPwdList later clears and refills, so a reload just updates that list and
 * notifies the adapter. When a screen started from here returns RESULT_OK, the list reloads and
 * this activity sets RESULT_OK for its own caller.
 */
package cn.lorbevio.locker.f1s.password.temppwd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.PullRefreshHelper;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.locker.password.PwdBean;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class F1sTempPwdListActivity extends BaseActivity {

    private String keyId;
    private Key key;
    private Context context;

    private PullToRefreshListView listView;
    private TempPwdAdapter adapter;
    /**
     * This one list object is shared with TempPwdAdapter. It is filled in place and never
     * replaced.
     */
    private ArrayList<PwdBean> pwdList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_temp_pwd_list);
        setTitle(getString(R.string.temp_pwd));

        context = this;

        Bundle extra = getExtra();
        if (extra != null) {
            keyId = extra.getString("PARAM_KEY_ID");
        }

        if(keyId!=null){
            key = KeyManager.getInstance().getKey(keyId);
        }

        if (key != null){
            initViews();
        }
    }

    private void initViews() {
        if (pwdList == null) {
            pwdList = new ArrayList<>();
        }
        // The divider is inflated without a parent and added as a list header before setAdapter is
        // called.
        View topDivider = LayoutInflater.from(this).inflate(R.layout.top_divider_layout, null);
        listView = (PullToRefreshListView) findViewById(R.id.lv_temp_pwd_list);
        listView.getRefreshableView().addHeaderView(topDivider);
        PullRefreshHelper.setup(context, listView);
        adapter = new TempPwdAdapter(context, pwdList, key);
        // The first request starts before the adapter is attached. Its callback works on the
        // adapter object created just above.
        loadPwdList();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPwdList();
            }
        });
    }

    /**
     * No progress dialog is shown here; both callbacks end the pull-to-refresh indicator with
     * onRefreshComplete.
     */
    private void loadPwdList() {
        String url = ApiUrls.PWD_LIST_URL;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("search_pwd_type", "1");
        HttpClient.post(params, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                listView.onRefreshComplete();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String result) {
                listView.onRefreshComplete();
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    // The whole response text is parsed as a PwdBean, and its getData list holds
                    // the passwords. A null or empty list leaves pwdList empty after the clear, so
                    // the list shows nothing.
                    List<PwdBean> tempPwdList = JSON.parseObject(result, PwdBean.class).getData();
                    pwdList.clear();
                    if(tempPwdList != null && tempPwdList.size()>0){
                        pwdList.addAll(tempPwdList);
                    }
                    adapter.setData(pwdList);
                    adapter.notifyDataSetChanged();
                } else {
                    showDialog(response.getMessage());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts; only the result code decides whether to reload.
        if(resultCode == RESULT_OK){
            loadPwdList();

            //有修改就通知f1 list
            setResult(RESULT_OK,new Intent());
        }
    }
}
