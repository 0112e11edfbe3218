/*
 * Shows the customized passwords of one lock in a pull-to-refresh list, loaded from the server by
 * lock id. The list, adapter and refresh listener are set up once in onCreate when the key for the
 * "PARAM_KEY_ID" extra is found. Each pull and each RESULT_OK return from a child screen reloads
 * the same pwdList, and the adapter is then told to redraw. A RESULT_OK from a child is also
 * passed on as this activity's own result.
 */
package cn.lorbevio.locker.f1s.password.customizedpwd;

import android.app.Activity;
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

public class F1sCustomizedPwdListActivity extends BaseActivity {
    private String keyId;
    private Key key;

    /**
     * A single list instance is shared with the adapter; loads clear and refill it rather than
     * replacing it.
     */
    private ArrayList<PwdBean> pwdList;
    private PullToRefreshListView listView;
    private CustomizedPwdAdapter adapter;

    private Context context;

    private void initList() {
        if (pwdList == null)
            pwdList = new ArrayList<>();
        listView = (PullToRefreshListView) findViewById(R.id.lv_customize_pwd_list);
        View rootView = LayoutInflater.from(this).inflate(R.layout.top_divider_layout, null);
        // The divider layout is added as a list header, above the password rows.
        listView.getRefreshableView().addHeaderView(rootView);
        PullRefreshHelper.setup(context, listView);
        adapter = new CustomizedPwdAdapter(context, pwdList, key);

        // Loads once when the screen opens; later loads come from pulls and child results.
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
     * 加载密码数据
     */
    private void loadPwdList() {
        // Requests passwords with search type "2" for this lock. On success the whole response is
        // parsed as a PwdBean, and its data list replaces pwdList; an empty or missing list clears
        // the display. On a server error code the old items stay and are redrawn. Both callbacks
        // first end the refresh spinner.
        String url = ApiUrls.PWD_LIST_URL;

        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("lock_id", key.getLockerId());
        requestParams.addBodyParameter("search_pwd_type", "2");

        HttpClient.send(requestParams, new HttpCallback() {
            @Override
            public void onFinished(String response) {
                listView.onRefreshComplete();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String response) {
                listView.onRefreshComplete();
                ApiResponse apiResponse = new ApiResponse(response);
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    List<PwdBean> list = JSON.parseObject(response, PwdBean.class).getData();
                    pwdList.clear();
                    if (list != null && list.size() > 0) {
                        pwdList.addAll(list);
                    }
                } else {
                    showDialog(apiResponse.getMessage());
                }
                refreshAdapter();
            }
        });
    }

    private void refreshAdapter() {
        // Passes the same shared list back to the adapter before asking it to redraw.
        adapter.setData(pwdList);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after a child screen reports a change, and returns RESULT_OK so that the screen
        // which opened this one also learns of it.
        if (resultCode == RESULT_OK) {
            loadPwdList();
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_customized_pwd_list);
        setTitle(R.string.customize_pwd);
        context = this;
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }

        if (keyId != null) {
            key = KeyManager.getInstance().getKey(keyId);
        }

        if (key != null) {
            initList();
        }
    }
}
