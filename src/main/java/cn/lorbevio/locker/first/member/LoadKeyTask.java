/*
 * Polls the lock over BLE for the card just swiped, blocking its thread while it waits and sleeps.
 * Each of up to ten rounds sends the card query, waits up to 3 s for an AuthKeyAck, then sleeps 3
 * s unless result 0 or 2 ended the task. Result 0 passes the card's validity times, slot and key
 * to the activity's server request. Result 2, or running out of rounds after about 60 s (10 × (3 s
 * + 3 s)), posts a message to the screen instead.
 */
package cn.lorbevio.locker.first.member;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.AuthKeyAck;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * Asks the lock for the swiped card every three seconds, at most ten times. Result 0 registers the
 * card on the server, 2 means the card is known already.
 */
class LoadKeyTask implements Runnable {
    private final AddDoorCardMemeberActivity activity;

    LoadKeyTask(AddDoorCardMemeberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        for (int i = 0; i < 10; i++) {
            // A one-element array lets the anonymous callback hand the ack back to this loop.
            final AuthKeyAck[] answer = new AuthKeyAck[1];
            final SyncWaiter waiter = new SyncWaiter();
            waiter.reset();
            BleInterface.send(activity.bleService, BleCmd.queryOpLockCard(), new BleCallback() {
                @Override
                public void onDataReceived(String address, byte[] data) {
                    BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                    if (ack instanceof AuthKeyAck) {
                        answer[0] = (AuthKeyAck) ack;
                        waiter.signal(true);
                    }
                }
            });
            // Only a return of 0 is taken as the ack having arrived. A timeout, or a result other
            // than 0 or 2, falls through to the sleep and the next round.
            if (waiter.await(3000) == 0) {
                AuthKeyAck ack = answer[0];
                if (ack.getResult() == 0L) {
                    activity.requestAddDoorCard(ack.getValidTimeStart(), ack.getValidTimeEnd(), ack.getPwdNo(), ack.getKey());
                    return;
                } else if (ack.getResult() == 2L) {
                    activity.postDelayed(new AddDoorCardMessageTask(activity, "门卡已被添加过"), 0L);
                    return;
                }
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // An interrupt ends the task at once, with no message shown.
                return;
            }
        }
        activity.postDelayed(new AddDoorCardMessageTask(activity,
                activity.getString(R.string.f1_add_door_card_error_dialog)), 0L);
    }
}
