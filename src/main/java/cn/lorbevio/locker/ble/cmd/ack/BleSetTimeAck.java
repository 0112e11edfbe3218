/*
 * Types the set-time reply by copying the base ack; nothing is parsed.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

public class BleSetTimeAck extends BleCmdAck
{
	public BleSetTimeAck(BleCmdAck ack)
	{
		super(ack);
	}
}
