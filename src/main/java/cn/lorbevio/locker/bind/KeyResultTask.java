/*
 * Runnable that runs once the lock has sent its key during the progress step. It opens the naming
 * screen with the key bytes and the found lock in a bundle, then closes the progress screen.
 */
package cn.lorbevio.locker.bind;

import android.os.Bundle;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;

/**
 * The lock gave its key: naming the lock comes next, with the key and the lock.
 */
class KeyResultTask implements Runnable {

    private final AddLockerProgressActivity activity;
    private final BleFetchKeyAck response;

    KeyResultTask(AddLockerProgressActivity activity, BleFetchKeyAck response) {
        this.activity = activity;
        this.response = response;
    }

    @Override
    public void run() {
        Bundle bundle = new Bundle();
        // These bundle keys must match the ones the naming screen reads, or that screen gets null.
        bundle.putByteArray("AddLockerSetNameActivity.KEY_PASSWD", response.getPassword());
        bundle.putParcelable("AddLockerSetNameActivity.PARAM_DEVICE", activity.locker);
        ActivityUtils.launch(activity, AddLockerSetNameActivity.class, bundle);
        // Finished after the launch, so Back does not return to the progress screen.
        activity.finish();
    }
}
