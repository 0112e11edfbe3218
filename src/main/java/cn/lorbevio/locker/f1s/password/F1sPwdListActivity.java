/*
 * Shows a key's passwords in two preview sections, customized and temporary, each fetched from the
 * same query endpoint and cut to at most three entries. The key comes from the PARAM_KEY_ID extra;
 * without a matching key nothing is set up or loaded. Both lists reload on create, on
 * pull-to-refresh and whenever a child page started from here returns RESULT_OK. After each
 * successful load, section visibility and the empty placeholder are recomputed from the two
 * preview lists.
 */
package cn.lorbevio.locker.f1s.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.PullRefreshHelper;
import cn.lorbevio.locker.f1s.password.customizedpwd.CustomizedPwdAdapter;
import cn.lorbevio.locker.f1s.password.customizedpwd.F1sCustomizedPwdListActivity;
import cn.lorbevio.locker.f1s.password.temppwd.F1sTempPwdListActivity;
import cn.lorbevio.locker.f1s.password.temppwd.TempPwdAdapter;
import cn.lorbevio.locker.first.locker.member.ListViewScrollView;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.locker.password.PwdBean;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 密码管理页面
 */
public class F1sPwdListActivity extends BaseActivity {
    private PullToRefreshScrollView refreshScrollView;
    private String keyId;
    private Key key;
    /**
     * Kept so the anonymous listeners and callbacks can pass the activity as a context.
     */
    private Activity activity;
    /**
     * Preview lists holding at most the first three entries of each server list; the adapters
     * render them and updateEmptyState reads their sizes.
     */
    private ArrayList<PwdBean> customizedPwds;
    private ArrayList<PwdBean> tempPwds;

    private LinearLayout noPwdLayout;
    private LinearLayout customizedLayout;
    private LinearLayout tempLayout;
    private LinearLayout addPwdLayout;

    private ListViewScrollView customizedList;
    private ListViewScrollView tempList;
    private TextView customizedMoreText;
    private TextView tempMoreText;

    private CustomizedPwdAdapter customizedAdapter;
    private TempPwdAdapter tempAdapter;

    /**
     * Full count of customized passwords from the last successful load, not the preview size; it
     * is forwarded to the add page.
     */
    private int customizedSum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_pwd_list);
        initData();
    }

    private void initData() {
        activity = this;
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        if (keyId != null) {
            key = KeyManager.getInstance().getKeyById(keyId);
        }

        // initViews runs before the preview lists are created below, so the adapters receive their
        // lists through setData after each successful load.
        if (key != null) {
            initViews();
        }

        if (customizedPwds == null) {
            customizedPwds = new ArrayList<>();
        }

        if (tempPwds == null) {
            tempPwds = new ArrayList<>();
        }

        // Both loaders need the key for its locker id, so they run only when a key was found.
        if (key != null) {
            loadCustomizedPwds();
            loadTempPwds();
        }
    }

    private void initViews() {
        setTitle(R.string.pwd_manager);

        noPwdLayout = (LinearLayout) findViewById(R.id.ll_no_pwd);

        customizedLayout = (LinearLayout) findViewById(R.id.ll_customized_pwd_layout);
        tempLayout = (LinearLayout) findViewById(R.id.ll_temp_pwd_layout);
        customizedMoreText = (TextView) findViewById(R.id.tv_more_customized);
        customizedMoreText.setOnClickListener(clickListener);
        tempMoreText = (TextView) findViewById(R.id.tv_more_temp);
        tempMoreText.setOnClickListener(clickListener);

        addPwdLayout = (LinearLayout) findViewById(R.id.ll_list_add_pwd);
        addPwdLayout.setOnClickListener(clickListener);

        customizedList = (ListViewScrollView) findViewById(R.id.lvs_customized_pwd_list);
        customizedAdapter = new CustomizedPwdAdapter(activity, customizedPwds, key);
        customizedList.setAdapter(customizedAdapter);

        tempList = (ListViewScrollView) findViewById(R.id.lvs_temp_pwd_list);
        tempAdapter = new TempPwdAdapter(activity, tempPwds, key);
        tempList.setAdapter(tempAdapter);

        refreshScrollView = (PullToRefreshScrollView) findViewById(R.id.list_scrollView);

        ScrollView refreshableView = refreshScrollView.getRefreshableView();
        // fillViewport stretches the content to at least the viewport height even when both lists
        // are short or hidden.
        refreshableView.setFillViewport(true);
        PullRefreshHelper.setup(activity, refreshScrollView);
        refreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadCustomizedPwds();
                loadTempPwds();
            }
        });
    }

    /**
     * 自定义密码列表
     */
    private void loadCustomizedPwds() {
        RequestParams params = new RequestParams(ApiUrls.QUERY_PWD_LIST);
        params.addBodyParameter("lock_id", key.getLockerId());
        // Type 2 selects customized passwords and type 1 temporary ones; apart from this, the two
        // loaders send the same request.
        params.addBodyParameter("search_pwd_type", "2");
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // The pull-to-refresh indicator is stopped here and in onFinished; the temporary
                // loader never stops it.
                refreshScrollView.onRefreshComplete();
                ApiResponse apiResponse = new ApiResponse(result);
                // HH0000 is the success return code; any other code shows the server message and
                // leaves the current preview untouched.
                if ("HH0000".equalsIgnoreCase(apiResponse.getReturnCode())) {
                    // The whole response is parsed as a PwdBean whose data field holds the list of
                    // password entries.
                    PwdBean pwdBean = JSON.parseObject(result, PwdBean.class);
                    List<PwdBean> pwdList = pwdBean.getData();

                    customizedPwds.clear();
                    if (pwdList != null) {
                        // Set only when data is present, so a response without data keeps the
                        // previous count.
                        customizedSum = pwdList.size();

                        // Example: 5 passwords give customizedSum 5, a preview of the first 3 and
                        // a visible more link; with 3 or fewer, all are shown and the link is
                        // hidden.
                        if (pwdList.size() <= 3) {
                            customizedPwds.addAll(pwdList);
                            customizedMoreText.setVisibility(View.GONE);
                        } else {
                            customizedMoreText.setVisibility(View.VISIBLE);
                            for (int i = 0; i < 3; i++) {
                                customizedPwds.add(pwdList.get(i));
                            }
                        }
                    }
                    customizedAdapter.setData(customizedPwds);
                    customizedAdapter.notifyDataSetChanged();
                    // Both loaders call this because either result can change whether the page is
                    // empty.
                    updateEmptyState();
                } else {
                    showDialog(apiResponse.getReturnMsg());
                }
            }

            @Override
            public void onFinished(String errorMsg) {
                refreshScrollView.onRefreshComplete();
            }
        });
    }

    /**
     * 临时密码列表
     */
    private void loadTempPwds() {
        RequestParams params = new RequestParams(ApiUrls.QUERY_PWD_LIST);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("search_pwd_type", "1");
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ApiResponse apiResponse = new ApiResponse(result);
                // Unlike the customized loader, a non-success code here shows nothing and keeps
                // the old preview.
                if ("HH0000".equalsIgnoreCase(apiResponse.getReturnCode())) {
                    PwdBean pwdBean = JSON.parseObject(result, PwdBean.class);
                    List<PwdBean> pwdList = pwdBean.getData();

                    tempPwds.clear();
                    if (pwdList != null) {
                        if (pwdList.size() <= 3) {
                            tempPwds.addAll(pwdList);
                            tempMoreText.setVisibility(View.GONE);
                        } else {
                            tempMoreText.setVisibility(View.VISIBLE);
                            for (int i = 0; i < 3; i++) {
                                tempPwds.add(pwdList.get(i));
                            }
                        }
                    }
                    tempAdapter.setData(tempPwds);
                    tempAdapter.notifyDataSetChanged();
                    updateEmptyState();
                }
            }

            @Override
            public void onFinished(String errorMsg) {
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }
        });
    }

    /**
     * Example: 2 customized and 0 temporary previews hide the placeholder and the temporary
     * section and show only the customized one. When both are empty, only the placeholder shows.
     */
    private void updateEmptyState() {
        if (customizedPwds.size() == 0 && tempPwds.size() == 0) {
            noPwdLayout.setVisibility(View.VISIBLE);
            customizedLayout.setVisibility(View.GONE);
            tempLayout.setVisibility(View.GONE);
        } else {
            noPwdLayout.setVisibility(View.GONE);

            if (customizedPwds.size() > 0) {
                customizedLayout.setVisibility(View.VISIBLE);
            } else {
                customizedLayout.setVisibility(View.GONE);
            }

            if (tempPwds.size() > 0) {
                tempLayout.setVisibility(View.VISIBLE);
            } else {
                tempLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * All three targets start for result with request code 1 and the current key id; only the add
     * page also receives customizedSum.
     */
    SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View v) {
            Bundle extras = new Bundle();
            extras.putString("PARAM_KEY_ID", keyId);
            switch (v.getId()) {
                case R.id.tv_more_customized:
                    ActivityUtils.startForResult(activity, F1sCustomizedPwdListActivity.class, extras, 1);
                    break;
                case R.id.tv_more_temp:
                    ActivityUtils.startForResult(activity, F1sTempPwdListActivity.class, extras, 1);
                    break;
                case R.id.ll_list_add_pwd:
                    extras.putInt("CUSTOMIZED_PASSWORD_SUM", customizedSum);
                    ActivityUtils.startForResult(activity, F1sAddPwdActivity.class, extras, 1);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked because every child uses 1; any RESULT_OK reloads both
        // lists so the previews reflect what the child page did.
        if (resultCode == RESULT_OK) {
            loadCustomizedPwds();
            loadTempPwds();
        }
    }
}
