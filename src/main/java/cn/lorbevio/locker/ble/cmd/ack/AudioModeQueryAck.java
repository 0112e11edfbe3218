package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2019 to QUERY_VOICE_MODE: extra = the mode (u32 LE: 0 voice on, 1 off, 2 door-open
 * reminder off, 3 on) and the volume.
 */
public class AudioModeQueryAck extends BleCmdAck {

    public AudioModeQueryAck(BleCmdAck ack) {
        super(ack);
    }

    public int getAudioMode() {
        return extra != null && extra.length > 0 ? extra[0] & 0xFF : -1;
    }
}
