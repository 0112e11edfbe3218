/*
 * Reads the server's firmware record. On a non-HH0000 code or missing data, it shows the server
 * message and resets. Otherwise it stores the target version and MD5 on the activity, and starts
 * the download only when the target is newer than the lock's current version.
 */
package cn.lorbevio.locker.locker;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The server's latest firmware for this lock (software_version, donwload_url, vlidate_code = MD5);
 * a newer one is downloaded, otherwise the lock is up to date.
 */
class FirmwareInfoCallback extends ResponseCallback {
    private final UpgradeFirmwareActivity activity;

    FirmwareInfoCallback(UpgradeFirmwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        JSONObject data = response.getJson().getJSONObject("data");
        if (!"HH0000".equals(response.getCode()) || data == null) {
            activity.showMessageDelayed(response.getMessage());
            activity.resetUpgradeState();
            return;
        }
        // The version is narrowed to a short so it matches currentVersion; a value above 32767
        // would wrap to a negative number and compare as older.
        activity.targetVersion = (short) data.getIntValue("software_version");
        activity.firmwareHash = data.getString("vlidate_code");
        if (activity.targetVersion <= activity.currentVersion) {
            activity.showMessageDelayed(activity.getString(R.string.hint_already_latest_version));
            activity.resetUpgradeState();
            return;
        }
        // The same hash string becomes firmwareName, which the download callback prints in its
        // error log.
        activity.firmwareName = activity.firmwareHash;
        activity.downloadFirmware(data.getString("donwload_url"), activity.firmwareHash);
    }

    @Override
    public void onFailure(String msg) {
        activity.showMessageDelayed(activity.getString(R.string.download_firmware_failed));
        activity.resetUpgradeState();
    }
}
