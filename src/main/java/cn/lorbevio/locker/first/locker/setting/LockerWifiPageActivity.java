/*
 * Entry page for a lock's Wi-Fi setup, with buttons wired to add Wi-Fi, go to the lock list and
 * open the lock settings. onCreate reads the key id and lock id from extras named with the
 * LockerWifiPageActivity prefix, then wires the buttons. It then asks LockerWifiRequester for
 * Wi-Fi information, whose answer goes to WifiInfoCallback. Back, from the key or the toolbar home
 * item, returns to LockerListActivity and closes this page.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.locker.LockerListActivity;
import cn.lorbevio.locker.first.locker.LockerWifiRequester;

public class LockerWifiPageActivity extends BaseActivity {
    String keyId;
    String lockerIdValue;
    private String lockId;

    private Button addWifiButton;
    private Button lockerListButton;
    private Button lockerSettingButton;

    public void bindViews() {
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", keyId);
        addWifiButton = (Button) findViewById(R.id.add_wifi);
        lockerListButton = (Button) findViewById(R.id.locker_list_submit);
        lockerSettingButton = (Button) findViewById(R.id.locker_list_setting);

        addWifiButton.setOnClickListener(new AddWifiClickListener(this));

        lockerListButton.setOnClickListener(new LockerListClickListener(this));

        lockerSettingButton.setOnClickListener(new LockerSettingClickListener(this));
    }

    public void loadWifiInfo() {
        // Requests with 1 and an empty string; the result is handled only through
        // WifiInfoCallback.
        LockerWifiRequester.requestList(1, "", new WifiInfoCallback(this));

    }

    @Override
    public void onBackPressed() {
        ActivityUtils.start(LockerWifiPageActivity.this, LockerListActivity.class);
        finish();
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_locker_wifi_page);
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("LockerWifiPageActivity.PARAM_KEY_ID");
            lockId = bundle.getString("LockerWifiPageActivity.PARAM_LOCK_ID");
        }
        // bindViews and loadWifiInfo run even when no extras were passed, in which case keyId and
        // lockId stay null.
        bindViews();
        loadWifiInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home item goes through onBackPressed, so it leads to the lock list just like the
        // back key; the event still reaches the superclass afterward.
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

}
