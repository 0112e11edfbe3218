/*
 * Re-types a base ack under its own class without reading any payload.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

public class BleDoorOkBcak extends BleCmdAck {

	public BleDoorOkBcak(BleCmdAck ack) {
		super(ack);
	}

}
