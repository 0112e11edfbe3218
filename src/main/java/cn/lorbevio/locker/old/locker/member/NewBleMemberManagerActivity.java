/*
 * Hosts NewBleUserFragment for a key's members and shows or hides a menu entry to the
 * expired-member list. onCreate resolves the Key from PARAM_KEY_ID, and only if it is found does
 * it add the fragment and ask the server whether any expired members exist. The answer sets
 * isHasExpiredUser and invalidates the menu, and onPrepareOptionsMenu then shows the entry only
 * when that flag is true. NewBleExpiredUserListActivity sets the static isRefreshOutData after a
 * successful clear, and onResume consumes it to repeat the query.
 */
package cn.lorbevio.locker.old.locker.member;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSON;

import org.xutils.http.RequestParams;

public class NewBleMemberManagerActivity extends OldBaseActivity {
    private Key mKey;
    private String mKeyId;
    /**
     * Starts false, so the menu entry stays hidden until a query finds at least one expired
     * member.
     */
    private boolean isHasExpiredUser = false;
    /**
     * Static, so it is shared across instances and survives this activity being in the background
     * while the expired list is open.
     */
    public static boolean isRefreshOutData = false;

    private void init() {
        Fragment fragment = new NewBleUserFragment();
        // The fragment receives the same bundle this screen was opened with.
        fragment.setArguments(getExtra());
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle exras = getIntent().getBundleExtra("extra");
        if (exras != null) {
            mKeyId = exras.getString("PARAM_KEY_ID");
        }
        setContentView(R.layout.activity_new_ble_member_manager);
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            init();
            getOutDateUserData();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_ble_member_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The entry opens the expired-member list with the same extras; other items go to the
        // superclass, and true is returned in every case.
        if (item.getItemId() == R.id.new_ble_out_date_member) {
            StatisticUtil.onEvent(StatisticsUtils.click_ble_outdate_user, null);
            PlatformUtils.startActivity(NewBleMemberManagerActivity.this, NewBleExpiredUserListActivity.class, getExtra());
        }else {
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void getOutDateUserData() {
        String url = Urls.LIST_KEY;
        RequestParams params = new RequestParams(url);
        // Needs mKey to be non-null; both callers check it first.
        params.addQueryStringParameter("lock_id", mKey.getLockerId());
        params.addQueryStringParameter("expired_flag", "Y");
        NetworkHttps.postHttpRequest(params, new HttpCallback() {
            @Override
            public void onFinished(String body) {
            }

            @Override
            public void onSuccess(String body) {
                Response response = new Response(body);
                String errorCode = response.getReturnCode();
                if ("HH0000".equalsIgnoreCase(errorCode)) {
                    AuthMemberBean authMemberBean = JSON.parseObject(body, AuthMemberBean.class);
                     // True only for a data array with at least one entry; for example, an empty
                     // array sets it to false and the entry is hidden.
                     isHasExpiredUser = authMemberBean != null && authMemberBean.getData() != null && authMemberBean.getData().size() > 0;
                    supportInvalidateOptionsMenu();//重新绘制Options menus
                } else {
                    // Errors are only logged; the user sees no dialog from this screen.
                    Logger.error("GLF error msg = " + response.getErrorMsg());
                }
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.new_ble_out_date_member);
        if (isHasExpiredUser == true) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the query, so later resumes do not repeat it unless it is set
        // again.
        if (isRefreshOutData == true && mKey != null){
            isRefreshOutData = false;
            getOutDateUserData();
        }

    }
}
