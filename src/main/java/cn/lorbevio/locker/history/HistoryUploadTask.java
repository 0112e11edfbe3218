/*
 * Runnable wrapper that calls the history upload with the given key and BLE service, so the upload
 * can run on another thread.
 */
package cn.lorbevio.locker.history;

import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;

/**
 * Uploads the stored records off the main thread.
 */
class HistoryUploadTask implements Runnable {

    private final Key key;
    private final BleService bleService;

    HistoryUploadTask(Key key, BleService bleService) {
        this.key = key;
        this.bleService = bleService;
    }

    @Override
    public void run() {
        UnlockHistory.uploadUnlockHistory(key, bleService);
    }
}
