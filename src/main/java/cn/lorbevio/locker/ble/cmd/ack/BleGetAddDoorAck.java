/*
 * Decodes a 0x2015 door-list entry of at least 14 bytes into status, index, card number, start
 * time and end time. A shorter payload or another command type leaves every field 0.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * 查询开门列表的应答（0x2015）
 */
public class BleGetAddDoorAck extends BleCmdAck
{
	private long step_status;
	private long pwd_no;
	private long card_num;
	private long start_time;
	private long end_time;

	public BleGetAddDoorAck(BleCmdAck ack)
	{
		super(ack);
		byte[] extra = ack.getExtra();
		if (ack.getCmdType() == 0x2015 && extra != null && extra.length >= 14)
		{
			if (extra.length >= 1)
			{
				// Status and index are taken as signed bytes, so values from 0x80 to 0xFF read
				// back negative.
				step_status = extra[0];
			}
			if (extra.length >= 2)
			{
				pwd_no = extra[1];
			}
			if (extra.length >= 6)
			{
				int b = 0;
				for (int i = 2; i < 6; i++)
				{
					card_num += (extra[i] & 0xffL) << (b * 8);
					b++;
				}
			}
			if (extra.length >= 10)
			{
				int a = 0;
				// Multi-byte fields are little-endian and unsigned. Bytes {0x10,0x00,0x00,0x00} at
				// offsets 6 to 9 give a start_time of 16, which start_time() returns as 16000
				// milliseconds.
				for (int i = 6; i < 10; i++)
				{
					start_time += (extra[i] & 0xffL) << (a * 8);
					a++;
				}
			}
			if (extra.length >= 14)
			{
				int c = 0;
				for (int i = 10; i < 14; i++)
				{
					end_time += (extra[i] & 0xffL) << (c * 8);
					c++;
				}
			}
			LogUtils.d("BleGetAddDoorAck:" + step_status + ", " + pwd_no + card_num + start_time + end_time);
		}

	}

	public long getStep_status()
	{
		return this.step_status;
	}

	/**
	 * 设置的索引号
	 */
	public long pwd_no()
	{
		return this.pwd_no;
	}

	/**
	 * 查看当前索引的卡号
	 */
	public long card_num()
	{
		return this.card_num;
	}

	/**
	 * 返回的时间以秒为单位，乘以1000转换成毫秒
	 */
	public long start_time()
	{
		return this.start_time*1000L;

	}
	/**
	 * 返回的时间以秒为单位，乘以1000转换成毫秒
	 */
	public long end_time()
	{
		return this.end_time*1000L;
	}
}
