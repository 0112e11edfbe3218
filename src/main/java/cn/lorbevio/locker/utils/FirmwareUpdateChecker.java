package cn.lorbevio.locker.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.UpdateFirmwareInfoResult;
import cn.lorbevio.locker.config.LockAuthType;
import cn.lorbevio.locker.event.TokenEvent;
import cn.lorbevio.locker.mvp.ui.activity.FirmwareOtaActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.mvp.widget.ScrollableMessageDialog;
import cn.lorbevio.locker.net.api.FirmwareApi;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import cn.lorbevio.locker.R;

/**
 * @Description :固件是否有升级检查
 */

public class FirmwareUpdateChecker {
    /**
     * Checks one lock for newer firmware. The owner is prompted at most once per instance, and the
     * result is posted as a TokenEvent.
     */
    private Activity activity;
    private Lock lock;
    private boolean allowDialog;
    private boolean dialogShown = false;
    private UpdateFirmwareInfoResult firmwareInfo;
    private short hardwareVersion;
    private short softwareVersion;

    public FirmwareUpdateChecker(Activity activity, Lock lock, boolean allowDialog) {
        this.activity = activity;
        this.lock = lock;
        this.allowDialog = allowDialog;
    }

    private void showUpgradeDialog(String description, String version) {
        // Set before the activity check, so a prompt dropped for a finishing activity is not
        // offered again by this instance.
        dialogShown = true;
        if(!activity.isDestroyed() && !activity.isFinishing()){
            ScrollableMessageDialog.ScrollableDialogBuilder scrollableDialogBuilder = new ScrollableMessageDialog.ScrollableDialogBuilder(activity);
            scrollableDialogBuilder.setTitle(activity.getString(R.string.checked_new_ota_version) + version);
            scrollableDialogBuilder.setMessage(description);
            scrollableDialogBuilder.setShowDivider();
            scrollableDialogBuilder.setNegativeText(activity.getString(R.string.temporarily_not_to_upgrade));
            scrollableDialogBuilder.setPositiveText(activity.getString(R.string.update_firmware_lead_submit_bt));
            scrollableDialogBuilder.setPositiveListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Lock type 24 on API level below 21 gets a warning dialog first. Its
                            // left button still opens the OTA screen.
                            if(lock.getLockType() == 24 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                                showPhoneChangeDialog();
                            }else{
                                openFirmwareOta();
                            }

                        }
                    });
            Dialog dialog = scrollableDialogBuilder.build();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    private void showPhoneChangeDialog() {
        if(!activity.isDestroyed() && !activity.isFinishing()){
            MessageDialog.MessageDialogBuilder messageDialogBuilder = new MessageDialog.MessageDialogBuilder(activity);
            messageDialogBuilder.setMessage(R.string.update_firmware_slow_tips);
            messageDialogBuilder.setPositiveText("更换手机");
            messageDialogBuilder.setNegativeText("仍要升级");
            messageDialogBuilder.setShowDivider();
            messageDialogBuilder.setNegativeListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFirmwareOta();
                        }
                    });
            messageDialogBuilder.build().show();
        }
    }

    public void checkFirmwareUpdate(short hardwareVersion, short softwareVersion) {
        this.hardwareVersion = hardwareVersion;
        this.softwareVersion = softwareVersion;

        // The hardware version goes out as a decimal string, e.g. 3 becomes "3".
        FirmwareApi.getFirmwareUpdateInfo(lock.getLockId(), String.valueOf(this.hardwareVersion), lock.getLockKind(), String.valueOf(lock.getLockType()), new DefaultHttpRequest<UpdateFirmwareInfoResult>(UpdateFirmwareInfoResult.class, null) {

            @Override
            public void onSuccess(UpdateFirmwareInfoResult updateFirmwareInfoResult) {
                if (updateFirmwareInfoResult != null) {
                    firmwareInfo = updateFirmwareInfoResult;
                    List<String> updateWays = updateFirmwareInfoResult.getUpgrade_way();

                    // new Short(String) throws NumberFormatException on a non-numeric value or
                    // anything outside -32768..32767.
                    short fetchedSoftwareVersion = new Short(updateFirmwareInfoResult.getSoftware_version()).shortValue();
                    // Only owners with a non-null way list can be prompted or get a true
                    // TokenEvent. Everyone else gets false, and a null result posts nothing.
                    if (lock.getUserAuthType() == LockAuthType.OWENR && updateWays != null) {
                        //ota更新弹框
                        if(updateWays.contains("4") && allowDialog && !dialogShown && fetchedSoftwareVersion > softwareVersion){
                            //上次没显示提示过
                            showUpgradeDialog(updateFirmwareInfoResult.getDescription(), ByteUtils.formatVersion(new Short(updateFirmwareInfoResult.getSoftware_version()).shortValue()));
                        }
                        // Way "5" with a newer version posts true and returns, so false is not
                        // posted as well. Way "4" alone falls through to false.
                        if (updateWays.contains("5") && fetchedSoftwareVersion > softwareVersion) {
                            EventBus.getDefault().post(new TokenEvent(lock.getLockNo(), true));
                            return;
                        }
                    }

                    EventBus.getDefault().post(new TokenEvent(lock.getLockNo(), false));
                }
            }

        });
    }

    /**
     * firmwareInfo is still null if this runs before a successful check.
     */
    public void openFirmwareOta() {
        Intent intent = new Intent(activity, FirmwareOtaActivity.class);
        intent.putExtra("updateFirmwareInfoResult", firmwareInfo);
        intent.putExtra("Hardware_version", hardwareVersion);
        intent.putExtra("Software_version", softwareVersion);
        activity.startActivity(intent);
    }
}
