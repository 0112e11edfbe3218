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
			time = (extra[1] + extra[2] << extra[3] + 8 << extra[4] + 16 << 24)* 1000;
			
		} 	
	}
	
	public int getPower()
	{
		return power;
	}
	
}
