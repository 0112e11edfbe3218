/*
 * Shows the home screen for one lock key. The key id arrives as "PARAM_KEY_ID" in the intent's
 * "extra" bundle and is resolved to a Key through KeyManager. The screen then asks the server for
 * the lock's detail and draws battery, network link, door, main-lock and anti-pry states into its
 * views; pull-to-refresh repeats that request. Unlock and custom password need Bluetooth, so they
 * first store a pending code in type and go through checkBluetooth, the enable-Bluetooth prompt
 * and the location checks, after which doAfterPermissionCheck runs the stored action and clears
 * it. A BleService is bound in onResume and released in onDestroy.
 */
package cn.lorbevio.locker.old.locker;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.addlock.LockController;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.old.AppSettingConstant;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.first.history.NotificationHistoryActivity;
import cn.lorbevio.locker.old.locker.history.UnlockHistoryActivity;
import cn.lorbevio.locker.old.locker.member.FirstMemberOrCardManagerActivity;
import cn.lorbevio.locker.old.locker.password.LockerSetOnePasswordActivity;
import cn.lorbevio.locker.old.locker.setting.FirstLockerSettingActivity;
import cn.lorbevio.locker.old.locker.setting.LockerSetPasswordActivity;
import cn.lorbevio.locker.old.locker.setting.SyncTimeActivity;
import cn.lorbevio.locker.old.locker.wifi.WifilLeadPageActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.locker.old.utils.LockerUtils;
import cn.lorbevio.locker.old.utils.PermissionUtil;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomPopupWindow;
import cn.lorbevio.locker.utils.ResourceUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;

import org.xutils.http.RequestParams;

/**
 * Views are found only in init, and init runs only once a Key is known. The methods that fill
 * views (initBattery, initDoorInfo and the detail callback) therefore assume init has already run
 * for the current key.
 */
public class F1MainActivity extends OldBaseActivity {
    /**
     * Pending Bluetooth action: 2 means unlock, 3 means opening the custom-password screen, and -1
     * means none. The value survives the enable-Bluetooth round trip through onActivityResult and
     * the permission request. doAfterPermissionCheck resets it to -1 after dispatching.
     */
    private int type = -1;
    private View mMainLockerStatusArea;
    private View mSecurityLockerStatusArea;
    /**
     * 门锁的通讯状态
     */
    private String mComuStatus;
    /**
     * Key id taken from the launching intent. It stays set even when KeyManager has no Key with
     * this id, and that is the case updateKeyList looks for.
     */
    private String mKeyId;

    /**
     * Null until KeyManager knows mKeyId. The button handler refuses every action while it is
     * null, but init, getF1KeyDetailInfo and initDoorInfo dereference it without a check.
     */
    private Key mKey;
    private BleService mBleService = null;
    /**
     * Guards bindService and unbindService so each binding is made once and released once.
     */
    private boolean serviceBound = false;

    private TextView mLockerText;
    private TextView mLockerStatus;
    private TextView mSecurityText;
    private TextView mSecurityLocked;
    private TextView mDoorText;
    private TextView mDoorStatus;
    private TextView mBatteryPower;
    private ImageView mBatteryPowerIcon;
    private TextView mWifiStatus;
    private ImageView mWifiStatusIcon;
    private View mAddWifi;
    private View mUnlock;
    private View mLockerCustomPwd;
    private View mLockerNotiHistory;
    private View mLockerPeriodPwd;
    private View mLockerSetting;
    private View mLockerUnlockHistory;
    private View mLockerMemberManager;
    private PullToRefreshScrollView mFirstLockerHomeRefresh;
    private ImageView mLockerStatusHintIcon;
    private static final int DOOR_STATUS_ALL_CLOSED = 0;
    private static final int DOOR_STATUS_ANTI_LOCKER_OFF = 1;
    private static final int DOOR_STATUS_MAIN_LOCKER_OFF = 2;
    private static final int DOOR_STATUS_LOCKER_OFF = 3;
    private static final int DOOR_STATUS_DOOR_OPEN = 4;
    private static final int WIFI_CONNECTED = 0;
    private static final int WIFI_SLEEP = 1;
    private static final int WIFI_DISCONNECTED = 2;
    private static final int WIFI_NOT_SET = 3;
    private String mLockStatus;//门锁状态
    private String mAntiLockStatus;//防撬状态
    private String mDoorSstatus;//门开关状态
    private String mDiasStatus;
    private String mAuthType;
    private String mInstallType;


    /**
     * Last battery percentage from a detail response; initBattery also saves it under "powers".
     */
    private int mPower;

    /**
     * On connect, the service's scan is stopped and its state reset before anything else uses it.
     * On disconnect, the reference is dropped.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBleService = ((BleService.LocalBinder) iBinder).getService();
            mBleService.stopScan();
            mBleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }

    };
    /**
     * Handles the action buttons. Unlock and custom password set type and go through
     * checkBluetooth, while the rest start their screen at once. With no Key, it sets the
     * "LockerListActivity.KEY_UPDATE" preference to 1 and shows the no-permission message instead.
     */
    SafeClickListener itemClick = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View view) {
            if (mKey == null) {
                PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
                showDialog(getString(R.string.have_no_permission_operate));
                return;
            }
            // Every screen started below gets the same three extras. PARAM_NORMAL_MODE is always
            // false because isNormalMode returns false.
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", mKey.getKeyId());
            bundle.putString("PARAM_LOCKER_ID", mKey.getLockerId());
            bundle.putBoolean("PARAM_NORMAL_MODE", isNormalMode());
            // A view id that is not listed here is ignored, although the extras bundle was already
            // built.
            switch (view.getId()) {
                case R.id.first_locker_home_unlock:
                    type = 2;
                    checkBluetooth();
                    break;
                case R.id.first_locker_home_member:
                    StatisticUtil.onEvent(StatisticsUtils.click_f1_home_member, null);
                    PlatformUtils.startActivity(F1MainActivity.this, FirstMemberOrCardManagerActivity.class, bundle);
                    break;
                case R.id.first_locker_home_custom_pwd:
                    type = 3;
                    checkBluetooth();
                    break;
                case R.id.first_locker_home_one_pwd:
                    StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_pwd_one, null);
                    PlatformUtils.startActivity(F1MainActivity.this, LockerSetOnePasswordActivity.class, bundle);
                    break;
                case R.id.first_locker_home_open_history:
                    StatisticUtil.onEvent(StatisticsUtils.click_f1_home_open_record, null);
                    PlatformUtils.startActivity(F1MainActivity.this, UnlockHistoryActivity.class, bundle);
                    break;
                case R.id.first_locker_home_message_history:
                    StatisticUtil.onEvent(StatisticsUtils.click_f1_home_message_record, null);
                    PlatformUtils.startActivity(F1MainActivity.this, NotificationHistoryActivity.class, bundle);
                    break;
                case R.id.first_locker_home_custom_setting:
                    PlatformUtils.startActivity(F1MainActivity.this, FirstLockerSettingActivity.class, bundle);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens the Wi-Fi popup only for keys of type 1, and only after a detail response has set
     * mComuStatus. The code "00" picks the online layout; any other code picks the offline one.
     */
    private void checkShowSetWiFiDialog() {
        if (mKey == null) {
            return;
        }
        StatisticUtil.onEvent(StatisticsUtils.click_f1_home_wifi, null);
        if (mComuStatus != null && mKey.getType() == 1) {
            int id = (!"00".equals(mComuStatus)) ? R.layout.popup_layout_f1_wifi_offline : R.layout.popup_layout_f1_wifi_online;
            showSetWiFiDialog(id);
        }
    }

    /**
     * Kept so showForceUpdateDialog can skip building a second dialog while one is still showing.
     */
    MaterialDialog mUpdateiDalog;

    /**
     * Runs once Bluetooth is on and both location checks pass. With type -1, as after the check
     * started by onCreate, it only resets type. An exception from the action is caught and
     * printed; since the reset sits after the call inside the try, type keeps its value in that
     * case.
     */
    private void doAfterPermissionCheck() {
        try {
            if (type == 2) {
                unLock();
            }else if (type==3){
                startSetCustomPwdActivity();
            }
            type = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlocks through LockController using LockManager's current lock rather than mKey. A progress
     * dialog covers the call. Success dismisses it and shows a message, and failure goes to
     * showUnlockFailureHint, which dismisses it as well.
     */
    private void unLock() {
        StatisticUtil.onEvent(StatisticsUtils.click_ble_unlock, null);
        // 多长点击有失效的时间
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mUnlock.setClickable(true);
            }
        }, 1000l);
        showProgressDialogIntederminate(false);
        LockController.unlock(LockManager.getCurrentLock(), new LockController.UnlockCallback() {

            @Override
            public void unLockSuc() {
                dismissProgressDialog();
                showDialog("开锁成功。");
            }

            @Override
            public void unLockFail(int i, String s) {
                showUnlockFailureHint();
            }
        });
    }

    /**
     * Shows the location hint (title R.string.hint, content dialog_gps_open_tip) with one OK
     * button that only dismisses it. It returns early while an earlier instance is still showing,
     * so repeated denials do not stack dialogs.
     */
    private void showForceUpdateDialog() {
        if (mUpdateiDalog != null && mUpdateiDalog.isShowing()) {
            return;
        }
        mUpdateiDalog = new DialogBuilder(F1MainActivity.this).title(R.string.hint).content(R.string.dialog_gps_open_tip).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).build();
        mUpdateiDalog.show();
    }


    /**
     * Builds the screen only when the intent's "extra" bundle names a key that KeyManager already
     * holds. Otherwise only the layout is shown: no views are bound and no request is made.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1_main);
        Intent intent = getIntent();
        Bundle extra = intent.getBundleExtra("extra");
        if (null != extra) {
            mKeyId = extra.getString("PARAM_KEY_ID");
        }
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }

        if (mKey != null) {
            setTitle(LockerUtils.getLockerComment(mKey));
            init();
            // Runs the Bluetooth and location checks right away with type still -1, so the user is
            // prompted before pressing unlock. When everything is already granted, nothing else
            // happens.
            checkBluetooth();
        }
    }
    /**
     * Set from "aline_time_status" in each successful detail response; true triggers
     * showSyncTimeDialog.
     */
    private boolean isNeedSyncTime = false;
    /**
     * Receives the lock detail requested by getF1KeyDetailInfo, both for the first load from init
     * and for pull-to-refresh. Each callback dismisses the progress dialog and ends the refresh
     * animation, so the pull gesture works again.
     */
    private HttpCallback mSubmitCallback = new HttpCallback() {

        @Override
        public void onFinished(String result) {
            dismissProgressDialog();
            mFirstLockerHomeRefresh.onRefreshComplete();
            // Posted with zero delay, so the network-error dialog is shown later through
            // postDelayed rather than inside the callback.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.key_detail_name_error_network_exception));
                }
            },0);
        }

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            mFirstLockerHomeRefresh.onRefreshComplete();
            Response res = new Response(result);
            // Only return code "HH0000" updates the screen. Any other code leaves earlier values
            // and views as they were.
            if ("HH0000".equalsIgnoreCase(res.getReturnCode())) {
                JSONObject json = res.getDatas().getJSONObject("data");

                // fastjson's getIntValue gives 0 for a missing field. A response without "power"
                // therefore shows 0% with the empty picture and saves 0.
                mPower = json.getIntValue("power");
                initBattery(mPower);
                mComuStatus = json.getString("comu_status");
                // initWifiStatus has an empty body; the network views are set inside initDoorInfo
                // from the same comu_status.
                initWifiStatus(mComuStatus);
                //门锁状态
                mLockStatus = json.getString("lock_status");
                //防撬曹状态
                mAntiLockStatus = json.getString("anti_lock_status");
                //门开关状态
                mDoorSstatus = json.getString("door_status");
                mDiasStatus = json.getString("lock_bias_status");
                // Passes the freshly read values. Inside initDoorInfo, the parameters shadow the
                // fields of the same names.
                initDoorInfo(mComuStatus, mDoorSstatus, mAntiLockStatus, mLockStatus, mDiasStatus);
                mAuthType = json.getString("auth_type");
                mInstallType = json.getString("install_type");
                // Only the exact value "N" counts as out of sync. Any other value, including a
                // missing field, counts as in sync.
                isNeedSyncTime = "N".equals(json.getString("aline_time_status"));
                // Each successful refresh that still reports "N" opens a new sync dialog.
                if (isNeedSyncTime){
                    showSyncTimeDialog();
                }
            }
        }
    };



    /**
     * Asks the user to sync the lock clock. The positive button opens SyncTimeActivity for mKeyId,
     * and touching outside dismisses the dialog without syncing.
     */
    private void showSyncTimeDialog() {
        DialogUtils utils = new DialogUtils(this);
        utils.setCanceledOnTouchOutside(true);
        utils.content(R.string.sync_time_error_tip);
        utils.positiveText(R.string.sync_time_now);
        utils.onPositive(new DialogUtils.ButtonCallback() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_KEY_ID", mKeyId);
                PlatformUtils.startActivity(F1MainActivity.this, SyncTimeActivity.class, bundle);
                return true;
            }
        });
        utils.show();
    }

    /**
     * Always false, so every screen started from here receives PARAM_NORMAL_MODE=false.
     */
    public boolean isNormalMode() {
        return false;
    }

    /**
     * Sends mKey's lock id as "lock_id" to the key-info endpoint and hands the result to
     * mSubmitCallback. mKey must be non-null: init is only reached with a key, and the refresh
     * listener checks before calling.
     */
    public void getF1KeyDetailInfo() {
        String url = Urls.MY_KEY_INFO;
        RequestParams request = new RequestParams(url);
        request.addQueryStringParameter("lock_id", mKey.getLockerId());
        NetworkHttps.postHttpRequest(request, mSubmitCallback);
    }

    private void initWifiStatus(String mComuStatus) {
    }

    /**
     * 根据门锁的具体状态设置在app上界面上展示
     *
     * @param mComuStatus      通讯状态
     * @param mDoorSstatus     门的状态
     * @param mAntiLockStatus  防撬的状态
     * @param mLockStatus      门锁的状态
     * @param mDiasStatus      lock_bias_status 的值
     */
    private void initDoorInfo(String mComuStatus, String mDoorSstatus, String mAntiLockStatus, String mLockStatus, String mDiasStatus) {
        // Every branch below assigns these resource ids before the shared colour and text code at
        // the end reads them.
        int wifiText;
        int wifiIcon;
        int doorState;
        int lockerState;
        int securityLockedState;
        int hintIcon;

        // No comu_status in the response, so every state shows unknown with the no_locker_ic
        // picture. For type-1 keys the status text stays hidden, the "not set" text is loaded and
        // the add-Wi-Fi entry appears. Other key types show a visible "disconnected" text.
        // Clicking the entry opens the Wi-Fi guide for mKeyId.
        if (mComuStatus == null) {
            Logger.debug("门锁的通讯状态是 " + this.mComuStatus);
            mWifiStatus.setVisibility(View.GONE);
            if (mKey.getType() == 1) {
                mAddWifi.setVisibility(View.VISIBLE);
            }
            if (mKey.getType() != 1) {
                mWifiStatus.setVisibility(View.VISIBLE);
                wifiText = R.string.wifi_status_disconnected;
                wifiIcon = R.drawable.wifi_disconnect;
            } else {
                wifiText = R.string.wifi_not_set;
                wifiIcon = R.drawable.wifi_not_disconnect;
            }
            hintIcon = R.drawable.no_locker_ic;
            doorState = R.string.unknown;
            lockerState = R.string.unknown;
            securityLockedState = R.string.unknown;
            mWifiStatus.setText(wifiText);
            mWifiStatusIcon.setImageResource(wifiIcon);
            mAddWifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("PARAM_KEY_ID", mKeyId);
                    PlatformUtils.startActivity(F1MainActivity.this, WifilLeadPageActivity.class, bundle);
                }
            });
        } else {
            // "00" is the connected state. door_status sets the defaults first, then eight
            // combination checks refine them.
            if ("00".equals(mComuStatus)) {
                mAddWifi.setVisibility(View.GONE);
                mWifiStatus.setVisibility(View.VISIBLE);
                wifiText = R.string.wifi_status_connected;
                wifiIcon = R.drawable.wifi_normal;
                mWifiStatus.setText(wifiText);
                mWifiStatusIcon.setImageResource(wifiIcon);
                // door_status decides the defaults. Null leaves the door unknown with both locks
                // shown locked. "0" shows the door open and hides both lock rows. "1" shows a
                // warning door with both locks unlocked and shows the rows again. Any other value
                // shows everything closed and locked. In the null and other-value cases, row
                // visibility stays as an earlier response left it.
                if (mDoorSstatus == null) {
                    doorState = R.string.unknown;
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_locked;
                    hintIcon = R.drawable.door_info_all_closed;
                } else if ("0".equals(mDoorSstatus)) {
                    mMainLockerStatusArea.setVisibility(View.GONE);
                    mSecurityLockerStatusArea.setVisibility(View.GONE);
                    doorState = R.string.door_opened;
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_locked;
                    hintIcon = R.drawable.door_info_door_open;
                } else if ("1".equals(mDoorSstatus)) {
                    mMainLockerStatusArea.setVisibility(View.VISIBLE);
                    mSecurityLockerStatusArea.setVisibility(View.VISIBLE);
                    doorState = R.string.door_no_ok;
                    lockerState = R.string.main_locker_unlocked;
                    securityLockedState = R.string.anti_locker_unlocked;
                    hintIcon = R.drawable.img_door_one;
                } else {
                    doorState = R.string.door_closed;
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_locked;
                    hintIcon = R.drawable.door_info_all_closed;
                }
                // 以下组合依次覆盖上面的默认显示，后匹配的优先
                if ("1".equals(mDoorSstatus) && "0".equals(mDiasStatus) && "0".equals(mAntiLockStatus) && "0".equals(mLockStatus)) {
                    // Each of the eight checks requires door_status "1" plus a different pattern
                    // of lock_bias_status, anti_lock_status and lock_status, each "0" or "1". So
                    // at most one check fires and their order decides nothing. If any of the three
                    // is null or another value, none fires and the "1" defaults stay. This first
                    // check (all three "0") keeps the warning door.
                    doorState = R.string.door_no_ok;
                    lockerState = R.string.main_locker_unlocked;
                    securityLockedState = R.string.anti_locker_unlocked;
                    hintIcon = R.drawable.img_door_one;
                }
                if ("0".equals(mDiasStatus)&& "1".equals(mAntiLockStatus) && "1".equals(mDoorSstatus)&& "0".equals(mLockStatus)) {
                    // Bias "0", anti-pry "1" and lock "0" show a closed door with only the main
                    // lock in the warning colour.
                    doorState = R.string.door_closed;
                    lockerState = R.string.main_locker_unlocked;
                    securityLockedState = R.string.anti_locker_locked;
                    hintIcon = R.drawable.door_info_main_locker_off;
                }
                if ("0".equals(mDiasStatus)&& "1".equals(mAntiLockStatus) && "1".equals(mDoorSstatus)&& "1".equals(mLockStatus)) {
                    // Bias "0", anti-pry "1" and lock "1" put the main_locker_locked text into the
                    // door row, with both locks locked.
                    doorState = R.string.main_locker_locked;
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_locked;
                    hintIcon = R.drawable.door_info_all_closed;
                }
                if ("1".equals(mDoorSstatus)&& "1".equals(mDiasStatus)&& "1".equals(mAntiLockStatus) && "1".equals(mLockStatus)) {
                    // All four values "1" is the fully secured case: door closed, both locks
                    // locked and the all-closed picture.
                    doorState = R.string.door_closed;
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_locked;
                    hintIcon = R.drawable.door_info_all_closed;
                }
                // Example: door "1", bias "1", anti "0" and lock "1" match only this check. The
                // door shows closed and the main lock locked, while the anti-pry lock shows
                // unlocked in the warning colour with the anti-unlock picture.
                if ("1".equals(mDoorSstatus)&& "1".equals(mDiasStatus)&& "0".equals(mAntiLockStatus) && "1".equals(mLockStatus)) {
                    doorState = R.string.door_closed;
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_unlocked;
                    hintIcon = R.drawable.door_info_anti_unlock_off;
                }
                if ("1".equals(mDoorSstatus)&& "1".equals(mDiasStatus)&& "1".equals(mAntiLockStatus) && "0".equals(mLockStatus)) {
                    // Bias "1", anti-pry "1" and lock "0" give the same result as bias "0" with
                    // the same two values: only the main lock is flagged.
                    lockerState = R.string.main_locker_unlocked;
                    securityLockedState = R.string.anti_locker_locked;
                    doorState = R.string.door_closed;
                    hintIcon = R.drawable.door_info_main_locker_off;
                }
                if ("1".equals(mDoorSstatus)&& "0".equals(mDiasStatus)&& "0".equals(mAntiLockStatus) && "1".equals(mLockStatus)) {
                    // Bias "0", anti-pry "0" and lock "1" flag only the anti-pry lock, matching
                    // the bias "1" case above.
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_unlocked;
                    doorState = R.string.door_closed;
                    hintIcon = R.drawable.door_info_anti_unlock_off;
                }
                if ("0".equals(mLockStatus)&& "1".equals(mDoorSstatus)&& "1".equals(mDiasStatus)&& "0".equals(mAntiLockStatus)) {
                    // Main lock and anti-pry both "0" with bias "1" use the separate locker_is_off
                    // picture and colour both lock rows as warnings, while the door shows closed.
                    hintIcon = R.drawable.door_info_locker_is_off;
                    lockerState = R.string.main_locker_unlocked;
                    securityLockedState = R.string.anti_locker_unlocked;
                    doorState = R.string.door_closed;
                }

            } else if ("01".equals(mComuStatus)) {
                // "01" is handled exactly like "00", except that the network row shows
                // disconnected. The door defaults and the eight combinations repeat unchanged.
                mAddWifi.setVisibility(View.GONE);
                mWifiStatus.setVisibility(View.VISIBLE);
                wifiText = R.string.wifi_status_disconnected;
                wifiIcon = R.drawable.wifi_disconnect;
                mWifiStatus.setText(wifiText);
                mWifiStatusIcon.setImageResource(wifiIcon);
                if (mDoorSstatus == null) {
                    doorState = R.string.unknown;
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_locked;
                    hintIcon = R.drawable.door_info_all_closed;
                } else if ("0".equals(mDoorSstatus)) {
                    mMainLockerStatusArea.setVisibility(View.GONE);
                    mSecurityLockerStatusArea.setVisibility(View.GONE);
                    doorState = R.string.door_opened;
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_locked;
                    hintIcon = R.drawable.door_info_door_open;
                } else if ("1".equals(mDoorSstatus)) {
                    mMainLockerStatusArea.setVisibility(View.VISIBLE);
                    mSecurityLockerStatusArea.setVisibility(View.VISIBLE);
                    doorState = R.string.door_no_ok;
                    lockerState = R.string.main_locker_unlocked;
                    securityLockedState = R.string.anti_locker_unlocked;
                    hintIcon = R.drawable.img_door_one;
                } else {
                    doorState = R.string.door_closed;
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_locked;
                    hintIcon = R.drawable.door_info_all_closed;
                }
                // 以下组合依次覆盖上面的默认显示，后匹配的优先
                if ("1".equals(mDoorSstatus) && "0".equals(mDiasStatus) && "0".equals(mAntiLockStatus) && "0".equals(mLockStatus)) {
                    doorState = R.string.door_no_ok;
                    lockerState = R.string.main_locker_unlocked;
                    securityLockedState = R.string.anti_locker_unlocked;
                    hintIcon = R.drawable.img_door_one;
                }
                if ("0".equals(mDiasStatus)&& "1".equals(mAntiLockStatus) && "1".equals(mDoorSstatus)&& "0".equals(mLockStatus)) {
                    doorState = R.string.door_closed;
                    lockerState = R.string.main_locker_unlocked;
                    securityLockedState = R.string.anti_locker_locked;
                    hintIcon = R.drawable.door_info_main_locker_off;
                }
                if ("0".equals(mDiasStatus)&& "1".equals(mAntiLockStatus) && "1".equals(mDoorSstatus)&& "1".equals(mLockStatus)) {
                    doorState = R.string.main_locker_locked;
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_locked;
                    hintIcon = R.drawable.door_info_all_closed;
                }
                if ("1".equals(mDoorSstatus)&& "1".equals(mDiasStatus)&& "1".equals(mAntiLockStatus) && "1".equals(mLockStatus)) {
                    doorState = R.string.door_closed;
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_locked;
                    hintIcon = R.drawable.door_info_all_closed;
                }
                if ("1".equals(mDoorSstatus)&& "1".equals(mDiasStatus)&& "0".equals(mAntiLockStatus) && "1".equals(mLockStatus)) {
                    doorState = R.string.door_closed;
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_unlocked;
                    hintIcon = R.drawable.door_info_anti_unlock_off;
                }
                if ("1".equals(mDoorSstatus)&& "1".equals(mDiasStatus)&& "1".equals(mAntiLockStatus) && "0".equals(mLockStatus)) {
                    lockerState = R.string.main_locker_unlocked;
                    securityLockedState = R.string.anti_locker_locked;
                    doorState = R.string.door_closed;
                    hintIcon = R.drawable.door_info_main_locker_off;
                }
                if ("1".equals(mDoorSstatus)&& "0".equals(mDiasStatus)&& "0".equals(mAntiLockStatus) && "1".equals(mLockStatus)) {
                    lockerState = R.string.main_locker_locked;
                    securityLockedState = R.string.anti_locker_unlocked;
                    doorState = R.string.door_closed;
                    hintIcon = R.drawable.door_info_anti_unlock_off;
                }
                if ("0".equals(mLockStatus)&& "1".equals(mDoorSstatus)&& "1".equals(mDiasStatus)&& "0".equals(mAntiLockStatus)) {
                    hintIcon = R.drawable.door_info_locker_is_off;
                    lockerState = R.string.main_locker_unlocked;
                    securityLockedState = R.string.anti_locker_unlocked;
                    doorState = R.string.door_closed;
                }

            } else {
                // Any other non-null comu_status shows everything closed and locked. It does not
                // touch the network views, the add-Wi-Fi entry or the lock rows, which keep
                // whatever an earlier response set.
                hintIcon = R.drawable.door_info_all_closed;
                doorState = R.string.door_closed;
                lockerState = R.string.main_locker_locked;
                securityLockedState = R.string.anti_locker_locked;
            }

        }
        // Only the three "not ok" texts turn a row to the warning colour: door_no_ok,
        // main_locker_unlocked and anti_locker_unlocked. Every other text, including unknown, uses
        // the normal colour.
        int colorUn = ResourceUtils.getColor(R.color.door_status_normal);
        int color = ResourceUtils.getColor(R.color.door_status_warning);
        // 门状态
        if (doorState == R.string.door_no_ok) {
            mDoorText.setTextColor(color);
            mDoorStatus.setTextColor(color);
        } else {
            mDoorText.setTextColor(colorUn);
            mDoorStatus.setTextColor(colorUn);
        }
        // 锁状态
        if (lockerState == R.string.main_locker_unlocked) {
            mLockerText.setTextColor(color);
            mLockerStatus.setTextColor(color);
        } else {
            mLockerText.setTextColor(colorUn);
            mLockerStatus.setTextColor(colorUn);
        }
        if (securityLockedState == R.string.anti_locker_unlocked) {
            mSecurityText.setTextColor(color);
            mSecurityLocked.setTextColor(color);
        } else {
            mSecurityText.setTextColor(colorUn);
            mSecurityLocked.setTextColor(colorUn);
        }

        // setText receives these values as string resource ids, so each state variable must hold
        // an R.string id.
        mLockerStatusHintIcon.setImageResource(hintIcon);
        mDoorStatus.setText(doorState);
        mLockerStatus.setText(lockerState);
        mSecurityLocked.setText(securityLockedState);
    }

    /**
     * True while a key-list request is in flight. getKeyListByPage returns at once while it is
     * set, and both callbacks clear it.
     */
    private boolean inGetKeyList = false;

    /**
     * Fetches one page of up to 100 keys, sending page as "current_page". It stores the keys in
     * KeyManager and resolves mKeyId again. Only an "HH0000" response with a non-null data object
     * changes anything.
     */
    private void getKeyListByPage(final int page) {
        if (inGetKeyList) {
            return;
        }
        inGetKeyList = true;
        int pageSize = 100;
        String url = Urls.FETCH_KEY_LIST;
        RequestParams request = new RequestParams(url);
        request.addQueryStringParameter("current_page", page + "");
        request.addQueryStringParameter("page_size", pageSize + "");
        NetworkHttps.postHttpRequest(request, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                inGetKeyList = false;
            }

            @Override
            public void onSuccess(String result) {
                Response res = new Response(result);
                if ("HH0000".equalsIgnoreCase(res.getReturnCode())) {
                    JSONObject json = res.getDatas();
                    if (json != null) {
                        JSONObject value = json.getJSONObject("data");
                        if (value != null) {
                            value.getIntValue("page_size");
                            ArrayList<Key> keys = Key.parse(value.getJSONArray("rows"));
                            KeyManager.getInstance().updateKeys(keys);
                            // If the refreshed list still lacks the id, mKey becomes null and the
                            // screen is left as it is.
                            if (mKeyId != null) {
                                mKey = KeyManager.getInstance().getKeyById(mKeyId);
                            }
                            if (mKey != null) {
                                init();
                            }
                        }
                    }
                }
                dismissProgressDialog();
                inGetKeyList = false;
            }
        });
    }

    /**
     * Fetches keys only when an id was given but no Key was resolved, and only requests page 0.
     */
    private void updateKeyList() {
        if (mKeyId == null || mKey != null) {
            return;
        }
        showProgressDialogIntederminate(false);
        getKeyListByPage(0);
    }

    /**
     * Binds the views, wires the listeners and starts the first detail request. It needs a
     * non-null mKey, because it reads the key's type. It may run more than once on the same
     * screen, since a key-list reload calls it again; each run finds the views again and replaces
     * the listeners.
     */
    private void init() {
        mAddWifi = findViewById(R.id.first_locker_home_state_area);
        mLockerStatusHintIcon = (ImageView) findViewById(R.id.first_locker_home_lock_pic);

        mDoorStatus = (TextView) findViewById(R.id.first_locker_home_door_locker_status);
        mMainLockerStatusArea = findViewById(R.id.first_locker_home_locker_status_area);
        mSecurityLockerStatusArea = findViewById(R.id.first_locker_home_security_locker_status_area);
        mDoorText = (TextView) findViewById(R.id.first_locker_home_door_locker_text);
        mLockerText = (TextView) findViewById(R.id.first_locker_home_locker_text);
        mSecurityText = (TextView) findViewById(R.id.first_locker_home_security_locker_text);
        mLockerStatus = (TextView) findViewById(R.id.first_locker_home_locker_status);
        mSecurityLocked = (TextView) findViewById(R.id.first_locker_home_security_locker_status);

        //电量
        mBatteryPower = (TextView) findViewById(R.id.first_locker_home_battery);
        // The last percentage saved by initBattery shows before the server answers. 0 doubles as
        // "nothing saved", so a stored 0% is not shown. Only the text is restored; the icon waits
        // for initBattery.
        int prePower = PreferenceUtils.getInt("powers", 0);
        // 如果是上次保存的电量不是0,直接使用，否则不去显示
        if (prePower != 0) {
            mBatteryPower.setText(prePower + "%");
        }
        mBatteryPowerIcon = (ImageView) findViewById(R.id.first_locker_home_battery_pic);

        mWifiStatus = (TextView) findViewById(R.id.first_locker_home_state_text);
        mWifiStatusIcon = (ImageView) findViewById(R.id.first_locker_home_state_pic);


        mUnlock = findViewById(R.id.first_locker_home_unlock);

        mFirstLockerHomeRefresh = (PullToRefreshScrollView) findViewById(R.id.first_locker_home_refresh);
        ((ScrollView) mFirstLockerHomeRefresh.getRefreshableView()).setFillViewport(true);
        ILoadingLayout loadingLayoutProxy = mFirstLockerHomeRefresh.getLoadingLayoutProxy();
        loadingLayoutProxy.setTextTypeface(PlatformUtils.getFont(this));
        loadingLayoutProxy.setLoadingDrawable(getResources().getDrawable(R.drawable.goplus_progress_small));
        // Pull-to-refresh requests the detail again. With no key, it ends the refresh animation at
        // once so the spinner does not stay.
        mFirstLockerHomeRefresh.setOnRefreshListener(
                new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                        if (mKey != null){
                            getF1KeyDetailInfo();
                        }else {
                            mFirstLockerHomeRefresh.onRefreshComplete();
                        }
                    }
                });

        // Started after every view the detail callback writes has been found, and before the
        // buttons below are wired.
        getF1KeyDetailInfo();
        initContent();
        findViewById(R.id.first_locker_home_lock_pic_area).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(StatisticsUtils.click_f1_home_lock_pic, null);
            }
        });
        findViewById(R.id.first_locker_home_battery_area).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(StatisticsUtils.click_f1_home_battery, null);
            }
        });
        findViewById(R.id.first_locker_home_connect_area).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkShowSetWiFiDialog();
            }
        });

        mLockerCustomPwd = findViewById(R.id.first_locker_home_custom_pwd);
        mLockerMemberManager = findViewById(R.id.first_locker_home_member);
        mLockerPeriodPwd = findViewById(R.id.first_locker_home_one_pwd);
        mLockerUnlockHistory = findViewById(R.id.first_locker_home_open_history);
        mLockerNotiHistory = findViewById(R.id.first_locker_home_message_history);
        mLockerSetting = findViewById(R.id.first_locker_home_custom_setting);
        setClickEffect(mLockerCustomPwd);
        setClickEffect(mLockerMemberManager);
        setClickEffect(mLockerPeriodPwd);
        setClickEffect(mLockerUnlockHistory);
        setClickEffect(mLockerNotiHistory);
        setClickEffect(mLockerSetting);
        // Only type-1 keys give the connect area the button_selector background. Its click
        // listener is set for every type, but checkShowSetWiFiDialog does nothing for other types.
        if (mKey.getType() == 1) {
            setClickEffect(findViewById(R.id.first_locker_home_connect_area));
        }
        mUnlock.setOnClickListener(itemClick);
        mLockerCustomPwd.setOnClickListener(itemClick);
        mLockerMemberManager.setOnClickListener(itemClick);
        mLockerPeriodPwd.setOnClickListener(itemClick);
        mLockerUnlockHistory.setOnClickListener(itemClick);
        mLockerNotiHistory.setOnClickListener(itemClick);
        mLockerSetting.setOnClickListener(itemClick);

    }

    private void setClickEffect(View view) {
        view.setBackgroundResource(R.drawable.button_selector);
    }

    /**
     * Binding happens only while not already bound, so coming back to the screen does not add a
     * second binding.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!serviceBound) {
            bindService(new Intent(this, BleService.class), mConn, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Releases the binding only when onResume made one, so a screen that never resumed does not
     * call unbindService.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            serviceBound = false;
            unbindService(mConn);
        }
    }


    private void postHandleUnlockSucc() {

    }

    /**
     * Picks the battery picture by range: up to 5 gives empty, 6–24 the 10 picture, 25–40 the 40
     * one, 41–74 the 60 one, 75–89 the 80 one, and 90 and above full. For example, 40 gives
     * battery_power_40 and 41 gives battery_power_60, and negative values count as empty. The
     * value is saved under "powers" for init to show next time.
     */
    private void initBattery(int power) {
        int drawable = 0;
        if (power <= 5) {
            drawable = R.drawable.battery_power_empty;
        } else if (power < 25) {
            drawable = R.drawable.battery_power_10;
        } else if (power <= 40) {
            drawable = R.drawable.battery_power_40;
        } else if (power < 75) {
            drawable = R.drawable.battery_power_60;
        } else if (power < 90) {
            drawable = R.drawable.battery_power_80;
        } else {
            drawable = R.drawable.battery_power_100;
        }
        // 保存电量信息
        PreferenceUtils.setInt("powers", power);
        mBatteryPower.setText(power + "%");
        mBatteryPowerIcon.setImageResource(drawable);

    }

    /**
     * Sets the title from LockerUtils.getLockerComment(mKey), the same text onCreate already set.
     */
    private void initContent() {
        String comment = LockerUtils.getLockerComment(mKey);
        setTitle(comment);
    }

    /**
     * Asks the system to turn Bluetooth on. Request code 99 is the one onActivityResult waits for.
     */
    private void startBluetooth() {
        // 请求系统打开蓝牙
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 99);
    }

    /**
     * Two separate location checks must both pass before the pending action runs. If the first
     * passes but the second fails, the hint dialog is shown unless type is 1. Without the first,
     * permission is requested and onRequestPermissionsResult continues the flow.
     */
    private void checkGPS() {
        if (PermissionUtil.hasLocationPermission(AppContext.getContext())) {
            if (PermissionUtil.hasLocationPermissionOther(AppContext.getContext())) {
                doAfterPermissionCheck();
            } else if (type != 1) {
                showForceUpdateDialog();
            }
        } else {
            PermissionUtil.applyPermission(this);
        }
    }

    /**
     * Shows the unlock hint dialog, whose only button dismisses it. Any exception while building
     * or showing it is printed and swallowed, so the caller carries on.
     */
    private void showUnlockHint() {

        try {
            final Dialog dialog = new Dialog(this, R.style.unlock_hint_dialog);
            dialog.setContentView(R.layout.app_unlock_hint);
            dialog.findViewById(R.id.goplu_right_btn).setOnClickListener(new View.OnClickListener() {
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
     * Same dialog as showUnlockHint, but it dismisses the progress dialog first, because it ends
     * the unlock started in unLock.
     */
    private void showUnlockFailureHint() {
        dismissProgressDialog();
        try {
            final Dialog dialog = new Dialog(this, R.style.unlock_hint_dialog);
            dialog.setContentView(R.layout.app_unlock_hint);
            dialog.findViewById(R.id.goplu_right_btn).setOnClickListener(new View.OnClickListener() {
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
     * Maps unlock status codes from LockerUtils. Status 0 starts postHandleUnlockSucc on a new
     * thread behind a progress dialog, unless ENABLE_REDO_TEST is on. Statuses 2 and 3 show the
     * unlock hint. Every status, including unlisted ones, then shows desc. The work is posted with
     * zero delay, so it runs later rather than inside the callback.
     */
    private LockerUtils.UnlockCallback mUnlockCallback = new LockerUtils.UnlockCallback() {
        @Override
        public void unlockStatusChanged(final int status, final String desc) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    switch (status) {
                        case 0:
                            if (!AppSettingConstant.ENABLE_REDO_TEST) {
                                showProgressDialogIntederminate(false);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        postHandleUnlockSucc();
                                    }
                                }).start();
                            }
                            break;
                        case 2:
                        case 3:
                            showUnlockHint();
                            break;
                    }
                    showDialog(desc);
                }
            }, 0);

        }
    };

    /**
     * Handles only request 99, the enable-Bluetooth prompt. On RESULT_OK the flow resumes at the
     * location checks with type still pending. A refusal ends the flow and leaves type as it was
     * set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 只处理开蓝牙
        if (requestCode == 99) {
            if (resultCode == RESULT_OK) {
                checkGPS(); // 开启了蓝牙重新检查位置权限
            }
        }
    }

    /**
     * Entry point of the permission chain used by onCreate and by the unlock and custom-password
     * buttons. With Bluetooth on it goes straight to checkGPS; otherwise the enable prompt runs
     * and onActivityResult continues.
     */
    private void checkBluetooth() {
        // 判断蓝牙是否开启
        if (PermissionUtil.isBluetoothOpened(AppContext.getContext())) {
            checkGPS();
        } else {
            startBluetooth();
        }
    }

    /**
     * Shows the Wi-Fi popup centred over R.id.root. Its width is the screen width minus the
     * f1_wifi_popup_margin dimension, so a 1080 px screen with a 60 px margin gives 1020. btn_add
     * opens the Wi-Fi guide for mKeyId and closes the popup; btn_close only closes it.
     */
    private void showSetWiFiDialog(int id) {
        View view = LayoutInflater.from(this).inflate(id, null);
        view.setBackgroundResource(R.drawable.corner_4_popupwindow_shape);
        final CustomPopupWindow popupWindow = new CustomPopupWindow(this);
        int width = (int) (getWindowManager().getDefaultDisplay().getWidth() - getResources().getDimension(R.dimen.f1_wifi_popup_margin));
        popupWindow.setWidth(width);
        popupWindow.setContentView(view);
        popupWindow.showAtLocation((View) findViewById(R.id.root), Gravity.CENTER, 0, 0);
        Button btnClose = (Button) view.findViewById(R.id.btn_add);
        ImageView btn01Close = (ImageView) view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new SafeClickListener() {

            @Override
            public void onNoMoreClick(View v) {
                StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_wifi_dialog, null);
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_KEY_ID", mKeyId);
                PlatformUtils.startActivity(F1MainActivity.this, WifilLeadPageActivity.class, bundle);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        btn01Close.setOnClickListener(new SafeClickListener() {

            @Override
            public void onNoMoreClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Handles only request code 2, and only while unlock or custom password is pending. The first
     * grant result decides between running the action and showing the location hint, and an empty
     * result array counts as denied. A result that arrives with type -1, as after the onCreate
     * check, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            // 获得了权限判断位置权限
            if (type == 2 || type == 3) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doAfterPermissionCheck();
                } else {
                    showForceUpdateDialog();
                }
            }
        }
    }

    /**
     * Opens the custom-password screen with the key id, lock id and normal-mode flag, after the
     * Bluetooth and location checks have passed. It needs mKey, which itemClick checked before
     * setting type to 3.
     */
    private void startSetCustomPwdActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", mKey.getKeyId());
        bundle.putString("PARAM_LOCKER_ID", mKey.getLockerId());
        bundle.putBoolean("PARAM_NORMAL_MODE", isNormalMode());
        StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_pwd, null);
        PlatformUtils.startActivity(F1MainActivity.this, LockerSetPasswordActivity.class, bundle);
    }

}
