/*
 * Reads a 5-byte 0x2007 reply. Byte 0 is the signed power value returned by getPower; bytes 1 to 4
 * are a little-endian seconds count, stored in time as milliseconds.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

public class BleGetLockPowerAck extends BleCmdAck
{
	private int power;
	private long time;

	public BleGetLockPowerAck(BleCmdAck ack)
	{
		super(ack);
		byte[] extra = ack.getExtra();
		
		if (ack.getCmdType() == 0x2007 && extra != null && extra.length == 5)
		{
			power = extra[0];
			time = ((extra[1] & 0xFFL) | (extra[2] & 0xFFL) << 8 | (extra[3] & 0xFFL) << 16 | (extra[4] & 0xFFL) << 24) * 1000L;
			
		} 	
	}
	
	public int getPower()
	{
		return power;
	}
	
}
