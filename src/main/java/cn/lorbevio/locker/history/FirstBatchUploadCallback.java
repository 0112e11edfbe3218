package cn.lorbevio.locker.history;

import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;

/**
 * The first 51 records were uploaded (the rest go in a call of their own): as for a whole upload,
 * the lock and the store drop what they hold.
 */
class FirstBatchUploadCallback extends HistoryUploadCallback {

    FirstBatchUploadCallback(Key key, BleService bleService) {
        super(key, bleService);
    }
}
