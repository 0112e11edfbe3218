/*
 * Types the add-door-entry reply by copying the base ack; nothing is parsed.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * 增加开门的应答
 *
 */
public class BleSetAddDoorAck extends BleCmdAck {

	public BleSetAddDoorAck(BleCmdAck ack) {
		super(ack);
	}


}
