/*
 * Gives the delete-door-entry reply its own type by copying the base ack, without parsing any
 * payload.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * 删除开门得应答
 */
public class BleAckDelateDoorAck extends BleCmdAck
{

	public BleAckDelateDoorAck(BleCmdAck ack)
	{
		super(ack);
	}


}
