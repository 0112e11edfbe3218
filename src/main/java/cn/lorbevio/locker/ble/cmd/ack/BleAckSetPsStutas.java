/*
 * Reads the 0x2012 password-setting reply and keeps the first four payload bytes as a
 * little-endian status, returned by getStep_status. A shorter payload leaves the status 0.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * 设置开门密码的应答，检查应答状态（0x2012）
 *
 */
public class BleAckSetPsStutas extends BleCmdAck
{
	private int ble_status;

	public BleAckSetPsStutas(BleCmdAck ack)
	{
		super(ack);
		byte[] extra = ack.getExtra();
		if (ack.getCmdType() == 0x2012 && extra != null)
		{
			int b = 0;
			int now_time= 0;
			int c = 0;

			if (extra.length >= 4)
			{
				ble_status = 0;
				// Example: bytes {0x02,0x00,0x00,0x00} give a status of 2.
				for (int i = 0; i < 4; i++)
				{
					ble_status += (extra[i] & 0xffL) << (b * 8);
					b++;
				}
			}
			if (extra.length >= 8)
			{
				for (int j = 4 ; j < 8; j++)
				{
					now_time +=  (extra[j] & 0xffL) << (b * 8);
					c++;
				}
			}

		}

	}
	public long getStep_status()
	{
		return this.ble_status;
	}

}
