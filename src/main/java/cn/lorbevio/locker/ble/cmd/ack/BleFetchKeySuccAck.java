/*
 * Types the key-fetch start reply by copying the base ack; nothing is parsed.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * 开启获取key 的成功应答
 */
public class BleFetchKeySuccAck extends BleCmdAck
{

	public BleFetchKeySuccAck(BleCmdAck ack)
	{
		super(ack);
	}

}
