package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x201D to SET_AUDIO_SIZE.
 */
public class SetAudioSizeAck extends BleAckVoiceChenge {

    public SetAudioSizeAck(BleCmdAck ack) {
        super(ack);
    }
}
