/*
 * BLE listener for the lock's reply after a card result is sent, acting only on BleSetAddDoorAck
 * replies. It signals the shared waiter with whether the status was 0. It then posts a step that
 * dismisses the progress dialog and finishes the screen, and that step runs whatever the status.
 */
package cn.lorbevio.locker.first.member;

import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetAddDoorAck;
import cn.lorbevio.locker.inputs.SyncWaiter;

/**
 * The lock took the card result (0x2016): the screen closes and the member list reloads.
 */
class OpCardResultListener extends BleCallback {
    private final AddDoorCardMemeberActivity activity;
    /**
     * Shared with the code that sent the command and waits on it for this signal.
     */
    private final SyncWaiter waiter;

    OpCardResultListener(AddDoorCardMemeberActivity activity, SyncWaiter waiter) {
        this.activity = activity;
        this.waiter = waiter;
    }

    @Override
    public void onDataReceived(String address, byte[] data) {
        BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
        if (ack instanceof BleSetAddDoorAck) {
            waiter.signal(ack.getStatus() == 0);
            activity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.dismissProgressDialog();
                    activity.finish();
                }
            }, 0);
        }
    }
}
