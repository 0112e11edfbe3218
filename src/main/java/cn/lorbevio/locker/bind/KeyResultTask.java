package cn.lorbevio.locker.bind;

import android.os.Bundle;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.ble.cmd.ack.FetchKeyAck;

/**
 * The lock gave its key: naming the lock comes next, with the key and the lock.
 */
class KeyResultTask implements Runnable {

    private final AddLockerProgressActivity activity;
    private final FetchKeyAck response;

    KeyResultTask(AddLockerProgressActivity activity, FetchKeyAck response) {
        this.activity = activity;
        this.response = response;
    }

    @Override
    public void run() {
        Bundle bundle = new Bundle();
        bundle.putByteArray("AddLockerSetNameActivity.KEY_PASSWD", response.getKey());
        bundle.putParcelable("AddLockerSetNameActivity.PARAM_DEVICE", activity.locker);
        ActivityUtils.launch(activity, AddLockerSetNameActivity.class, bundle);
        activity.finish();
    }
}
