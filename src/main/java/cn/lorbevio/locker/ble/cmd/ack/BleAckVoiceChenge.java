/*
 * Types the volume-change reply by copying the base ack; nothing is parsed.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * 音量调整的应答
 *
 */
public class BleAckVoiceChenge extends BleCmdAck {

	public BleAckVoiceChenge(BleCmdAck ack) {
		super(ack);
	}
}
