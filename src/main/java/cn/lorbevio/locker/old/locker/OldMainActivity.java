/*
 * Shows the home screen for one lock key, whose id arrives in the launching intent's "extra"
 * bundle, and routes the user to the unlock, custom password, member, period password, history and
 * setting screens. On creation the key is looked up, the views are wired and the key's details are
 * requested from the server; the reply fills the battery and signal display and sets the
 * permission flags that the grid click handler checks. Unlock and custom password pass a chain of
 * checks, Bluetooth enabled and then location permission, which may leave the screen for system
 * dialogs; the type field carries the pending action until doAfterPermissionCheck runs it. A
 * BleService binding is made in onResume and released in onDestroy.
 */
package cn.lorbevio.locker.old.locker;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.addlock.LockController;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.activity.MainActivity;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.first.history.NotificationHistoryActivity;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.locker.history.UnlockHistoryActivity;
import cn.lorbevio.locker.old.locker.member.NewBleMemberManagerActivity;
import cn.lorbevio.locker.old.locker.password.NewBlePeriodPwdActivity;
import cn.lorbevio.locker.old.locker.setting.LockerSetPasswordActivity;
import cn.lorbevio.locker.old.locker.setting.NewLockerSettingActivity;
import cn.lorbevio.locker.old.locker.setting.SyncTimeActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.locker.old.utils.KeyUtil;
import cn.lorbevio.locker.old.utils.LockerUtils;
import cn.lorbevio.locker.old.utils.PermissionUtil;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.old.widget.LockerHomeGridItem;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.xutils.http.RequestParams;

/**
 * * 展示锁的操作
 * * * 锁首页
 *
 */
public class OldMainActivity extends OldBaseActivity {

    /**
     * Compared with type in checkGPS, so a pending action of 1 skips the update dialog shown when
     * the second location check fails.
     */
    public static final int REQUEST_REMOVE_LOCK = 1;
    private TextView mBatteryPower;
    private ImageView mBatteryPowerIcon;
    private TextView mWifiStatus;
    private ImageView mWifiStatusIcon;
    private PullToRefreshScrollView mFirstLockerHomeRefresh;
    private LockerHomeGridItem mLockerCustomPwd;
    private View mLockerMemberManager;
    private View mLockerPeriodPwd;
    private View mLockerUnlockHistory;
    private View mLockerNotiHistory;
    private View mLockerSetting;
    private View mUnlock;
    private Key mKey;
    private String mKeyId;
    /**
     * Pending action kept while the Bluetooth and location checks run: 2 means unlock, 3 means
     * open the custom password screen, -1 means nothing pending. doAfterPermissionCheck resets it
     * to -1 after dispatching.
     */
    private int type = -1;
    /**
     * Both permission flags start true, so the grid items work before the key detail reply
     * arrives; mSubmitCallback overwrites them from the server's allow_custom_pwd and
     * allow_operate_pwd fields.
     */
    private boolean isHasAuthSetPwd = true;
    private boolean isHasAuthSendPeriodPwd = true;

    /**
     * Posted 800 ms after a successful unlock. It reads the current lock when it runs and does
     * nothing if there is no current lock or its id is empty. onDestroy removes it so it cannot
     * fire after the screen is gone.
     */
    private Runnable mDeletePwR = new Runnable() {
        @Override
        public void run() {
            if (LockManager.getCurrentLock() != null && !TextUtils.isEmpty(LockManager.getCurrentLock().getLockId())) {
                LockerUtils.doDeletePW(LockManager.getCurrentLock().getLockId());
            }
        }
    };
    /**
     * Single handler for every grid item; it first rejects a missing key or one that fails
     * KeyUtil.isWithinValidity, then switches on the clicked view's id. Unlock and custom password
     * only record the pending type and start the Bluetooth check, while the other items open their
     * screens directly with a shared bundle.
     */
    SafeClickListener itemClick = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View v) {
            if (mKey == null) {
                // Stores a flag under a key named for the key list screen before telling the user
                // there is no key.
                PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
                showDialog(getString(R.string.text_not_key));
                return;
            }

            // A key that fails the validity check ends in a dialog that cannot be cancelled; its
            // OK button opens MainActivity and finishes this screen, so the user cannot stay here
            // with that key.
            if (!KeyUtil.isWithinValidity(mKey)) {
                // 显示弹框
                DialogUtils builder = new DialogUtils(OldMainActivity.this);
                builder.content(OldMainActivity.this.getString(R.string.str_locker_invalidity_key));
                builder.hint(OldMainActivity.this.getString(R.string.tip_locker_invalidity_key));
                builder.positiveText(R.string.app_ok);
                builder.onPositive(new DialogUtils.ButtonCallback() {
                    @Override
                    public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        PlatformUtils.startActivity(OldMainActivity.this, MainActivity.class);
                        OldMainActivity.this.finish();
                        return true;
                    }
                });
                builder.show();
                builder.setCancelable(false);
                return;
            }

            // Bundle passed to the member, period password, history and setting screens; normal
            // mode is always false here, matching isNormalMode.
            Bundle bundles = new Bundle();
            bundles.putString("PARAM_KEY_ID", mKey.getKeyId());
            bundles.putString("PARAM_LOCKER_ID", mKey.getLockerId());
            bundles.putBoolean("PARAM_NORMAL_MODE", false);

            // 授权类型
            int authTpye = mKey.getType();

            switch (v.getId()) {
                case R.id.locker_custom_pwd_home_grid_item://自定义密码
                    // Read from the flag last set by the key detail reply, or true if no reply has
                    // set it yet.
                    if (!isHasAuthSetPwd) {
                        showPermissionDialog(getString(R.string.tip_locker_auth_send_pwd));
                        return;
                    }
                    type = 3;
                    checkBluetooth();
                    break;
                case R.id.locker_member_manager_home_grid_item://蓝牙成员管理
                    StatisticUtil.onEvent(StatisticsUtils.click_ble_member_manage, null);
                    // Only authorization types 1 and 2 may manage Bluetooth members; any other
                    // value shows a hint and stops. The two permission flags are forwarded so the
                    // member screen gets the same limits.
                    if (authTpye != 1 && authTpye != 2) {
                        // 显示提示蓝牙锁不允许分配钥匙
                        showPermissionDialog(getString(R.string.tip_locker_not_auth_bluetooth_key));
                        return;
                    }

                    bundles.putBoolean("SEND_PERIOD_PWD", isHasAuthSendPeriodPwd);
                    bundles.putBoolean("SET_PWD", isHasAuthSetPwd);
                    PlatformUtils.startActivity(OldMainActivity.this, NewBleMemberManagerActivity.class, bundles);
                    break;
                case R.id.locker_period_pwd_home_grid_item://生效密码
                    StatisticUtil.onEvent(StatisticsUtils.click_ble_term_pwd, null);
                    if (!isHasAuthSendPeriodPwd) {
                        // 显示提示蓝牙锁不允许生效密码
                        showPermissionDialog(getString(R.string.tip_locker_not_auth_period_pwd));
                        return;
                    }
                    PlatformUtils.startActivity(OldMainActivity.this, NewBlePeriodPwdActivity.class, bundles);
                    break;
                case R.id.locker_unlock_history_grid_item://开锁记录
                    StatisticUtil.onEvent(StatisticsUtils.click_ble_open_record, null);
                    PlatformUtils.startActivity(OldMainActivity.this, UnlockHistoryActivity.class, bundles);
                    break;
                case R.id.locker_notification_history_grid_item://提醒记录
                    StatisticUtil.onEvent(StatisticsUtils.click_ble_message_record, null);
                    PlatformUtils.startActivity(OldMainActivity.this, NotificationHistoryActivity.class, bundles);
                    break;
                case R.id.locker_setting_grid_item://蓝牙设置
                    PlatformUtils.startActivity(OldMainActivity.this, NewLockerSettingActivity.class, bundles);
                    break;
                case R.id.locker_unlock_grid_item://开锁
                    type = 2;
                    checkBluetooth();
                    break;
            }
        }
    };
    /**
     * Handles the key detail request sent by getKeyDetailInfo, whether started from init or from
     * pull to refresh. Both methods stop the refresh spinner and the progress dialog first, so the
     * screen is released whichever one runs.
     */
    private HttpCallback mSubmitCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result) {
            mFirstLockerHomeRefresh.onRefreshComplete();
            dismissProgressDialog();

            Response res = new Response(result);
            // Fields are read only when the return code matches HH0000, ignoring case; any other
            // code leaves the display and flags as they were.
            if ("HH0000".equalsIgnoreCase(res.getReturnCode())) {
                JSONObject data = res.getDatas().getJSONObject("data");
                initRssi(data.getString("comu_status"), data.getIntValue("rssi_node_rcv"));
                mPower = data.getIntValue("power");
                initBattery(mPower);
                // The two flags default differently: custom password is allowed only when the
                // value is exactly "Y", so a missing field denies it, while period passwords are
                // allowed unless the value is exactly "N", so a missing field allows them. For
                // example, a reply with allow_custom_pwd absent and allow_operate_pwd "Y" gives
                // false and true.
                isHasAuthSetPwd = "Y".equals(data.getString("allow_custom_pwd"));
                isHasAuthSendPeriodPwd = !"N".equals(data.getString("allow_operate_pwd"));
                // Time sync is offered only when aline_time_status is exactly "N"; the dialog then
                // appears on every such reply, including each pull to refresh.
                isNeedSyncTime = "N".equals(data.getString("aline_time_status"));
                if (isNeedSyncTime) {
                    showSyncTimeDialog();
                }
            }
        }

        @Override
        public void onFinished(String result) {
            dismissProgressDialog();
            mFirstLockerHomeRefresh.onRefreshComplete();

            // The failure dialog is posted with zero delay rather than shown directly, so it runs
            // after the current message has been handled.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.tip_locker_get_locker_info_failure));
                }
            }, 0);

        }
    };
    /**
     * Latest battery percentage from the server reply; until it arrives, init shows the key's
     * stored power.
     */
    private boolean isNeedSyncTime = false;
    private int mPower;
    private BleService mBleService = null;//服务
    /**
     * Tracks whether bindService has been called and not undone, so onResume binds once and
     * onDestroy unbinds only what was bound.
     */
    private boolean serviceBound = false;

    /**
     * Without a key id, or if the key manager has no key for it, init is never called and the grid
     * items get no listeners. With a key, the title is set, the views are wired, the detail
     * request is sent and the Bluetooth check starts with no pending action.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_locker_home);
        Bundle bundle = getIntent().getBundleExtra("extra");

        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
        }
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            setTitle(LockerUtils.getLockerComment(mKey));
            init();
            checkBluetooth();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service callback is cleared and the service reset before unbinding, while the
        // reference is still held.
        if (mBleService != null) {
            mBleService.setConnectCallback(null);
            mBleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(mConn);
        }
        // Removes a delete password task that may still be waiting from a recent unlock.
        removeDelayed(mDeletePwR);
    }

    /**
     * 蓝牙权限检测
     */
    private void checkBluetooth() {
        // First step of the check chain: with Bluetooth on it moves to the location check,
        // otherwise it asks the system to enable Bluetooth and the chain resumes in
        // onActivityResult.
        if (PermissionUtil.isBluetoothOpened(AppContext.getContext())) {
            checkGPS();
        } else {// 提示打开蓝牙
            startBluetooth();
        }
    }

    // 跳转到系统提示开启蓝牙
    private void startBluetooth() {
        // Request code 99 is the one onActivityResult matches to resume the chain.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 99);
    }

    /**
     * GPS检测
     */
    private void checkGPS() {
        // Two location checks run in turn, and the pending action runs only when both pass.
        // Failing the first requests the permission, whose answer comes to
        // onRequestPermissionsResult; failing the second shows the update dialog unless type
        // equals REQUEST_REMOVE_LOCK. When reached from onCreate, type is -1, so a failed second
        // check still shows the dialog.
        if (PermissionUtil.hasLocationPermission(AppContext.getContext())) {
            if (PermissionUtil.hasLocationPermissionOther(AppContext.getContext())) {
                doAfterPermissionCheck();
            } else {
                if (type != REQUEST_REMOVE_LOCK) {

                    showForceUpdateDialog();
                }
            }

        } else { // 申请定位权限
            PermissionUtil.applyPermission(this);
        }
    }

    /**
     * Runs the pending action and then clears it to -1, so a later permission result or return
     * from the Bluetooth prompt cannot repeat it. Exceptions from either action are printed and
     * swallowed; a throw before the reset leaves type as it was.
     */
    private void doAfterPermissionCheck() {
        try {
            if (type == 2) {
                unLock();
            } else if (type == 3) {
                startSetCustomPwdActivity();
            }
            type = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs the event, shows a progress dialog and asks LockController to unlock the current lock.
     * A task posted for 1000 ms later makes the unlock item clickable again.
     */
    private void unLock() {
        StatisticUtil.onEvent(StatisticsUtils.click_ble_unlock, null);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mUnlock.setClickable(true);
            }
        }, 1000);
        showProgressDialogIntederminate(false);
        // On failure the progress dialog is closed inside showUnlockFailureHint; on success it is
        // closed here, a success message is shown and the delete password task is scheduled 800 ms
        // later.
        LockController.unlock(LockManager.getCurrentLock(), new LockController.UnlockCallback() {
            @Override
            public void unLockFail(int errorCode, String message) {
                showUnlockFailureHint();
            }

            @Override
            public void unLockSuc() {
                dismissProgressDialog();
                showDialog("开锁成功。");
                postDelayed(mDeletePwR,800);
            }
        });
    }

    /**
     * Closes the progress dialog before building a dialog from the unlock failure layout whose
     * confirm button only dismisses it; any exception while building or showing it is printed
     * instead of thrown.
     */
    private void showUnlockFailureHint() {
        dismissProgressDialog();
        try {
            final Dialog dialog = new Dialog(OldMainActivity.this, R.style.device_dialog);
            dialog.setContentView(R.layout.dialog_unlock_failure);
            dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a non-null mKey, since it reads the locker type and stored power; onCreate calls it
     * only after finding the key. It gives the six grid items other than unlock the selector
     * background, points all seven at itemClick, sets up pull to refresh and sends the first
     * detail request.
     */
    public void init() {
        mBatteryPower = (TextView) findViewById(R.id.battery_power);
        mBatteryPowerIcon = (ImageView) findViewById(R.id.battery_power_icon);
        mWifiStatus = (TextView) findViewById(R.id.wifi_status);
        mWifiStatusIcon = (ImageView) findViewById(R.id.wifi_status_icon);
        findViewById(R.id.wifi_status_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(StatisticsUtils.click_ble_wifi, null);
            }
        });
        findViewById(R.id.battery_power_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(StatisticsUtils.click_ble_battery, null);
            }
        });

        mUnlock = findViewById(R.id.locker_unlock_grid_item); // 开锁
        mLockerCustomPwd = (LockerHomeGridItem) findViewById(R.id.locker_custom_pwd_home_grid_item); // 自定义密码
        // Lockers of type LOCKER_TYPE_F0 take the locker_manage_item_custom_safe_pwd text; every
        // other type takes locker_manage_item_custom_pwd.
        if (mKey.getLockerType() == Constants.LOCKER_TYPE_F0) {
            mLockerCustomPwd.setGridText(getString(R.string.locker_manage_item_custom_safe_pwd)); // 自定义密码
        } else {
            mLockerCustomPwd.setGridText(getString(R.string.locker_manage_item_custom_pwd)); // 自定义密码
        }
        mLockerMemberManager = findViewById(R.id.locker_member_manager_home_grid_item); // 蓝牙成员管理
        mLockerPeriodPwd = findViewById(R.id.locker_period_pwd_home_grid_item); // 生效周期密码
        mLockerUnlockHistory = findViewById(R.id.locker_unlock_history_grid_item); // 开锁记录
        mLockerNotiHistory = findViewById(R.id.locker_notification_history_grid_item); // 通知历史
        mLockerSetting = findViewById(R.id.locker_setting_grid_item); // 设置

        setClickEffect(mLockerCustomPwd);
        setClickEffect(mLockerMemberManager);
        setClickEffect(mLockerPeriodPwd);
        setClickEffect(mLockerUnlockHistory);
        setClickEffect(mLockerNotiHistory);
        setClickEffect(mLockerSetting);

        mUnlock.setOnClickListener(itemClick);
        mLockerCustomPwd.setOnClickListener(itemClick);
        mLockerMemberManager.setOnClickListener(itemClick);
        mLockerPeriodPwd.setOnClickListener(itemClick);
        mLockerUnlockHistory.setOnClickListener(itemClick);
        mLockerNotiHistory.setOnClickListener(itemClick);
        mLockerSetting.setOnClickListener(itemClick);

        mFirstLockerHomeRefresh = (PullToRefreshScrollView) findViewById(R.id.first_locker_home_refresh);
        ScrollView scrollView = mFirstLockerHomeRefresh.getRefreshableView();
        scrollView.setFillViewport(true);
        ILoadingLayout proxy = mFirstLockerHomeRefresh.getLoadingLayoutProxy();
        proxy.setTextTypeface(PlatformUtils.getFont(this));
        proxy.setLoadingDrawable(getResources().getDrawable(R.mipmap.ic_launcher_icon));
        // Pulling down refreshes the key details; without a key the spinner is stopped at once so
        // it does not stay visible.
        mFirstLockerHomeRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (mKey != null) {
                    getKeyDetailInfo();
                } else {
                    mFirstLockerHomeRefresh.onRefreshComplete();
                }
            }

        });
        // The key's stored power fills the battery display until the server reply replaces it.
        initBattery(mKey.getLockerPower());
        getKeyDetailInfo();
    }

    private void setClickEffect(View view) {
        view.setBackgroundResource(R.drawable.selector_grid_home_item);
    }

    public boolean isNormalMode() {
        return false;
    }

    /**
     * Picks the icon from the percentage in two bands split at 40. Above 40: below 75 gives
     * quarter, 75 to 89 gives half, 90 and up gives full. At 40 or below: 5 or less gives warning,
     * 6 to 24 gives empty, 25 to 40 gives onequarter. For example, 80 gives half and 25 gives
     * onequarter, and the text reads the battery label followed by 80% or 25%.
     */
    private void initBattery(int power) {
        int powerResID = R.mipmap.ic_locker_power_full;
        if (power > 40) {
            if (power < 75) {
                powerResID = R.mipmap.ic_locker_power_quarter;
            } else if (power < 90) {
                powerResID = R.mipmap.ic_locker_power_half;
            } else {
                powerResID = R.mipmap.ic_locker_power_full;
            }
        } else {
            if (power <= 5) {
                powerResID = R.mipmap.ic_locker_power_warning;
            } else if (power < 25) {
                powerResID = R.mipmap.ic_locker_power_empty;
            } else {
                powerResID = R.mipmap.ic_locker_power_onequarter;
            }
        }

        mBatteryPower.setText(getResources().getString(R.string.text_battery_power) + power + "%");
        mBatteryPowerIcon.setImageResource(powerResID);
    }

    /**
     * Status "00" shows the good connection text and any other status the failure text;
     * LockerUtils picks the icon from both status and signal quality.
     */
    private void initRssi(String status, int quality) {
        mWifiStatus.setText("00".equals(status) ? R.string.wifi_connection_good : R.string.wifi_connection_fail);
        mWifiStatusIcon.setImageResource(LockerUtils.getWifiDrawableId(status, quality));
    }

    /**
     * 显示提示
     *
     * @param message
     */
    public void showPermissionDialog(String message) {
        // Plain notice with one acknowledge button that only closes it, used when the key lacks
        // the rights for a grid item.
        DialogUtils builder = new DialogUtils(this);
        builder.content(message);
        builder.positiveText(R.string.app_tip_i_was_known);
        builder.onPositive(new DialogUtils.ButtonCallback() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                return true;
            }
        });
        builder.show();
    }

    /**
     * Opens the password setting screen with the key and locker ids; reached only through
     * doAfterPermissionCheck with type 3, after the Bluetooth and location checks pass.
     */
    private void startSetCustomPwdActivity() {
        Bundle bundles = new Bundle();
        bundles.putString("PARAM_KEY_ID", mKey.getKeyId());
        bundles.putString("PARAM_LOCKER_ID", mKey.getLockerId());
        bundles.putBoolean("PARAM_NORMAL_MODE", isNormalMode());
        StatisticUtil.onEvent(StatisticsUtils.click_ble_setting_pwd, null);
        PlatformUtils.startActivity(OldMainActivity.this, LockerSetPasswordActivity.class, bundles);
    }

    /**
     * 同步时间
     * 显示同步时间的提示
     */
    private void showSyncTimeDialog() {
        // Closes on an outside touch; its sync button opens SyncTimeActivity with the key id taken
        // from the intent.
        DialogUtils builder = new DialogUtils(this);
        builder.setCanceledOnTouchOutside(true);
        builder.content(R.string.locker_sync_time_content);
        builder.positiveText(R.string.app_sync);
        builder.onPositive(new DialogUtils.ButtonCallback() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                Bundle bundles = new Bundle();
                bundles.putString("PARAM_KEY_ID", mKeyId);
                PlatformUtils.startActivity(OldMainActivity.this, SyncTimeActivity.class, bundles);
                return true;
            }
        });
        builder.show();
    }

    /**
     * 获取钥匙详细信息
     */
    public void getKeyDetailInfo() {
        // Reads mKey without a null check, so callers must hold a key; the refresh listener checks
        // this. The lock id goes as a query parameter and the reply is handled by mSubmitCallback.
        RequestParams request = new RequestParams(Urls.MY_KEY_INFO);
        request.addQueryStringParameter("lock_id", mKey.getLockerId());
        NetworkHttps.postHttpRequest(request, mSubmitCallback);
    }

    /**
     * On connect the binder is cast to BleService.LocalBinder and the service reset; on disconnect
     * its callback is cleared and the reference dropped, so getService then returns null.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            mBleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService.setConnectCallback(null);
            mBleService = null;
        }
    };

    /**
     * Returns null before the service connects and after it disconnects.
     */
    public BleService getService() {
        return mBleService;
    }

    /**
     * Resumes the check chain only for request code 99 with RESULT_OK; otherwise the pending type
     * stays set until a later click overwrites it or a later dispatch clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) { //防止用户点第二个界面的 取消按钮
            checkGPS();
        }
    }

    /**
     * 提示更新弹框
     */
    MaterialDialog mUpdateiDalog;

    /**
     * Returns early while an earlier dialog is still showing, so repeated failed checks do not
     * stack dialogs. Its only button dismisses it.
     */
    private void showForceUpdateDialog() {
        if (mUpdateiDalog != null && mUpdateiDalog.isShowing()) {
            return;
        }
        mUpdateiDalog = new DialogBuilder(this)
                .title(R.string.tip_hint)
                .content(R.string.text_force_upgrade)
                .positiveText(R.string.update_agree)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();
        mUpdateiDalog.show();
    }

    /**
     * Binding here and unbinding in onDestroy keeps a single binding across pauses and resumes for
     * the life of the screen; serviceBound is set right after the bindService call.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Binds only while not already bound, so resuming does not bind again.
        if (!serviceBound) {
            bindService(new Intent(this, BleService.class), mConn, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Only request code 2 is handled, and only while unlock or custom password is pending. A
     * granted first result runs the pending action; anything else, including an empty result
     * array, shows the update dialog. With no pending action the result is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            if (type == 2 || type == 3) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doAfterPermissionCheck();
                } else {
                    showForceUpdateDialog();
                }
            }
        }
    }

}
