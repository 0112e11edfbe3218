/*
 * Checks, after a firmware send, that the lock now reports the target version. It scans for the
 * lock and waits on the activity's SyncWaiter. A mismatch logs the failure, shows a failure
 * message and resets the upgrade state. A match reports the version to the server and shows
 * success.
 */
package cn.lorbevio.locker.locker;

import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.utils.ErrorLog;

/**
 * Reads the lock's firmware version again; the new version is reported to the server
 * (lock/edit.do op_type 2).
 */
class CheckUpgradeResultRunnable implements Runnable {
    private final UpgradeFirmwareActivity activity;

    CheckUpgradeResultRunnable(UpgradeFirmwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Setting -1 clears any earlier reading, so a value left over from before cannot pass the
        // check below.
        activity.currentVersion = -1;
        // The waiter is reset before scanning, so a signal left from an earlier wait cannot end
        // this one.
        activity.syncWaiter.reset();
        activity.bleService.startScan(new LockerScanCallback(activity));
        // Waits up to 30 × 1000 = 30 000 ms. If nothing sets currentVersion in that time, it stays
        // -1 and the check fails.
        activity.syncWaiter.waitResult(30 * 1000);
        activity.bleService.stopScan();
        if (activity.currentVersion != activity.targetVersion) {
            ErrorLog.log("门锁系统软件更新失败-版本不匹配");
            activity.showMessageDelayed(activity.getString(R.string.send_bin_failed));
            activity.resetUpgradeState();
            return;
        }
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", activity.key.getLockerId());
        params.addBodyParameter("op_type", "2");
        params.addBodyParameter("software_version", "" + activity.targetVersion);
        // The report's reply does not decide whether the success dialog below is shown; a
        // successful reply is only logged.
        ApiClient.request(ApiUrls.REPORT_UPDATE, params, new ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                ErrorLog.log("门锁系统软件更新成功");
            }
        });
        // The widget changes are posted rather than made from this runnable's own thread.
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.progressBar.setProgress(360);
                activity.progressHintView.setText("");
                activity.showDialog(activity.getString(R.string.firmware_upgrade_succ));
                activity.startUpgradeButton.setEnabled(true);
            }
        }, 0);
    }
}
