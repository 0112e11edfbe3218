/*
 * Asks the server for the newest firmware of one lock and posts the four values the caller passes;
 * the result type is UpdateFirmwareInfoResult.
 */
package cn.lorbevio.locker.net.api;

import cn.lorbevio.locker.bean.result.UpdateFirmwareInfoResult;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;

/**
 * The newest firmware published for a lock's type and hardware version.
 */
public class FirmwareApi {

    public static void getFirmwareUpdateInfo(String lockId, String hardwareVersion, String lockKind, String type,
                                             DefaultHttpRequest<UpdateFirmwareInfoResult> request) {
        // This path has no .do suffix, unlike the profile calls.
        request.addParam("lock_id", lockId)
                .addParam("hardware_version", hardwareVersion)
                .addParam("lock_kind", lockKind)
                .addParam("type", type)
                .post("system/app/lock_latest_version");
    }
}
