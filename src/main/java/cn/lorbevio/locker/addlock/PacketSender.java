/*
 * Sends one prebuilt firmware packet over BLE as a retryable task, with a fresh acknowledgement
 * callback bound to this sender so the reply can be matched to its sequence. When retries run out
 * it shows a message and fails the whole upgrade through the operator.
 */
package cn.lorbevio.locker.addlock;

import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.net.api.RetryTask;
import cn.lorbevio.locker.utils.log.Logger;

class PacketSender extends RetryTask {

    private static final String TAG = "OtaOperator";

    final OtaOperator outer;
    final int packSeq;

    PacketSender(OtaOperator outer, int totalTimes, int packSeq) {
        super(totalTimes);
        this.outer = outer;
        this.packSeq = packSeq;
    }


    @Override
    public void execute() {
        // Reads the packet that loadPackages built for this sequence, so packages must already be
        // filled.
        byte[] data = outer.packages.get(packSeq);
        Logger.debug(TAG, "发送数据包：packSeq = " + packSeq);
        BleManager.sendData(outer.lock, data, new PacketAckCallback(this));
    }

    @Override
    public void onRetryOver() {
        Logger.debug(TAG, "failRetryOver 重试三次失败！");
        outer.showMessage("升级包发送失败");
        outer.notifyError();
    }
}
