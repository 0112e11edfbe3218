/*
 * Worker-side step of adding a card: it connects to the lock, sends cachedBytes and blocks for the
 * lock's card-swipe ack. A zero await result schedules loadKey. Each failure posts an
 * AddDoorCardMessageTask, and the two connection failures are also logged as analytics events.
 */
package cn.lorbevio.locker.first.member;

import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.CardSwipeAck;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * Sends the add-card command; once the lock waits for a card (0x2005, status 0) it is asked for
 * the swiped card three seconds later.
 */
class AddDoorCardBleTask implements Runnable {
    private final AddDoorCardMemeberActivity activity;

    AddDoorCardBleTask(AddDoorCardMemeberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The result is read as 0 for connected and 1 for device not found; any other value is
        // treated as an initialisation failure.
        int result = BleInterface.connect(activity.key.getLockerType(), activity.bleService, activity.key);
        if (result == 0) {
            final SyncWaiter waiter = new SyncWaiter();
            // The waiter is reset before the send, so the ack's signal counts for this wait.
            waiter.reset();
            BleInterface.send(activity.bleService, activity.cachedBytes, new BleCallback() {
                @Override
                public void onDataReceived(String address, byte[] data) {
                    BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                    // Other ack types are ignored. A status of 0 signals true and any other status
                    // signals false.
                    if (ack instanceof CardSwipeAck) {
                        waiter.signal(ack.getStatus() == 0);
                    }
                }
            });
            // The wait blocks the calling thread for up to 30000 ms. Any nonzero result, including
            // a swipe ack with a nonzero status, shows f1_add_door_card_error_dialog.
            if (waiter.await(30000) == 0) {
                activity.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadKey(activity.key);
                    }
                }, 3000);
            } else {
                activity.postDelayed(new AddDoorCardMessageTask(activity,
                        activity.getString(R.string.f1_add_door_card_error_dialog)), 0L);
            }
        } else if (result == 1) {
            // The device-not-found case is logged before the message is posted; the else branch
            // below does the same with its own event and string.
            StatisticUtil.onEvent(AnalyticsEvents.BLE_NOT_FOUND, null);
            activity.postDelayed(new AddDoorCardMessageTask(activity,
                    activity.getString(R.string.ble_error_not_found_device)), 0L);
        } else {
            StatisticUtil.onEvent(AnalyticsEvents.BLE_INIT_FAILED, null);
            activity.postDelayed(new AddDoorCardMessageTask(activity,
                    activity.getString(R.string.ble_error_init_failed)), 0L);
        }
    }
}
