/*
 * Worker-side step of deleting a card: it connects to the lock, sends cachedBytes and blocks up to
 * 30000 ms for the lock's delete ack. A zero await result calls deleteDoor directly on this
 * thread. Every other outcome goes through postMessage, and the two connection failures are also
 * logged as delete-card analytics events.
 */
package cn.lorbevio.locker.first.member;

import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckDelateDoorAck;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * Sends the delete command to the lock; once the lock drops the card (0x2021, status 0) the server
 * is told (lock/fk_device_del_success.do).
 */
class DoorCardBleTask implements Runnable {
    private final DoorCardMemeberDetailsActivity activity;

    DoorCardBleTask(DoorCardMemeberDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The result is read as 0 for connected and 1 for device not found; any other value counts
        // as an initialisation failure.
        int connectResult = BleInterface.connect(activity.key.getLockerType(), activity.bleService, activity.key);
        if (connectResult == 0) {
            final SyncWaiter waiter = new SyncWaiter();
            // The waiter is reset before the send, so the ack's signal belongs to this wait.
            waiter.reset();
            BleInterface.send(activity.bleService, activity.cachedBytes, new BleCallback() {
                @Override
                public void onDataReceived(String address, byte[] data) {
                    BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                    // Only the delete-door ack ends the wait. Status 0 signals true and any other
                    // status signals false.
                    if (ack instanceof BleAckDelateDoorAck) {
                        waiter.signal(ack.getStatus() == 0);
                    }
                }
            });
            if (waiter.await(30000) == 0) {
                activity.deleteDoor();
            } else {
                // A fixed card-deletion-failed message covers any nonzero await result.
                activity.postMessage("删除门卡失败");
            }
        } else if (connectResult == 1) {
            StatisticUtil.onEvent(AnalyticsEvents.DELETE_CARD_NO_DEVICE, null);
            activity.postMessage(activity.getString(R.string.ble_error_not_found_device));
        } else {
            StatisticUtil.onEvent(AnalyticsEvents.DELETE_CARD_INIT_FAILED, null);
            activity.postMessage(activity.getString(R.string.ble_error_init_failed));
        }
    }
}
