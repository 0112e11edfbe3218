package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x201A to SET_VOICE_MODE.
 */
public class AudioModeSetAck extends BleAckVoiceStutas {

    public AudioModeSetAck(BleCmdAck ack) {
        super(ack);
    }
}
