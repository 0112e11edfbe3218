/*
 * Shows the settings screen for the lock that LockManager holds as current, and shapes it by the
 * user's role. Owners get the rename, delete, firmware and type-specific rows; other users lose
 * those rows and get a quit row instead. On every resume it fetches the lock's detail from the
 * server to show the WiFi name and, for owners, to start a firmware check. The authorization
 * record is fetched once at start, and the quit flow needs it. Row clicks either open other
 * screens or run confirm-then-gesture flows that delete the lock or its passwords, with a loading
 * indicator shown until a callback reports. Two EventBus subscriptions update the lock name label
 * and the firmware badge.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.addlock.AuthInfoDeleteOperator;
import cn.lorbevio.locker.addlock.LockKeyResetter;
import cn.lorbevio.locker.addlock.LockerDeleteOperator;
import cn.lorbevio.locker.addlock.LongPressGestureHelper;
import cn.lorbevio.locker.addlock.WifiSetup;
import cn.lorbevio.locker.event.TextEvent;
import cn.lorbevio.locker.event.TokenEvent;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.AuthInfoResult;
import cn.lorbevio.locker.bean.result.LockDetailInfoResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.api.LockAuthRequest;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.config.LockAuthType;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.BottomDialog;
import cn.lorbevio.locker.mvp.widget.CommonItemView;
import cn.lorbevio.locker.mvp.widget.ConfirmDialog2;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.gesture.GestureManager;
import cn.lorbevio.locker.interfaces.GestureVerifyCallback;
import cn.lorbevio.locker.utils.FirmwareUpdateChecker;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.kyleduo.switchbutton.SwitchButton;

import io.reactivex.disposables.Disposable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

//当前锁的设置项
public class LockSettingActivity extends BaseActivity {
    @BindView(R.id.switch_button)
    public SwitchButton mSwitchButton;

    @BindView(R.id.layout_wifi_setting)
    public LinearLayout mWiFiSettingLayout;
    @BindView(R.id.wifi_name)
    public TextView mWiFiNameTv;

    @BindView(R.id.voice_layout)
    public CommonItemView mVoiceLayout;
    @BindView(R.id.remind_layout)
    public CommonItemView mRemindLayout;
    @BindView(R.id.layout_lock_name)
    public LinearLayout mLayouLockName;

    @BindView(R.id.tv_lock_name)
    public TextView mLockName;

    @BindView(R.id.myotaview)
    public CommonItemView mOtaLayout;

    @BindView(R.id.sync_time)
    public CommonItemView mSyncTime;

    @BindView(R.id.delete_alldpwd_layout)
    public CommonItemView mDeteleAllPwdLayout;
    @BindView(R.id.transfer_lock)
    public CommonItemView mTransferLock;

    @BindView(R.id.rl_delete)
    public View mDeleteLayout;
    @BindView(R.id.rl_quit)
    public View mQuitLayout;

    /**
     * Copy of LockManager's current lock, read in initViews. Every request and visibility rule
     * reads it, and setDefaultFlag writes its flag back through LockManager.saveLock.
     */
    private Lock lock;
    /**
     * Decoded WiFi name from the last detail load. It is "" when the lock reports none and null
     * until the first load finishes; changeWifi treats both as unset.
     */
    private String wifiName;
    /**
     * Only a TextEvent sets this. Until one arrives, gotoLockName passes null as the name extra
     * even though the label shows the remark name.
     */
    private String lockName;

    /**
     * Stays null until loadAuthInfo succeeds, and quitLocker will not start while it is null.
     */
    private AuthInfoResult authInfo;
    /**
     * Built on first use by showWifiOptions and reused afterwards.
     */
    private BottomDialog optionDialog;
    /**
     * Created on the first owner firmware check and reused on later resumes.
     */
    private FirmwareUpdateChecker otaChecker;

    @Override
    public void initViews() {
        // The lock must be read before the role check and listener setup below, because all of
        // them dereference it.
        lock = LockManager.getCurrentLock();
        // Registered here and unregistered in onDestroy, so the TextEvent and TokenEvent
        // subscribers only run while this screen exists.
        EventBus.getDefault().register(this);

        // Row visibility is settled before initView wires the switch and name label. For owners
        // this step also attaches the long-press delete handler.
        updateViewsByAuthType();
        initView();
        // Fetched once per creation, unlike the lock detail, which reloads on every resume.
        loadAuthInfo();
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_locker_setting);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.title_activity_lock_setting);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(TextEvent mTextEvent) {
        if (mTextEvent == null) {
            return;
        }
        String text = mTextEvent.getText();
        lockName = text;
        mLockName.setText(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so a WiFi name changed in WiFiSelectActivity or
        // cleared on this screen is re-read from the server.
        loadLockDetail();
    }

    private void loadLockDetail() {
        LockRequest.getLockDetail(lock.getLockId(), new DefaultHttpRequest<LockDetailInfoResult>(LockDetailInfoResult.class, this) {
            @Override
            public void onStart(Disposable d) {
            }

            @Override
            public void onSuccess(LockDetailInfoResult result) {
                // A null result shows the unset WiFi text and skips the firmware check.
                if (result != null) {
                    showWifiName(result.getWifi_name());
                    // Both versions are wrapped in Short objects, then unboxed into the short
                    // parameters of checkFirmwareVersion.
                    checkFirmwareVersion(new Short(result.getHardware_version()), new Short(result.getSoftware_version()));
                } else {
                    showWifiName(null);
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                // On failure the WiFi name is hidden rather than shown as unset; showWifiName
                // makes it visible again on the next successful load.
                mWiFiNameTv.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void checkFirmwareVersion(short hardwareVersion, short softwareVersion) {
        // Non-owners never start a firmware check, which matches their OTA row being hidden.
        if (lock.getUserAuthType() == LockAuthType.OWENR) {
            if (otaChecker == null) {
                otaChecker = new FirmwareUpdateChecker(this, lock, false);
            }
            otaChecker.checkFirmwareUpdate(hardwareVersion, softwareVersion);
        }
    }

    private void loadAuthInfo() {
        LockAuthRequest.getAuthInfo(lock.getLockId(), LockManager.getCurrentUser().getUserId(), new DefaultHttpRequest<AuthInfoResult>(AuthInfoResult.class, this) {
            @Override
            public void onSuccess(AuthInfoResult result) {
                // There is no onError override, so after a failure authInfo stays null and
                // quitting reports missing user info.
                authInfo = result;
            }
        });
    }

    /**
     * Nothing is deleted here. This only attaches a long-press handler to the delete row, and
     * deletion starts when that gesture fires; the loading indicator shows from then on. The
     * row's click is bound separately to deleteLocker, so the row has two routes to deletion. On
     * success the app returns to MainActivity with CLEAR_TOP.
     */
    private void deleteLockRequest() {
        new LongPressGestureHelper(this, lock, new LockerDeleteOperator.DeleteCallback() {
            @Override
            public void onStart() {
                showLoading("正在删除");
            }

            @Override
            public void onSuccess() {
                Logger.debug(tag, "onSuccess");
                hideLoading();
                ToastUtils2.showShortToast("删除门锁成功");
                startActivity(new Intent(LockSettingActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

            }

            @Override
            public void onError(String msg) {
                Logger.debug(tag, "onFaliure msg = " + msg);
                hideLoading();
                ToastUtils2.showShortToast("删除门锁失败");
            }
        }).bindLongPress(mDeleteLayout);

    }

    private void setDefaultFlag(final boolean isDefault) {
        // The server flag and the stored flag use different encodings. Checking the switch sends
        // "0" and stores "Y"; unchecking sends "1" and stores "N".
        String defaultFlag = isDefault ? "0" : "1";
        LockRequest.setFavLock(lock.getLockId(), defaultFlag, new DefaultHttpRequest<Object>(Object.class, this) {
            @Override
            public void onSuccess(Object result) {
                ToastUtils2.showShortToast("设置成功");
                // The local lock is updated only after the server accepts. On failure the stored
                // flag keeps its old value, which initView shows again the next time the screen is
                // created.
                lock.setDefault_flag(isDefault ? "Y" : "N");
                LockManager.saveLock(lock);
            }
        });
    }

    private void updateViewsByAuthType() {
        // For owners, the lock type decides these rows. F0 shows delete-all-passwords and hides
        // voice, WiFi and reminders. F1S hides voice but shows WiFi and reminders. F2 and M2 show
        // all three. Type 24 hides WiFi and reminders. Any other type keeps the layout's
        // visibility for these rows.
        if (lock.getUserAuthType() == LockAuthType.OWENR) {
            switch (lock.getLockType()) {
                case Constants.LOCKER_TYPE_F0:
                    mDeteleAllPwdLayout.setVisibility(View.VISIBLE);
                    mVoiceLayout.setVisibility(View.GONE);
                    mWiFiSettingLayout.setVisibility(View.GONE);
                    mRemindLayout.setVisibility(View.GONE);
                    break;
                case Constants.LOCKER_TYPE_F1S:
                    mVoiceLayout.setVisibility(View.GONE);
                    mWiFiSettingLayout.setVisibility(View.VISIBLE);
                    mRemindLayout.setVisibility(View.VISIBLE);
                    break;
                case Constants.LOCKER_TYPE_F2:
                case Constants.LOCKER_TYPE_M2:
                    mVoiceLayout.setVisibility(View.VISIBLE);
                    mWiFiSettingLayout.setVisibility(View.VISIBLE);
                    mRemindLayout.setVisibility(View.VISIBLE);
                    break;
                case 24:
                    mWiFiSettingLayout.setVisibility(View.GONE);
                    mRemindLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            mQuitLayout.setVisibility(View.GONE);
            mLayouLockName.setVisibility(View.VISIBLE);
            mDeleteLayout.setVisibility(View.VISIBLE);
            // The long-press delete route is bound only in the owner branch, the only branch where
            // the delete row is visible.
            deleteLockRequest();
            mOtaLayout.setVisibility(View.VISIBLE);

        } else {
            // The cast requires the sync-time row's parent to be a LinearLayout; all four of its
            // margins are zeroed.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mSyncTime.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            mSyncTime.setLayoutParams(layoutParams);

            mDeteleAllPwdLayout.setVisibility(View.GONE);
            mDeleteLayout.setVisibility(View.GONE);
            mWiFiSettingLayout.setVisibility(View.GONE);
            mOtaLayout.setVisibility(View.GONE);
            mRemindLayout.setVisibility(View.GONE);
            // The transfer row is hidden only here; for owners it keeps the layout's visibility.
            mTransferLock.setVisibility(View.GONE);
            mQuitLayout.setVisibility(View.VISIBLE);
            mLayouLockName.setVisibility(View.GONE);
            mVoiceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Public so callers outside this class can toggle the red badge on the firmware row. Passing
     * false hides the image without clearing its resource.
     */
    public void showOtaUpdateIcon(boolean visible) {
        if (visible) {
            mOtaLayout.setTextImgVisibility(View.VISIBLE);
            mOtaLayout.setTextImgResource(R.mipmap.ic_red_hint_2);
        } else {
            mOtaLayout.setTextImgVisibility(View.GONE);
        }
    }

    @OnClick(R.id.layout_wifi_setting)
    public void changeWifi() {
        // A null or empty name (not loaded yet, or unset) goes straight to WiFi selection. A set
        // name first offers change, disconnect or cancel.
        if (!TextUtils.isEmpty(wifiName)) {
            showWifiOptions();
        } else {
            setWiFi();
        }
    }

    @OnClick(R.id.delete_alldpwd_layout)
    public void deleteAllPwd() {
        // Deleting all passwords takes two steps: the confirm dialog's positive button, then a
        // gesture check called with no mode argument.
        new ConfirmDialog2(this, getString(R.string.confirm_delete_all_password), getString(R.string.cofirm_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GestureManager.getInstance().verifyGesture(LockSettingActivity.this, new GestureVerifyCallback() {
                    @Override
                    public void onVerified() {
                        deleteAllPassword();
                    }
                });
            }
        }).show();
    }

    @OnClick(R.id.rl_delete)
    public void deleteLocker() {
        new ConfirmDialog2(this, getString(R.string.confirm_delete_locker), getString(R.string.cofirm_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike deleteAllPwd, this gesture check passes an explicit mode string before
                // doDeleteLock can run.
                GestureManager.getInstance().verifyGesture(LockSettingActivity.this, "GestureActivity.MODE_LOGIN", new GestureVerifyCallback() {
                    @Override
                    public void onVerified() {
                        doDeleteLock();
                    }
                });
            }
        }).show();
    }

    @Subscribe
    public void firmwareUpdateSubscribe(TokenEvent event) {
        // The badge shows only for a non-null, enabled event whose token equals this lock's
        // number. Any other TokenEvent hides it, including enabled events for other locks.
        showOtaUpdateIcon(event != null && event.getToken().equals(lock.getLockNo()) && event.isEnabled());
    }


    @OnClick(R.id.user_lock_info)
    public void gotoLockInfo() {
        startActivity(new Intent(this, LockInfoActivity.class));
    }


    @OnClick(R.id.layout_lock_name)
    public void gotoLockName() {
        Intent intent = new Intent(this, SettingLockNameActivity.class);
        intent.putExtra("name", lockName);
        startActivity(intent);
    }

    @OnClick(R.id.read_message)
    public void gotoMessageActivity() {
        startActivity(new Intent(this, NotificationMsgActivity.class));
    }

    @OnClick(R.id.remind_layout)
    public void gotoRemindSettingaActivity() {
        Intent intent;
        // F1S opens its own reminder screen and F2 and M2 share one; for any other type the click
        // does nothing.
        switch (lock.getLockType()) {
            case Constants.LOCKER_TYPE_F1S:
                intent = new Intent(this, F1sRemindSettingActivity.class);
                break;
            case Constants.LOCKER_TYPE_F2:
            case Constants.LOCKER_TYPE_M2:
                intent = new Intent(this, F2RemindSettingActivity.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    @OnClick(R.id.open_lock_history)
    public void gotoUnlockRecordActivity() {
        startActivity(new Intent(this, OpenLockRecordActivity.class));
    }

    @OnClick(R.id.myotaview)
    public void gotoUpdateFirmwareActivity() {
        startActivity(new Intent(this, FirmwareOtaInfoActivity.class));
    }

    @OnClick(R.id.voice_layout)
    public void gotoVoiceSettingActivity() {
        startActivity(new Intent(this, F2LockVoiceSettingActivity.class));
    }

    @OnClick(R.id.rl_quit)
    public void quitLocker() {
        new ConfirmDialog2(this, getString(R.string.confirm_quit_locker), getString(R.string.confirm_qiut_locker_warning), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loadAuthInfo fills authInfo asynchronously, so a quit pressed before that
                // request succeeds stops here with a toast.
                if (authInfo == null) {
                    ToastUtils2.showShortToast("获取用户信息失败");
                } else {
                    showLoading("正在退出");
                    new AuthInfoDeleteOperator(lock, authInfo, true, new AuthInfoDeleteOperator.AuthDeleteCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.debug(tag, "onSuccess");
                            hideLoading();
                            ToastUtils2.showShortToast("退出门锁成功");
                            // If MainActivity is already in the task, CLEAR_TOP closes the screens
                            // above it, this one included.
                            startActivity(new Intent(LockSettingActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }

                        @Override
                        public void onError(String msg) {
                            // Failure only hides the indicator; no toast is shown on this path.
                            Logger.debug(tag, "onFaliure msg = " + msg);
                            hideLoading();
                        }
                    }).startDelete();
                }
            }
        }).show();
    }

    @OnClick(R.id.sync_time)
    public void syncTime() {
        startActivity(new Intent(this, SyncTimeActivity.class));
    }

    // 转移门锁权限
    @OnClick(R.id.transfer_lock)
    public void transferLock() {
        startActivity(new Intent(this, LockTransferActivity.class));
    }


    /**
     * 连接门锁并清除WiFi
     */
    private void connectLock() {
        // The indicator stays up across both steps. Whichever callback ends the flow hides it: a
        // disconnect error or message here, or clearWifi's result.
        showLoading("");
        WifiSetup.disconnectWifi(lock, new WifiSetup.DisconnectCallback() {
            @Override
            public void onSuccess() {
                // The empty name is uploaded to the server only after the lock has dropped its
                // WiFi.
                clearWifi();
            }

            @Override
            public void showError(String msg) {
                hideLoading();
                ToastUtils2.showShortToast(msg);
            }

            @Override
            public void showMessage(String msg) {
                hideLoading();
                ToastUtils2.showShortToast("连接门锁失败" + msg);
            }
        });
    }

    /**
     * 删除所有密码
     */
    private void deleteAllPassword() {
        // onStart shows the indicator and both outcomes hide it; fetchResetCommand drives the
        // reset for the current lock.
        new LockKeyResetter(new LockKeyResetter.ResetCallback() {
            @Override
            public void onStart() {
                showLoading("");
            }

            @Override
            public void onError(String msg) {
                hideLoading();
                ToastUtils2.showShortToast(msg);
            }

            @Override
            public void onSuccess() {
                hideLoading();
                ToastUtils2.showShortToast("删除成功");
            }
        }).fetchResetCommand(lock);
    }


    private void doDeleteLock() {
        Logger.debug(tag, "deleteLocker");
        showLoading("正在删除");
        new LockerDeleteOperator(lock, new LockerDeleteOperator.DeleteCallback() {
            @Override
            public void onStart() {
                // only the long-press route calls this; here the indicator shows before deleteKey
            }

            @Override
            public void onSuccess() {
                Logger.debug(tag, "onSuccess");
                hideLoading();
                ToastUtils2.showShortToast("删除门锁成功");
                startActivity(new Intent(LockSettingActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

            }

            @Override
            public void onError(String msg) {
                Logger.debug(tag, "onFailure msg = " + msg);
                // Failure hides the indicator without a toast, whereas the long-press route shows
                // a failure toast.
                hideLoading();
            }
        }).deleteKey();
    }

    private void initView() {
        // The listener is attached before the initial state is set. setCheckedNoEvent applies the
        // stored flag without firing it, so opening the screen never sends a favourite request.
        mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDefaultFlag(isChecked);
            }
        });
        // Only "Y" counts as checked; null or "N" leaves the switch off.
        mSwitchButton.setCheckedNoEvent("Y".equals(lock.getDefaultFlag()));

        // The label starts from the remark name, and a later TextEvent replaces it.
        mLockName.setText(lock.getRemarkName());

    }

    private void setWiFi() {
        Bundle bundle = new Bundle();
        // The extras are nested in one Bundle under "selectWiFi". It is tagged with this screen as
        // the source and carries the current name, which may be "" or null.
        bundle.putString("operateWiFiSource", "SET_WIFI_FROM_LOCK_SETTING");
        bundle.putString("wifiName", wifiName);
        Intent intent = new Intent();
        intent.putExtra("selectWiFi", bundle);
        intent.setClass(this, WiFiSelectActivity.class);
        startActivity(intent);
    }

    private void showWifiOptions() {
        // The sheet is built once. If the inflater is null nothing is built or shown, so the next
        // click tries again.
        if (optionDialog == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return;
            }

            View view = inflater.inflate(R.layout.view_wifi_options, null);
            View txtChange = view.findViewById(R.id.txt_change);
            View txtDisconnect = view.findViewById(R.id.txt_disconnect);
            View txtCancel = view.findViewById(R.id.txt_cancel);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.txt_change:
                            optionDialog.dismiss();
                            setWiFi();
                            break;
                        case R.id.txt_disconnect:
                            // Disconnect is confirmed in a second dialog. The option sheet closes
                            // right away, and only the yes button starts connectLock.
                            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(LockSettingActivity.this);
                            builder.setMessage(R.string.gm_disconnect_and_delete_wifi);
                            builder.setPositiveText(R.string.cast_device_control_yes);
                            builder.setShowDivider();
                            builder.setNegativeText(R.string.cast_device_control_no);
                            builder.setPositiveListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    connectLock();
                                }
                            });
                            MessageDialog stopMsgDialog = builder.build();
                            stopMsgDialog.show();

                            optionDialog.dismiss();
                            break;
                        case R.id.txt_cancel:
                            optionDialog.dismiss();
                            break;
                    }
                }
            };

            txtChange.setOnClickListener(listener);
            txtDisconnect.setOnClickListener(listener);
            txtCancel.setOnClickListener(listener);

            optionDialog = new BottomDialog(this);
            optionDialog.setContentView(view);
        }
        optionDialog.show();
    }

    private void showWifiName(String aName) {
        // Empty or null shows the unset text and stores "", so changeWifi goes straight to WiFi
        // selection.
        if (TextUtils.isEmpty(aName)) {
            mWiFiNameTv.setText("未设置");
            wifiName = "";
        } else {
            try {
                // Names arrive URL-encoded; for example, "Home%20Net" and "Home+Net" both decode
                // to "Home Net".
                wifiName = URLDecoder.decode(aName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mWiFiNameTv.setText(wifiName);
        }
        // Always made visible here, which undoes the INVISIBLE set by a failed detail load.
        mWiFiNameTv.setVisibility(View.VISIBLE);
    }

    private void clearWifi() {
        // Uploading an empty name clears the WiFi record on the server. On success the unset text
        // is shown locally without reloading the detail.
        WifiSetup.uploadWifiName("", lock, new DefaultHttpRequest(null, null) {
            @Override
            public void onSuccess(Object result) {
                ToastUtils2.showShortResId(R.string.h_disabled_wifi_success);
                showWifiName("");
                LockSettingActivity.this.hideLoading();
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                LockSettingActivity.this.hideLoading();
                ToastUtils2.showShortToast(errorMsg);
            }
        });
    }
}
