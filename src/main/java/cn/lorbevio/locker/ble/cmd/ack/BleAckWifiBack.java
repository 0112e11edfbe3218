/*
 * Types the WiFi-init reply by copying the base ack; nothing is parsed.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * WiFi连接初始化的应答
 */
public class BleAckWifiBack extends BleCmdAck
{
	public BleAckWifiBack(BleCmdAck ack)
	{
		super(ack);
	}

}
