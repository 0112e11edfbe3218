/*
 * Shows the lock's installed firmware version next to the newest version the server offers, and
 * lets the user start an over-the-air update. initViews loads the current lock and calls
 * loadLockDetail. When that succeeds, it starts both an update check and a Bluetooth scan for the
 * lock. If the scanned lock reports a different software version, the lock is saved locally, the
 * server is told, and the update check runs again. The fields hardwareVersion, softwareVersion and
 * updateFirmwareInfo are shared by these callbacks and later passed to FirmwareOtaActivity, whose
 * RESULT_OK closes this page too.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleScanListener;
import cn.lorbevio.locker.scan.NameMatchParser;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.LockDetailInfoResult;
import cn.lorbevio.locker.bean.result.UpdateFirmwareInfoResult;
import cn.lorbevio.locker.interfaces.OnScrollListener;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.mvp.widget.MyTextView;
import cn.lorbevio.locker.net.api.FirmwareApi;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.blankj.utilcode.util.NetworkUtils;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class FirmwareOtaInfoActivity  extends BaseActivity {


    @BindView(R.id.tv_new_version)
    TextView mTvNewVersion;

    @BindView(R.id.tv_now_version)
    TextView mTvNowVersion;

    @BindView(R.id.tv_description)
    MyTextView mTvDescription;

    @BindView(R.id.rl_update) // 升级
    View mSubmitView;

    /**
     * Current lock, read from LockManager in initViews. Its id, number, type and kind drive every
     * request and the scan, and the scan path writes the lock's reported versions back into it.
     */
    private Lock lock;

    @BindView(R.id.tv_desc)
    View mDescriptionTitleView;

    @BindView(R.id.view_alpha)
    View viewAlpha;


    /**
     * Parsed from the lock detail response and forwarded to the update screen as the
     * "Hardware_version" extra. The scan path updates the lock's hardware version but never this
     * field.
     */
    private short hardwareVersion;

    /**
     * The version this page treats as installed. It is first set from the server's lock detail,
     * then replaced by the version the scanned lock reports. checkFirmwareUpdate compares against
     * whatever value this field holds when its response arrives.
     */
    private short softwareVersion;

    /**
     * 服务器获取的固件信息结果
     */
    private UpdateFirmwareInfoResult updateFirmwareInfo;


    /**
     * Request code for FirmwareOtaActivity. onActivityResult acts on resultCode alone and does not
     * compare this value.
     */
    int requestCode =1;

    /**
     * Fetches the lock's server record. On a non-null result it fills both version fields and
     * shows the current version, then starts the update check and the scan back to back, so the
     * two run at the same time. Errors go to the base DefaultHttpRequest handling.
     */
    private void loadLockDetail() {

        LockRequest.getLockDetail(lock.getLockId(), new DefaultHttpRequest<LockDetailInfoResult>(LockDetailInfoResult.class, this) {
            @Override
            public void onSuccess(LockDetailInfoResult lockDetailInfoResult) {
                if (lockDetailInfoResult != null) {
                    // Both version strings are parsed as decimal shorts. A value that is not a
                    // number within the short range throws NumberFormatException inside this
                    // callback.
                    hardwareVersion = new Short(lockDetailInfoResult.getHardware_version());
                    softwareVersion = new Short(lockDetailInfoResult.getSoftware_version());
                    mTvNowVersion.setText(String.format(getString(R.string.update_firmware_lead_now_version), ByteUtils.formatVersion(softwareVersion)));
                    // Passes the hardware version string straight from the response rather than
                    // the parsed hardwareVersion field.
                    checkFirmwareUpdate(lockDetailInfoResult.getLock_id(), lockDetailInfoResult.getHardware_version(), lockDetailInfoResult.getLock_kind());
                    //扫描锁判断固件版本号和数据库中的版本号是否一致
                    scanLock();
                } else {
                    ToastUtils2.showShortResId(R.string.error_server);
                }
            }

            @Override
            public void onError(String code, String msg) {
                super.onError(code, msg);
            }
        });
    }

    /**
     * 跳转到固件升级页面
     */
    private void gotoFirmwareUpdate() {
        // Launches FirmwareOtaActivity with the server's update info and both version numbers, but
        // only when a network connection exists. Without one, only a toast is shown.
        if (NetworkUtils.isConnected()) {
            Intent intent = new Intent(this, FirmwareOtaActivity.class);
            intent.putExtra("updateFirmwareInfoResult", updateFirmwareInfo);
            intent.putExtra("Hardware_version", hardwareVersion);
            intent.putExtra("Software_version", softwareVersion);
            // The result comes back to onActivityResult, which finishes this page on RESULT_OK.
            startActivityForResult(intent,requestCode);
        } else {
            ToastUtils2.showShortResId(R.string.error_net_disable);
        }
    }

    /**
     * 固件升级
     */
    @OnClick(R.id.rl_update)
    public void startUpdateMethod() {
        // For lock type 24 on Android versions below Lollipop (API 21), the user first gets the
        // dialog from showReplaceDialog. Every other case goes straight to gotoFirmwareUpdate.
        if (lock.getLockType() == 24 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            showReplaceDialog();
        } else {
            gotoFirmwareUpdate();
        }
    }


    /**
     * 扫描门锁判断固件版本号
     */
    private void scanLock() {
        //扫描时间为10秒
        showLoading(null);
        // Scans for up to 10000 ms, matching devices by lock number through NameMatchParser. The
        // loading indicator shown above is hidden on a scan error, on the first matching device,
        // or when the scan ends, whichever comes first.
        BleManager.startScan(10000, new NameMatchParser(lock.getLockNo()), new BleScanListener() {
            @Override
            public void onScanStarted() {
                Logger.debug(tag, " onScanStartSuccess");
            }

            @Override
            public void onScanError(BleException exception) {
                hideLoading();
            }

            @Override
            public void onDeviceFound(BleDevice scanResult, cn.lorbevio.locker.ble.BleDevice bleLockDevice) {
                Logger.debug(tag, " onLeScan LockNo = " + bleLockDevice.getLockNo() + " swVersion = " + bleLockDevice.getSwVersion());
                // The scan can outlive the page, so a result that arrives while the activity is
                // finishing or destroyed is dropped before any view or field is touched.
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                hideLoading();
                // Stopping the scan here means only the first matching device is handled.
                BleManager.stopScan();
                //判断扫描到的锁的固件版本号和数据库是否一致
                if (bleLockDevice.getSwVersion() != softwareVersion) {
                    //将版本号回传到服务器更新门锁表中的版本信息
                    lock.setHwVersion(bleLockDevice.getHwVersion());
                    lock.setSwVersion(bleLockDevice.getSwVersion());
                    softwareVersion = bleLockDevice.getSwVersion();
                    mTvNowVersion.setText(String.format(getString(R.string.update_firmware_lead_now_version), ByteUtils.formatVersion(softwareVersion)));
                    // The changed version is saved to the local lock cache and then reported to
                    // the server. reportFirmwareVersion re-runs the update check, so the
                    // new-version area is recomputed against the lock's real version. Example: the
                    // server said 257 and the lock reports 258, so softwareVersion becomes 258 and
                    // a server offer of 258 is no longer shown, because 258 > 258 is false.
                    LockManager.saveLock(lock);
                    reportFirmwareVersion();
                }
            }

            @Override
            public void onDeviceConnected(BleDevice scanResult, cn.lorbevio.locker.ble.BleDevice bleLockDevice) {

            }

            @Override
            public void onDevicesScanned(List<BleDevice> scanResultList) {
                // Runs when the scan ends. It hides the loading indicator for the case where no
                // matching device was found.
                Logger.debug(tag, " onScanFinished scanResultList.size = " + scanResultList.size());
                hideLoading();
            }
        });

    }

    /**
     * 更换手机弹框
     */
    private void showReplaceDialog() {
        // This method attaches a listener only to the negative button, and that listener still
        // proceeds to gotoFirmwareUpdate.
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage(R.string.update_firmware_slow_tips);
        builder.setPositiveText("更换手机");
        builder.setNegativeText("仍要升级");
        builder.setShowDivider();
        builder.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoFirmwareUpdate();
            }
        });
        MessageDialog messageDialog = builder.build();
        messageDialog.show();
    }

    /**
     * 上传固件版本信息
     */
    private void reportFirmwareVersion() {
        // Sends the lock's software version to the server as a decimal string. On success, the
        // update check is repeated using the lock's stored hardware version. On failure, the base
        // handler runs and then the failure is logged.
        LockRequest.editLockSoftwareVersion(lock.getLockId(), String.valueOf(lock.getSwVersion()), new DefaultHttpRequest(Object.class, null) {
            // Overridden without calling super, so the base class's start handling is skipped for
            // this request.
            @Override
            public void onStart(Disposable d) {
            }

            @Override
            public void onSuccess(Object obj) {
                Logger.debug(tag, "更新服务器固件版本信息成功");
                //重新检查是否有更新并刷新页面
                checkFirmwareUpdate(lock.getLockId(), String.valueOf(lock.getHwVersion()), lock.getLockKind());
            }

            @Override
            public void onError(String code, String msg) {
                super.onError(code, msg);
                Logger.debug(tag, "更新服务器固件版本信息失败");
            }
        });
    }


    @Override
    public void initViews() {
        // The lock must be read first, because loadLockDetail uses its id immediately.
        lock = LockManager.getCurrentLock();
        loadLockDetail();
        // Lets the description scroll within its own bounds. The scroll listener set in
        // showUpdateInfo tracks its position.
        mTvDescription.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public String getTitleText() {
        return getString(R.string.f2_more_update);
    }

    @Override
    public void initParams(Bundle savedInstanceState) {
        setContentView(R.layout.activity_firmware_ota_info);
    }

    /**
     * 向服务器获取是否可以升级的方法
     *
     * @param lockId       门锁 id
     * @param version      硬件版本
     * @param lock_kind    门锁种类
     */
    public void checkFirmwareUpdate(String lockId, String version, String lock_kind) {
        // Asks the server for firmware matching the lock id, hardware version, kind and lock type
        // (the type is sent as a decimal string). An update is offered only when all three hold:
        // the result is non-null, its upgrade_way contains "5", and its software version, parsed
        // as a short, is greater than softwareVersion. Every other success, and any error, falls
        // through to showUpdateInfo(false).
        FirmwareApi.getFirmwareUpdateInfo(lockId, version, lock_kind, lock.getLockType()+"", new DefaultHttpRequest<UpdateFirmwareInfoResult>(UpdateFirmwareInfoResult.class, this) {
            @Override
            public void onSuccess(UpdateFirmwareInfoResult result) {
                // contains is a substring test, so any upgrade_way text that includes the
                // character 5 passes.
                if (result != null&&result.getUpgrade_way()!=null&&result.getUpgrade_way().contains("5")) {
                    //服务器返回的版本号
                    Short serverVersion = new Short(result.getSoftware_version());
                    //获取服务器的固件版本号和数据库的固件版本对比
                    if (serverVersion > softwareVersion) {
                        // updateFirmwareInfo is assigned only on this branch. It is also the only
                        // path that calls showUpdateInfo(true), which makes the update button
                        // visible.
                        updateFirmwareInfo = result;
                        mTvDescription.setText(updateFirmwareInfo.getDescription());
                        mTvNewVersion.setText(String.format(getString(R.string.update_firmware_lead_new_version), ByteUtils.formatVersion(serverVersion)));
                        //显示更新信息
                        showUpdateInfo(true);
                        return;
                    }
                }
                //显示更新信息
                showUpdateInfo(false);
            }

            @Override
            public void onError(String code, String msg) {
                super.onError(code, msg);
                //显示更新信息
                showUpdateInfo(false);
            }
        });

    }

    /**
     * 显示更新信息
     *
     * @param isNeedUpdate 是否有新版本
     */
    public void showUpdateInfo(boolean isNeedUpdate) {
        // True shows the update button, the description and its title. False hides all three and
        // replaces the new-version text with a hint string.
        if (isNeedUpdate) {
            mSubmitView.setVisibility(View.VISIBLE);
            mTvDescription.setVisibility(View.VISIBLE);
            mDescriptionTitleView.setVisibility(View.VISIBLE);
        } else {
            mTvNewVersion.setText(R.string.update_firmware_lead_new_hint);
            mSubmitView.setVisibility(View.GONE);
            mTvDescription.setVisibility(View.GONE);
            mDescriptionTitleView.setVisibility(View.GONE);
        }


        // The 50 ms delay lets the description be measured after its text and visibility change.
        // viewAlpha is shown when the measured height has reached the maximum height, and hidden
        // otherwise.
        mTvDescription.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mTvDescription.getMeasuredHeight() >= mTvDescription.getMaxHeight()) {
                    viewAlpha.setVisibility(View.VISIBLE);
                } else {
                    viewAlpha.setVisibility(View.GONE);
                }
            }
        }, 50);
        // canScrollVertically(1) becomes false once the description is scrolled to its bottom.
        // viewAlpha then hides, and it reappears when the text can scroll further down again.
        mTvDescription.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                //底部已经到了终点
                if (!mTvDescription.canScrollVertically(1)) {
                    viewAlpha.setVisibility(View.GONE);
                } else {
                    viewAlpha.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK returned from a launched activity closes this page as well.
        if(resultCode==RESULT_OK){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a scan that is still running when the page is destroyed, so no further results are
        // delivered for this activity.
        if (BleManager.isScanning()) {
            BleManager.stopScan();
        }
    }

}
