/*
 * Shows the user fragment for one key and offers an expired-user menu item only while the lock has
 * expired members. onCreate resolves the Key, places NewBleUserFragment, and calls
 * getOutDateUserData. That query's result sets isHasExpiredUser and invalidates the menu, so
 * onPrepareOptionsMenu shows or hides the item. NewBleExpiredUserListActivity sets the static
 * isRefreshOutData flag after a clear, and onResume checks it to repeat the query.
 */
package cn.lorbevio.locker.newble.locker.member;

import cn.lorbevio.locker.newble.manager.AuthMemberBean;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSON;

import org.xutils.http.RequestParams;

/**
 * 用户管理
 */
public class NewBleMemberManagerActivity extends BaseActivity {
    private Key mKey;
    private String mKeyId;
    private boolean isHasExpiredUser = false;
    /**
     * This flag is static, so every instance shares it and another activity can set it; onResume
     * resets it.
     */
    public static boolean isRefreshOutData = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The key id comes from the intent's "extra" bundle, while init and the menu handler pass
        // getExtra() on instead.
        Bundle bd = getIntent().getBundleExtra("extra");
        if (bd != null) {
            mKeyId = bd.getString("PARAM_KEY_ID");
        }
        setContentView(R.layout.activity_newble_member_manager);
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKey(mKeyId);
        }
        // Without a key, neither the fragment nor the query is started.
        if (mKey != null) {
            init();
            getOutDateUserData();
        }

    }

    private void init() {
        NewBleUserFragment fragment = new NewBleUserFragment();
        fragment.setArguments(getExtra());

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            ft.replace(R.id.fragment, fragment);
        }
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_member_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_expired_user:
                StatisticUtil.onEvent(AnalyticsEvents.SHOW_EXPIRED_USER, null);
                // The expired-user screen receives the same extras, so it resolves the same key.
                ActivityUtils.startActivity(this, NewBleExpiredUserListActivity.class, getExtra());
                break;
            default:
                super.onOptionsItemSelected(item);
                break;
        }

        // Returns true for every item, including the ones handed to the superclass.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item stays hidden until a query reports at least one expired member.
        if (isHasExpiredUser) {
            menu.findItem(R.id.menu_expired_user).setVisible(true);
        } else {
            menu.findItem(R.id.menu_expired_user).setVisible(false);
        }
        return true;
    }

    public void getOutDateUserData() {
        String url = ApiUrls.URL_AUTH_MEMBER_LIST;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mKey.getLockerId());
        params.addBodyParameter("expired_flag", "Y");
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    AuthMemberBean bean = JSON.parseObject(result, AuthMemberBean.class);
                    // The flag is true only for a parsed bean with a non-empty data list.
                    // supportInvalidateOptionsMenu then runs onPrepareOptionsMenu again.
                    isHasExpiredUser = bean != null && bean.getData() != null && bean.getData().size() > 0;
                    supportInvalidateOptionsMenu();
                } else {
                    // On an error code, the flag and the menu keep their previous state.
                    LogUtils.d("GLF error msg = " + response.getErrorMsg());
                }
            }

            @Override
            public void onFinished(String result) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the query, so one clear triggers exactly one refresh.
        if (isRefreshOutData && mKey != null) {
            isRefreshOutData = false;
            getOutDateUserData();
        }
    }
}
