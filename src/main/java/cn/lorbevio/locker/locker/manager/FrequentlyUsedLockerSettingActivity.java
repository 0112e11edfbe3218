/*
 * Lets the user pick one of their keys as the frequently used locker and submits that choice to
 * the server. initViews fills the list adapter only with keys that KeyPermissionChecker accepts.
 * The confirm button reads the adapter's current selection into selectedLockerId before
 * submitSetting posts it, and cancel just closes the screen. submitCallback handles the reply. On
 * the success code, the chosen id is saved in preferences along with two update flags and the
 * activity finishes. Any other code keeps the screen open and shows the server's message.
 */
package cn.lorbevio.locker.locker.manager;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.first.locker.LockerListAdapter;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.KeyPermissionChecker;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class FrequentlyUsedLockerSettingActivity extends BaseActivity {
    /**
     * Keys that passed the frequently-usable filter; this same list is handed to the adapter.
     */
    private ArrayList<Key> selectedKeys = new ArrayList<>();
    private LockerListAdapter adapter;
    private PullToRefreshListView listView;
    /**
     * Null until confirm is pressed. Null or empty after that means nothing is selected, which
     * submitSetting treats as clearing the setting.
     */
    private String selectedLockerId = null;

    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.locker_list);
        adapter = new LockerListAdapter(this, true);
        listView.setAdapter(adapter);

        // 过滤可用的key
        List<Key> keys = KeyManager.getInstance().getKeys();
        // A null key list leaves selectedKeys empty, so the user sees the empty view set below.
        if (keys != null) {
            for (Key key : keys) {
                if (KeyPermissionChecker.isFrequentlyUsable(key)) {
                    selectedKeys.add(key);
                }
            }
        }

        adapter.addKeys(selectedKeys);

        listView.setEmptyView(findViewById(R.id.empty_view));

        findViewById(R.id.close_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.close_tip_layout).setVisibility(View.GONE);
            }
        });

        ILoadingLayout layoutProxy = listView.getLoadingLayoutProxy();
        layoutProxy.setTextTypeface(ActivityUtils.getTypeface(this));
        Resources resources = getResources();
        layoutProxy.setLoadingDrawable(resources.getDrawable(R.drawable.goplus_progress_small));

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(AnalyticsEvents.FREQUENTLY_CONFIRM, null);

                // Read at tap time, so the id sent is whatever row the adapter has selected at
                // that moment.
                selectedLockerId = adapter.getSelectedId();
                // 提交设置
                submitSetting();
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(AnalyticsEvents.FREQUENTLY_CANCEL, null);

                FrequentlyUsedLockerSettingActivity.this.finish();
            }
        });
    }

    public void submitSetting() {
        showProgressDialogIntederminate(true);

        String opType;
        // No selection sends op_type 1 and clears the stored locker at once, before the server
        // replies. A selection sends op_type 0 with that id.
        if (selectedLockerId == null || selectedLockerId.isEmpty()) {
            opType = "1";
            PreferenceUtils.put("PARAM_FREQUENTLY_USED_LOCKER", "");
        } else {
            opType = "0";
        }

        String url = ApiUrls.FREQUENTLY_USED_URL;
        RequestParams params = new RequestParams(url);
        // lock_id carries selectedLockerId as it is, including the null or empty value of the
        // clearing case.
        params.addBodyParameter("lock_id", selectedLockerId);
        params.addBodyParameter("op_type", opType);

        HttpClient.send(params, submitCallback);
    }

    private HttpCallback submitCallback = new HttpCallback() {
        @Override
        public void onSuccess(String response) {
            dismissProgressDialog();

            ApiResponse result = new ApiResponse(response);
            // HH0000 is the success code, compared case-insensitively.
            if ("HH0000".equalsIgnoreCase(result.getCode())) {
                Toast.makeText(FrequentlyUsedLockerSettingActivity.this, "设置成功", Toast.LENGTH_SHORT).show();

                // 设置成功，记录常用锁
                PreferenceUtils.put("PARAM_FREQUENTLY_USED_LOCKER", selectedLockerId);

                // Both update flags are raised to 1 only on success, so a failed submit leaves
                // them as they were.
                PreferenceUtils.put("LockerListActivity.KEY_UPDATE", 1);
                PreferenceUtils.put("FREQUENTLY.KEY_UPDATE", 1);
                FrequentlyUsedLockerSettingActivity.this.finish();
            } else {
                Toast.makeText(FrequentlyUsedLockerSettingActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFinished(String exception) {
            // Hides the progress dialog and shows a network-failure toast. The activity stays open
            // so the user can try again.
            dismissProgressDialog();
            Toast.makeText(FrequentlyUsedLockerSettingActivity.this, "添加失败，请检查网络是否畅通", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_frequently_used_locker);
        setTitle(R.string.setting_frequently_used_locker);

        initViews();
    }
}
