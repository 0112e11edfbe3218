/*
 * Holds the 16-byte key from a 0x2001 reply; any other type or payload length throws
 * BleAckException. getPassword yields the key only when the inherited status is 0.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * 获取key回应包
 */
public class BleFetchKeyAck extends BleCmdAck
{
	public static final int ERROR_LOCKER_KEY_ALREADY_FETCHED = 0x8002;
	private byte[] password;

	public BleFetchKeyAck(BleCmdAck ack) throws BleAckException
	{
		super(ack);
		byte[] extra = ack.getExtra();
		if (ack.getCmdType() == 0x2001 && extra != null && extra.length == 16)
		{
			password = extra;
		}else
		{
			throw new BleAckException();
		}
	}
	
	public byte[] getPassword()
	{
		return status == 0 ? password : null;
	}
}
