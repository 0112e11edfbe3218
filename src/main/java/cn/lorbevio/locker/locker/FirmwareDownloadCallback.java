/*
 * Handles the end of a firmware download. It hashes the file at the activity's firmwarePath and
 * compares the lowercase hex MD5 with the expected value, ignoring case. A match posts
 * showUpgradeConfirm with zero delay. A mismatch, a hashing error or a download failure logs the
 * error, shows a message and resets the upgrade state.
 */
package cn.lorbevio.locker.locker;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.utils.ErrorLog;

/**
 * The downloaded firmware is used only when its MD5 equals the one the server gave.
 */
class FirmwareDownloadCallback extends ResponseCallback {
    private final UpgradeFirmwareActivity activity;
    private final String md5;

    FirmwareDownloadCallback(UpgradeFirmwareActivity activity, String md5) {
        this.activity = activity;
        this.md5 = md5;
    }

    @Override
    public void onSuccess(String path) {
        // The path argument is not used; the file that gets hashed is the one named by
        // activity.firmwarePath.
        String fileMd5 = md5Of(new File(activity.firmwarePath));
        if (fileMd5 != null && fileMd5.equalsIgnoreCase(md5)) {
            activity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.showUpgradeConfirm();
                }
            }, 0);
        } else {
            ErrorLog.log("门锁-固件下载失败：" + activity.firmwareName);
            activity.showMessageDelayed(activity.getString(R.string.download_firmware_failed_md5_error));
            activity.resetUpgradeState();
        }
    }

    @Override
    public void onFailure(String msg) {
        ErrorLog.log("门锁-固件下载失败：" + msg);
        activity.showMessageDelayed(activity.getString(R.string.download_firmware_failed));
        activity.resetUpgradeState();
    }

    private static String md5Of(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int read;
                // Stops when read returns -1 at end of file.
                while ((read = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte is masked to 0..255 and written as two lowercase hex digits, so the
                // result has 32 characters; for example, byte -1 becomes "ff".
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
