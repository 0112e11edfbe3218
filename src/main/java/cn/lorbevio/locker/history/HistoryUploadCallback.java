/*
 * Server callback for the history upload. On a success code it starts deleting the records from
 * the lock through UnlockHistory, using the same key and service. On any other code, or on a
 * network failure, it only logs and deletes nothing.
 */
package cn.lorbevio.locker.history;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;

/**
 * The server has the records: the lock is told to drop them, then the local copies go.
 */
class HistoryUploadCallback extends ResponseCallback {

    private final Key key;
    private final BleService bleService;

    HistoryUploadCallback(Key key, BleService bleService) {
        this.key = key;
        this.bleService = bleService;
    }

    @Override
    public void onSucc(String result) {
        if ("HH0000".equalsIgnoreCase(new ApiResponse(result).getCode())) {
            UnlockHistory.deleteUnlockHistory(key, bleService);
        } else {
            LogUtils.log("开门记录上传失败：" + result);
        }
    }

    @Override
    public void onfailed(String msg) {
        LogUtils.log("开门记录上传失败：" + msg);
    }
}
