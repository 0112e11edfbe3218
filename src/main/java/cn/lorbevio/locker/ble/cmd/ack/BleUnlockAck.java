/*
 * Treats an unlock reply with status 0x8006 as success: getStatus returns 0 for it and the base
 * status otherwise.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

public class BleUnlockAck extends BleCmdAck
{
	private static final int SUCC_IN_LOW_POWER = 0x8006;


	public BleUnlockAck(BleCmdAck ack)
	{
		super(ack);
	}
	
	@Override
	public int getStatus()
	{
		return status == SUCC_IN_LOW_POWER ? 0 : super.getStatus();
	}
}
