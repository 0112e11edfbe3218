/*
 * Handles the lock's reply to one firmware packet sent by a PacketSender. A successful reply
 * either ends sending and triggers the check code or reports progress and sends the next sequence;
 * a flash write error aborts the upgrade; any other status, an unparsed reply or a BLE failure
 * asks the sender to retry.
 */
package cn.lorbevio.locker.addlock;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleUpdateAck;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.utils.log.Logger;

import com.clj.fastble.exception.BleException;

class PacketAckCallback extends BleCommandCallback {

    private static final String TAG = "OtaOperator";

    final PacketSender packetSender;

    PacketAckCallback(PacketSender packetSender) {
        this.packetSender = packetSender;
    }

    @Override
    public void onDataReceived(String mac, byte[] data, BleCmdAck ack) {
        if (ack instanceof BleUpdateAck) {
            int state = ack.getStatus();
            if (state == 0) {
                short seq = ((BleUpdateAck) ack).getSeq();
                Logger.debug(TAG, "发送第" + packetSender.packSeq + "个数据包成功，固件响应收到 seq = " + seq);
                // The next sequence comes from the sequence the lock acknowledged, not from the
                // one this sender sent.
                int nextSeq = seq + 1;

                // The last packet goes on to sendCheckCode without a progress call, so onProgress
                // never reaches 100 on this path.
                if (packetSender.packSeq == packetSender.outer.packageCount) {
                    Logger.debug(TAG, "数据发送完毕,开始校验MD5");
                    packetSender.outer.sendCheckCode();
                    return;
                } else {
                    // For example, an acknowledged sequence 2 of 5 reports 40 percent and requests
                    // packet 3.
                    packetSender.outer.reportProgress(seq);
                    packetSender.outer.sendPackage(nextSeq);
                    return;
                }
            } else if (state == 0xA0) {
                Logger.error(TAG, "发送第" + packetSender.packSeq + "个数据包失败，固件写入flash异常！");
                packetSender.outer.showMessage("写入Flash出错");
                packetSender.outer.notifyError();
                return;
            }
            Logger.info(TAG, "其他错误，进行重试");
        } else {
            Logger.error(TAG, "数据解析异常，进行重试");
        }
        packetSender.retry();
    }

    @Override
    public void onFailure(ErrorType errorType, BleException exception, String command) {
        Logger.error(TAG, "onFailure errorType = " + errorType + " exception = " + exception);
        int currentTimes = packetSender.getRetryTimes();
        // The base failure handling runs only once 3 or more attempts have been made; a retry is
        // requested in every case.
        if (currentTimes >= 3) {
            super.onFailure(errorType, exception, command);
        }
        packetSender.retry();
    }

}
