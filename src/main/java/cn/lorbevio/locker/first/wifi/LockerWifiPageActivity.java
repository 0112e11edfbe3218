/*
 * Offers three ways forward after a lock is added: the WiFi lead page, the lock list, or this
 * lock's settings screen, chosen by lock type. Every button finishes this screen. Back and the
 * home button both return to the lock list. Creation also starts a key list load through
 * LockerManager.
 */
package cn.lorbevio.locker.first.wifi;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.f1s.setting.F1sSettingActivity;
import cn.lorbevio.locker.first.locker.setting.FirstLockerSettingActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.locker.manager.LockerManager;
import cn.lorbevio.locker.old.Constants;

import java.util.ArrayList;

/*
 * 智能门锁蓝牙配置界面
 */
public class LockerWifiPageActivity extends BaseActivity {
    /**
     * Read from "LockerWifiPageActivity.PARAM_KEY_ID" but passed on to the next screens under
     * "PARAM_KEY_ID".
     */
    private String lockerId;
    private Button addWifiButton;
    private Button lockerSettingButton;
    private Button lockerListButton;
    /**
     * Stays 0 when there is no extra; any value other than LOCKER_TYPE_F1S opens
     * FirstLockerSettingActivity.
     */
    private int lockerType;
    /**
     * Passed on to the settings screen under "LockerWifiPageActivity.LOCK_NO".
     */
    String lockNo;
    public void initViews() {
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", lockerId);
        addWifiButton = (Button) findViewById(R.id.add_wifi);
        lockerListButton = (Button) findViewById(R.id.locker_list_submit);
        lockerSettingButton = (Button) findViewById(R.id.locker_list_setting);

        //添加wifi
        addWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_KEY_ID", lockerId);
                ActivityUtils.startActivity(LockerWifiPageActivity.this, WifilLeadPageActivity.class, bundle);
                finish();
            }
        });

        //智能门锁
        lockerListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes any open LockerListActivity before starting a fresh one, and stores
                // "frequently" as 1 for it.
                ActivityUtils.finishActivity(LockerListActivity.class);
                Bundle bundle = new Bundle();
                PreferenceUtils.put("frequently",1);
                ActivityUtils.startActivity(LockerWifiPageActivity.this, LockerListActivity.class, bundle);
                finish();
            }
        });

        //智能门锁2
        lockerSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString("PARAM_KEY_ID", lockerId);
                // The settings screen receives page id "1" and normal mode on, along with the key
                // id and lock number.
                bundle.putString("LockerWifiPageActivity.KEY_PAGE_ID", "1");
                bundle.putBoolean("PARAM_NORMAL_MODE", true);
                bundle.putSerializable("LockerWifiPageActivity.LOCK_NO", lockNo);
                if (lockerType == Constants.LOCKER_TYPE_F1S) {
                    ActivityUtils.startActivity(LockerWifiPageActivity.this, F1sSettingActivity.class, bundle);
                } else {
                    ActivityUtils.startActivity(LockerWifiPageActivity.this, FirstLockerSettingActivity.class, bundle);
                }
                finish();
            }
        });
    }

    public void loadLockerList() {
        LockerManager.loadKeys("", new LockerManager.KeyListCallback() {
            @Override
            public void onSuccess(ArrayList<Key> keys) {
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Same route as the lock list button, but it sets no "frequently" preference and passes no
        // bundle.
        ActivityUtils.finishActivity(LockerListActivity.class);
        ActivityUtils.startActivity(LockerWifiPageActivity.this, LockerListActivity.class);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.add_lock));
        setContentView(R.layout.activity_locker_wifi_page);
        Bundle bundle = getExtra();
        if (null != bundle) {
            lockerId = bundle.getString("LockerWifiPageActivity.PARAM_KEY_ID");
            lockerType = bundle.getInt("LockerWifiPageActivity.PARAM_KEY_TYPE");
        }
        initViews();
        loadLockerList();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through onBackPressed; the super call still runs afterward.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
