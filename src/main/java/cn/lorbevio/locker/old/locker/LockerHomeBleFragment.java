/*
 * Shows the home screen of one Bluetooth lock key: battery and signal status, an unlock button,
 * and a grid that opens member, password, history, notification and setting screens. The key id
 * comes from the fragment arguments and is looked up in KeyManager, and onResume looks it up
 * again. Outside normal mode, onResume may switch to the preferred locker or return to
 * MainActivity. Unlock and set-password clicks store what they want in the shared type field (2 or
 * 3), then pass through checkBluetooth, the Bluetooth enable request (code 99), the location
 * permission result (code 2) and checkGPS. doAfterPermissionCheck then acts on type. Both init and
 * pull-to-refresh post a key-info request whose callback updates the status views and permission
 * flags, and may ask for a time sync.
 */
package cn.lorbevio.locker.old.locker;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.addlock.LockController;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.activity.MainActivity;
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
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.old.widget.LockerHomeGridItem;
import cn.lorbevio.locker.utils.ByteUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.xutils.http.RequestParams;

public class LockerHomeBleFragment extends OldBaseFragment {

    /**
     * Inflated once and reused when onCreateView runs again. init reads every view from it, so
     * init only works after onCreateView has run.
     */
    private View mRootView = null;
    /**
     * Pending action for the permission chain: -1 idle, 1 status check from the handler, 2 unlock,
     * 3 set password. doAfterPermissionCheck resets it to -1 after acting.
     */
    private int type = -1;

    private PullToRefreshScrollView mFirstLockerHomeRefresh;
    /**
     * May stay null if there is no key id or KeyManager has no key for it. Every click then ends
     * in the key hint dialog.
     */
    private Key mKey;
    private String mKeyId;

    private View mUnlock;//开锁
    private TextView mBatteryPower;// 电池电量文字
    private ImageView mBatteryPowerIcon;// 电池电量图标
    private LockerHomeGridItem mLockerCustomPwd;// 设置密码
    private View mLockerMemberManager;// 成员管理
    private View mLockerPeriodPwd;// 发送密码
    private View mLockerUnlockHistory;// 开门记录
    private View mLockerNotiHistory;// 消息记录
    private View mLockerSetting;// 锁设置
    private TextView mWifiStatus;// 相应锁的信号
    private ImageView mWifiStatusIcon;
    /**
     * Both flags start as true and are replaced only by a successful key-info response. Until then
     * the password and member screens are allowed.
     */
    private boolean isHasAuthSetPwd = true;
    private boolean isHasAuthSendPeriodPwd = true;
    private int mPower;
    /**
     * Kept so showForceUpdateDialog can tell whether its dialog is already on screen.
     */
    MaterialDialog mUpdateiDalog;

    /**
     * Message what == 1 starts the chain with type 1. With that type checkGPS shows no dialog when
     * its second check fails, onRequestPermissionsResult ignores the result, and
     * doAfterPermissionCheck only resets type.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                type = 1;
                checkBluetooth();
            }
        }
    };

    @Override
    public String getFragmentTitle() {
        // Sets the host activity title as a side effect, then returns the same locker comment
        // text.
        if (getActivity() != null) {
            getActivity().setTitle(LockerUtils.getLockerComment(mKey));
        }
        return LockerUtils.getLockerComment(mKey);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_locker_home_ble, null);
        }
        // Arguments are read again on every onCreateView, so mKey follows the latest PARAM_KEY_ID
        // even when the view is reused.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mKeyId = arguments.getString("PARAM_KEY_ID");
        }
        if (mKeyId != null) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        return mRootView;
    }

    /**
     * Wires the views, shows the cached battery value from the key, then asks the server for fresh
     * data. It is not called from this class's lifecycle methods, so whoever creates the fragment
     * must call it after onCreateView.
     */
    public void init() {
        mBatteryPower = (TextView) mRootView.findViewById(R.id.locker_home_battery);
        mBatteryPowerIcon = (ImageView) mRootView.findViewById(R.id.locker_home_battery_icon);
        mWifiStatus = (TextView) mRootView.findViewById(R.id.locker_home_wifi_status);
        mWifiStatusIcon = (ImageView) mRootView.findViewById(R.id.locker_home_wifi_status_icon);
        mRootView.findViewById(R.id.wifi_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticUtil.onEvent(StatisticsUtils.click_ble_wifi, null);
            }
        });
        mRootView.findViewById(R.id.battery_power).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticUtil.onEvent(StatisticsUtils.click_ble_battery, null);
            }
        });
        mUnlock = mRootView.findViewById(R.id.unlock);
        mLockerCustomPwd = (LockerHomeGridItem) mRootView.findViewById(R.id.locker_custom_pwd);
        // Locker type 64 gets a different label for the custom-password item.
        if (mKey != null && mKey.getLockerType() == Constants.LOCKER_TYPE_F0) {
            mLockerCustomPwd.setGridText(getString(R.string.locker_set_pwffd));
        } else {
            mLockerCustomPwd.setGridText(getString(R.string.locker_set_pwf));
        }
        mLockerMemberManager = mRootView.findViewById(R.id.locker_member_manager);
        mLockerPeriodPwd = mRootView.findViewById(R.id.locker_period_pwd);
        mLockerUnlockHistory = mRootView.findViewById(R.id.locker_unlock_history);
        mLockerNotiHistory = mRootView.findViewById(R.id.locker_noti_history);
        mLockerSetting = mRootView.findViewById(R.id.locker_setting);

        setClickEffect(mLockerCustomPwd);
        setClickEffect(mLockerMemberManager);
        setClickEffect(mLockerPeriodPwd);
        setClickEffect(mLockerUnlockHistory);
        setClickEffect(mLockerNotiHistory);
        setClickEffect(mLockerSetting);

        // All seven views share itemClick, which checks the key first and then dispatches on the
        // view id.
        mUnlock.setOnClickListener(itemClick);
        mLockerCustomPwd.setOnClickListener(itemClick);
        mLockerMemberManager.setOnClickListener(itemClick);
        mLockerPeriodPwd.setOnClickListener(itemClick);
        mLockerUnlockHistory.setOnClickListener(itemClick);
        mLockerNotiHistory.setOnClickListener(itemClick);
        mLockerSetting.setOnClickListener(itemClick);

        mFirstLockerHomeRefresh = (PullToRefreshScrollView) mRootView.findViewById(R.id.first_locker_home_refresh);
        // Lets the scroll content stretch to the full height of the refresh view even when the
        // content is short.
        mFirstLockerHomeRefresh.getRefreshableView().setFillViewport(true);
        ILoadingLayout loadingLayoutProxy = mFirstLockerHomeRefresh.getLoadingLayoutProxy();
        if (getActivity() != null) {
            loadingLayoutProxy.setTextTypeface(PlatformUtils.getFont(getActivity()));
        }
        loadingLayoutProxy.setLoadingDrawable(getResources().getDrawable(R.drawable.refresh));
        mFirstLockerHomeRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> pullToRefreshBase) {
                // With no key there is nothing to request, so the refresh spinner is stopped at
                // once. Otherwise mSubmitCallback stops it.
                if (mKey != null) {
                    getKeyDetailInfo();
                } else {
                    mFirstLockerHomeRefresh.onRefreshComplete();
                }
            }
        });

        // Shows the power stored on the key right away, before the network result arrives.
        if (mKey != null) {
            initBattery(mKey.getLockerPower());
        }
        initContent();
        if (mKey != null) {
            getKeyDetailInfo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles request code 2 only while an unlock or set-password action is pending. Only the
        // first grant result is checked. A grant goes straight to doAfterPermissionCheck without
        // calling checkGPS again, and a denial shows the location hint dialog.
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

    /**
     * First step of the chain. If Bluetooth is off, the chain continues in onActivityResult after
     * the enable request returns.
     */
    private void checkBluetooth() {
        if (PermissionUtil.isBluetoothOpened(AppContext.getInstance())) {
            checkGPS();
        } else {
            startBluetooth();
        }
    }

    /**
     * Needs the location permission and then a second PermissionUtil check, held as isOpenLoc. If
     * the permission is missing, the chain continues in onRequestPermissionsResult.
     */
    private void checkGPS() {
        if (PermissionUtil.hasLocationPermission(AppContext.getInstance())) {
            boolean isOpenLoc = PermissionUtil.hasLocationPermissionOther(AppContext.getInstance());
            if (isOpenLoc) {
                doAfterPermissionCheck();
            } else {
                if (type != 1) {
                    showForceUpdateDialog();
                }
            }
        } else {
            if (isAdded() && getActivity() != null) {
                PermissionUtil.applyPermission(getActivity());
            }
        }
    }

    private void doAfterPermissionCheck() {
        // A detached fragment must not open screens or dialogs, so the pending type is kept and
        // nothing runs.
        if (!isAdded())
            return;
        try {
            if (type == 2) {
                unLock();
            } else if (type == 3) {
                startSetCustomPwdActivity();
            }
            // Skipped if unLock or the activity start throws. In that case type stays 2 or 3 until
            // the next click overwrites it.
            type = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startBluetooth() {
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (isAdded() && getActivity() != null) {
            // Request code 99 must match the check in onActivityResult.
            getActivity().startActivityForResult(enableBtIntent, 99);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            // Only RESULT_OK continues. If the user refuses, type stays set and nothing more
            // happens until the next click.
            if (resultCode == Activity.RESULT_OK) {
                checkGPS();
            }
        }
    }

    /**
     * Maps power to an icon. For example, 5 or less gives 0_0, 24 gives 0_20, and 25 gives 0_40
     * because 25 fails the < 25 test but passes <= 40. Also 74 gives 0_60, 89 gives 0_80, and 90
     * or more keeps the default 0_100. The text shows the raw value with no clamping.
     */
    private void initBattery(int power) {
        int id = R.drawable.locker_batterypower_0_100;
        if (power <= 5) {
            id = R.drawable.locker_batterypower_0_0;
        } else if (power < 25) {
            id = R.drawable.locker_batterypower_0_20;
        } else if (power <= 40) {
            id = R.drawable.locker_batterypower_0_40;
        } else if (power < 75) {
            id = R.drawable.locker_batterypower_0_60;
        } else if (power < 90) {
            id = R.drawable.locker_batterypower_0_80;
        }
        mBatteryPower.setText(getResources().getString(R.string.locker_bluetooth_battery_power) + power + "%");
        mBatteryPowerIcon.setImageResource(id);

    }


    private void initRssi(String comu_status, int rssi_node_rcv) {
        // Only the exact status "00" counts as connected. The icon is chosen by LockerUtils from
        // both the status and the signal value.
        if ("00".equals(comu_status)) {
            mWifiStatus.setText(R.string.locker_bluetooth_wifi_success);
        } else {
            mWifiStatus.setText(R.string.locker_bluetooth_wifi_fail);
        }
        mWifiStatusIcon.setImageResource(LockerUtils.getWifiDrawableId(comu_status, rssi_node_rcv));
    }

    private void initContent() {
        if (getActivity() != null) {
            getActivity().setTitle(LockerUtils.getLockerComment(mKey));
        }
    }

    private void setClickEffect(View view) {
        view.setBackgroundResource(R.drawable.locker_home_ble_background);
    }


    /**
     * Before dispatching, rejects a missing key (setting the KEY_UPDATE preference to 1) and a key
     * outside its validity. The validity dialog cannot be cancelled; its button returns to
     * MainActivity and finishes the host.
     */
    SafeClickListener itemClick = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View v) {
            if (mKey == null) {
                PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
                showDialog(getString(R.string.key_hint));
                return;
            } else if (!KeyUtil.isWithinValidity(mKey)) {
                DialogUtils dialogUtils = new DialogUtils(getActivity());
                dialogUtils.content(getString(R.string.key_unfind_sh));
                dialogUtils.hint(getString(R.string.key_unfind_is_valid));
                dialogUtils.positiveText(R.string.go_back);
                dialogUtils.onPositive(new DialogUtils.ButtonCallback() {
                    @Override
                    public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        PlatformUtils.startActivity(getActivity(), MainActivity.class);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        return true;
                    }
                });
                dialogUtils.show();
                dialogUtils.setCancelable(false);
                return;
            }
            // One bundle serves every screen opened below.
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", mKey.getKeyId());
            bundle.putString("PARAM_LOCKER_ID", mKey.getLockerId());
            if (getActivity() != null) {
                // The cast means the host activity must be an OldMainActivity. The mode flag is
                // added only while attached.
                bundle.putBoolean("PARAM_NORMAL_MODE", ((OldMainActivity) getActivity()).isNormalMode());
            }
            // Only key types 1 and 2 may open member management. The two current permission flags
            // are passed along so that screen can use them.
            int keyType = mKey.getType();
            switch (v.getId()) {
                case R.id.unlock:
                    //开锁
                    type = 2;
                    // type is set before the chain because the chain may finish later, in a
                    // permission or activity-result callback.
                    checkBluetooth();
                    break;
                case R.id.locker_member_manager:
                    //成员管理
                    StatisticUtil.onEvent(StatisticsUtils.click_ble_member_manage, null);
                    if (keyType == 1 || keyType == 2) {
                        bundle.putBoolean("SEND_PERIOD_PWD", isHasAuthSendPeriodPwd);
                        bundle.putBoolean("SET_PWD", isHasAuthSetPwd);
                        PlatformUtils.startActivity(getActivity(), NewBleMemberManagerActivity.class, bundle);
                    } else {
                        showPermissionDialog(getString(R.string.permission_forbit_manage));
                    }
                    break;
                case R.id.locker_period_pwd:
                    //临时密码
                    StatisticUtil.onEvent(StatisticsUtils.click_ble_term_pwd, null);
                    // Uses the flag from the last successful key-info response, or the default
                    // true.
                    if (isHasAuthSendPeriodPwd) {
                        PlatformUtils.startActivity(getActivity(), NewBlePeriodPwdActivity.class, bundle);
                    } else {
                        showPermissionDialog(getString(R.string.permission_forbit_period_pwd));
                    }
                    break;
                case R.id.locker_unlock_history:
                    //开门历史
                    StatisticUtil.onEvent(StatisticsUtils.click_ble_open_record, null);
                    PlatformUtils.startActivity(getActivity(), UnlockHistoryActivity.class, bundle);
                    break;
                case R.id.locker_noti_history:
                    //通知记录
                    StatisticUtil.onEvent(StatisticsUtils.click_ble_message_record, null);
                    PlatformUtils.startActivity(getActivity(), NotificationHistoryActivity.class, bundle);
                    break;
                case R.id.locker_custom_pwd:
                    //设置密码
                    if (isHasAuthSetPwd) {
                        // The set-password screen opens only once the Bluetooth and location
                        // checks pass, through startSetCustomPwdActivity.
                        type = 3;
                        checkBluetooth();
                    } else {
                        showPermissionDialog(getString(R.string.permission_forbit_setpwd));
                    }
                    break;
                case R.id.locker_setting:
                    //锁设置
                    PlatformUtils.startActivity(getActivity(), NewLockerSettingActivity.class, bundle);
                    break;
                default:
                    break;
            }
        }
    };

    public void showPermissionDialog(String content) {
        if (!isAdded())
            return;
        DialogUtils dialogUtils = new DialogUtils(getActivity());
        dialogUtils.content(content);
        dialogUtils.positiveText(R.string.dialog_iknow);
        dialogUtils.onPositive(new DialogUtils.ButtonCallback() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                return true;
            }
        });
        dialogUtils.show();
    }

    /**
     * 获取锁相关信息
     */
    public void getKeyDetailInfo() {
        // Uses mKey without a null check. Both callers check mKey first. lock_id is sent as a
        // query parameter of the POST.
        RequestParams params = new RequestParams(Urls.MY_KEY_INFO);
        params.addQueryStringParameter("lock_id", mKey.getLockerId());
        NetworkHttps.postHttpRequest(params, mSubmitCallback);
    }

    private HttpCallback mSubmitCallback = new HttpCallback() {
        @Override
        public void onFinished(String result) {
            // Stops the progress dialog and refresh spinner, then posts the network-error dialog
            // with no delay. It shows only if the fragment is still attached when the runnable
            // runs.
            dismissProgressDialog();
            mFirstLockerHomeRefresh.onRefreshComplete();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        showDialog(getString(R.string.network_error));
                    }
                }
            }, 0);
        }

        @Override
        public void onSuccess(String result) {
            mFirstLockerHomeRefresh.onRefreshComplete();
            dismissProgressDialog();
            Response response = new Response(result);
            // The return code is compared ignoring case. Any other code leaves the status views
            // and flags as they were.
            if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                JSONObject datas = response.getDatas();
                JSONObject jsonObject = datas.getJSONObject("data");
                initRssi(jsonObject.getString("comu_status"), jsonObject.getIntValue("rssi_node_rcv"));
                mPower = jsonObject.getIntValue("power");
                initBattery(mPower);
                // Custom password is allowed only for exactly "Y", so a missing value denies it.
                // Operate-password is denied only for exactly "N", so a missing value allows it.
                isHasAuthSetPwd = "Y".equals(jsonObject.getString("allow_custom_pwd"));
                isHasAuthSendPeriodPwd = "N".equals(jsonObject.getString("allow_operate_pwd")) ? false : true;
                // A status of "N" sets the flag and shows the sync prompt. Any other value,
                // including none, clears the flag.
                isNeedSyncTime = "N".equals(jsonObject.getString("aline_time_status"));
                if (isNeedSyncTime) {
                    showSyncTimeDialog();
                }
            }
        }

    };

    /**
     * Set only by the key-info response.
     */
    private boolean isNeedSyncTime = false;

    private void startSetCustomPwdActivity() {
        Bundle bundles = new Bundle();
        bundles.putString("PARAM_KEY_ID", mKey.getKeyId());
        bundles.putString("PARAM_LOCKER_ID", mKey.getLockerId());
        // Unlike the click bundle, this always sends false for the mode, whatever mode the host is
        // in.
        bundles.putBoolean("PARAM_NORMAL_MODE", false);
        StatisticUtil.onEvent(StatisticsUtils.click_ble_setting_pwd, null);
        PlatformUtils.startActivity(getActivity(), LockerSetPasswordActivity.class, bundles);
    }

    /**
     * Opens MainActivity and finishes the host. Callers in onResume carry on running after this
     * call.
     */
    private void startListActivity() {
        PlatformUtils.startActivity(getActivity(), MainActivity.class);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Outside normal mode with no preferred locker, the screen stays only when exactly one key
        // exists, it is this fragment's key, and it is within validity. For example, two keys, or
        // one key with another id, leads to startListActivity.
        if (getActivity() != null && !((OldMainActivity) getActivity()).isNormalMode()) {
            String lockId = PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", "");
            if (StringUtils.isEmpty(lockId)) {
                if (KeyManager.getInstance().getCount() == 1) {
                    try {
                        Key key = KeyManager.getInstance().getItem(0);
                        if (key != null) {
                            if (!StringUtils.isEmpty(key.getKeyId()) && key.getKeyId().equals(mKeyId)) {
                                boolean withinValidity = KeyUtil.isWithinValidity(key);
                                if (!withinValidity) {
                                    startListActivity();
                                }
                            } else {
                                startListActivity();
                            }
                        } else {
                            startListActivity();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    startListActivity();
                }
            }

            // A preferred locker id that differs from the current one replaces mKeyId, so the
            // screen switches to that key.
            if (!TextUtils.isEmpty(lockId) && !lockId.equals(mKeyId)) {
                mKeyId = lockId;
                mKey = KeyManager.getInstance().getKeyById(mKeyId);
                if (mKey != null) {
                    initContent();
                }
            }
        }
        // Looks the key up again on every resume to pick up KeyManager changes. The locker number
        // is given to BleCmd, converted by ByteUtils.ipToInt, before any unlock from this screen.
        if (mKeyId != null) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
            if (mKey != null) {
                initContent();
                BleCmd.setLockerNo(ByteUtils.ipToInt(mKey.getLockerNo()));
            }
        }

    }

    private void unLock() {
        StatisticUtil.onEvent(StatisticsUtils.click_ble_unlock, null);
        // Makes mUnlock clickable again after 1000 ms.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mUnlock.setClickable(true);
            }
        }, 1000);
        showProgressDialogIntederminate(false);
        if (getActivity() != null) {
            // Unlocks with the data from LockManager.readLockData rather than with mKey. Success
            // only closes the progress dialog, while failure also shows the unlock hint.
            LockController.unlock(LockManager.readLockData(), new LockController.UnlockCallback() {
                @Override
                public void unLockSuc() {
                    dismissProgressDialog();
                }

                @Override
                public void unLockFail(int errorCode, String msg) {
                    dismissProgressDialog();
                    showUnlockHint();
                }
            });
        }
    }

    private void showUnlockHint() {
        // Unlock callbacks can arrive after the fragment is detached, so no dialog is built then.
        // Errors while showing it are caught.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        try {
            final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
            dialog.setContentView(R.layout.dialog_ble_unlock_hint);
            dialog.findViewById(R.id.know).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSyncTimeDialog() {
        if (isAdded()) {
            DialogUtils dialogUtils = new DialogUtils(getActivity());
            // Can be dismissed by tapping outside. The positive button passes only the key id to
            // SyncTimeActivity.
            dialogUtils.setCanceledOnTouchOutside(true);
            dialogUtils.content(R.string.sync_time_dialog_message);
            dialogUtils.positiveText(R.string.sync_time_now);
            dialogUtils.onPositive(new DialogUtils.ButtonCallback() {
                @Override
                public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                    Bundle bundle = new Bundle();
                    bundle.putString("PARAM_KEY_ID", mKeyId);
                    PlatformUtils.startActivity(getActivity(), SyncTimeActivity.class, bundle);
                    return true;
                }
            });
            dialogUtils.show();
        }
    }

    private void showForceUpdateDialog() {
        if (!isAdded() || getActivity() == null)
            return;
        // A denied permission and a failed checkGPS can both call this, and this check keeps it to
        // one dialog on screen.
        if (mUpdateiDalog != null && mUpdateiDalog.isShowing())
            return;
        mUpdateiDalog = new DialogBuilder(getActivity()).title(R.string.tip_title).content(R.string.no_gps_hint).
                positiveText(R.string.dialog_ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).build();
        mUpdateiDalog.show();
    }

}
