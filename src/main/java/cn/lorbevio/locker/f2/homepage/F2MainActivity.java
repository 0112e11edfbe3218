/*
 * Hosts the lock's home screen. It reads a key id and a normal-mode flag from the launching
 * extras, shows a HomeFragment when that key is found, and binds to BleService whenever no service
 * is held during onResume. Once the service connects, its scan is stopped and it is reset. In
 * onDestroy its connect callback is cleared, it is reset again and the binding is released.
 * Activity results and permission results are passed on to the fragment, and a toolbar popup leads
 * to the locker list or to system settings.
 */
package cn.lorbevio.locker.f2.homepage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.inputs.LockerHelper;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.setting.SystemSetActivity;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomPopupWindow;

public class F2MainActivity extends BaseActivity {
    private Key key;
    /**
     * Id read from the extras and resolved through KeyManager into key; a missing, empty or
     * unknown id leaves key null, and then no fragment is shown.
     */
    private String keyId;
    /**
     * False unless the extras set it; when true, the activity does not count as the launch
     * activity and the toolbar menu holding the settings entry is not inflated.
     */
    private boolean normalMode = false;

    /*设备连标志*/
    private BleService bleService = null;
    /**
     * Set as soon as bindService is called and cleared after unbinding, so unbindService in
     * onDestroy only runs for a bind this activity asked for.
     */
    private boolean serviceBound = false;
    /*弹出窗*/
    PopupWindow settingPopup;
    /*首页碎片*/
    HomeFragment homeFragment;

    public boolean isNormalMode() {
        return normalMode;
    }

    public BleService getBleService() {
        return bleService;
    }

    @Override
    protected boolean isLaunchActivity() {
        // Inverts normalMode, so the screen counts as the launch activity only when the extras did
        // not set normal mode.
        return !normalMode;
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment only exists when a key was found; without it, results are handled only by
        // the base class.
        if (homeFragment != null) {
            homeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void readIntentExtras() {
        // Parameters arrive nested inside a bundle stored under "extra", not as top-level intent
        // extras.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            normalMode = bundle.getBoolean("PARAM_NORMAL_MODE", false);
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Extras are read before super.onCreate, so normalMode, and with it isLaunchActivity,
        // already holds its final value while the base class sets itself up.
        readIntentExtras();
        super.onCreate(bundle);
        /*显示主页标题,主页内容,设置按钮*/
        setContentView(R.layout.activity_f1s_main);
        if (key != null) {
            showHomeFragment();
        }
        LockerHelper.init(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!normalMode) {
            getMenuInflater().inflate(R.menu.activity_first_locker_list_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a connected service is reset, and any binding made is released. The callback is
        // cleared before reset and unbind so no more data reaches this finished activity.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;

            case R.id.app_setting:
                showSettingPopup();
                break;

            default:
                break;
        }

        // Returning true marks every item as handled, including ids the switch ignores.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (homeFragment != null) {
            homeFragment.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A live service is reused across resumes; after onServiceDisconnected clears the field,
        // the next resume binds again.
        if (bleService == null) {
            Intent intent = new Intent(this, BleService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /*显示首页*/
    private void showHomeFragment() {
        // Each call builds a new fragment that replaces whatever occupies R.id.fragment, and
        // passes the key id on under the same name it came in with.
        homeFragment = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", keyId);
        homeFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (homeFragment != null) {
            transaction.replace(R.id.fragment, homeFragment);
        }
        transaction.commit();
    }

    /*显示悬浮框*/
    private void showSettingPopup() {
        //设置contentView
        View contentView = getLayoutInflater().inflate(R.layout.f2_setting_dialog, null);
        settingPopup = new CustomPopupWindow(this);
        settingPopup.setBackgroundDrawable(null);
        settingPopup.setWidth((int) getResources().getDimension(R.dimen.popup_window_select_width));
        settingPopup.setContentView(contentView);
        settingPopup.setOutsideTouchable(true);
        View parentView = findViewById(R.id.rl_f2_setting);
        // Centred horizontally on the toolbar, then moved left and down by 70 dp; for example, if
        // the toolbar is 1080 px wide and dp2px(this, 70) gives 210, x is 540 - 210 = 330 and y is
        // 210.
        settingPopup.showAtLocation(parentView, Gravity.TOP,
                getToolbar().getWidth() / 2 - EditTextUtil.dp2px(this, 70), EditTextUtil.dp2px(this, 70));

        View listLayout = contentView.findViewById(R.id.ll_list);
        View settingLayout = contentView.findViewById(R.id.ll_setting);

        /*切换列表*/
        listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The list screen is opened in normal mode, and "frequently" is stored as 1 before
                // the popup closes.
                bundle.putBoolean("PARAM_NORMAL_MODE", true);
                ActivityUtils.startActivityWithExtra(F2MainActivity.this, LockerListActivity.class, bundle);
                PreferenceUtils.putInt("frequently", 1);
                settingPopup.dismiss();
            }
        });
        /*打开设置*/
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityUtils.startActivity(F2MainActivity.this, SystemSetActivity.class);
                settingPopup.dismiss();
            }
        });
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to BleService.LocalBinder to reach the service object, which is
            // stopped from scanning and reset as soon as it is obtained.
            bleService = ((BleService.LocalBinder) iBinder).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field makes onDestroy skip the reset and makes onResume bind again.
            bleService = null;
        }
    };
}
