/*
 * Wraps a 0x200D upgrade reply and reads its first two payload bytes as the little-endian package
 * sequence. A payload shorter than two bytes throws BleAckException.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * 升级回应包
 */
public class BleUpdateAck extends BleCmdAck
{
	public static final int PACKAGE_SEQ_ERROR = 0x5A;
	public static final int UPDATE_FLASH_ERROR = 0xA0;
	
	private short seq = -1;

	public BleUpdateAck(BleCmdAck ack) throws BleAckException
	{
		super(ack);
		byte[] extra = ack.getExtra();
		if (ack.getCmdType() == 0x200D && extra != null && extra.length >= 2)
		{
			// Example: bytes {0x34,0x12} give a seq of 0x1234, which is 4660.
			seq = (short) (((extra[1] << 8) & 0xff00) + (extra[0] & 0xff));
		}else
		{
			throw new BleAckException();
		}
	}
	
	@Override
	public int getStatus()
	{
		// A PACKAGE_SEQ_ERROR status is reported as 0; every other status passes through
		// unchanged.
		return status == PACKAGE_SEQ_ERROR ? 0 : status;
	}
	
	public short getSeq()
	{
		return seq;
	}
	
	@Override
	public String toString()
	{
		return " status: 0x" + Integer.toHexString(status) + ", seq=" + getSeq();
	}
}
