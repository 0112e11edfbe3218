/*
 * Checks a 0x2006 history reply when constructed and decodes its 7-byte records lazily on the
 * first getHistoryItems call, then caches the list.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

import java.util.ArrayList;

/**
 * 查询历史记录的应答
 */
public class BleHistoryAck extends BleCmdAck
{
	private int mNum = 0;
	private ArrayList<HistoryItem> mHistoryItems = null;

	/**
	 * An empty history: no records.
	 */
	protected BleHistoryAck()
	{
		// Builds an ack with a one-byte zero payload; mNum stays 0, so getHistoryItems returns
		// null.
		super((short) 0x2006, 0, new byte[]{0}, 0);
	}

	public BleHistoryAck(BleCmdAck ack) throws BleAckException
	{
		super(ack);
		byte[] extra = ack.getExtra();
		if (ack.getCmdType() == 0x2006 && extra != null && extra.length >= 1)
		{
			mNum = extra[0];
			
			// Byte 0 is the record count, so two records need a payload of at least 15 bytes.
			if (extra.length < 1 + mNum * 7)
			{
				throw new BleAckException("获取开门历史错误");
			}
		} else
		{
			throw new BleAckException();
		}

	}

	public int getHistoryCount()
	{
		return mNum;
	}

	public ArrayList<HistoryItem> getHistoryItems()
	{
		if (mNum > 0 && mHistoryItems == null)
		{
			byte[] extra = this.getExtra();
			mHistoryItems = new ArrayList<HistoryItem>();

			// 每条记录7字节：类型1字节、位置2字节、时间4字节
			for (int i = 0; i < mNum; i++)
			{
				// Records start after the count byte, so record i spans offsets 7i+1 to 7i+7. The
				// position takes two bytes and the time four bytes, both little-endian.
				int offset = i * 7;
				HistoryItem item = new HistoryItem();
				item.unlockerType = extra[offset + 1];
				item.lockerPos = (short)((extra[offset + 2] & 0xff) + (extra[offset + 3] << 8 & 0xffff));
				item.unlockTime = (extra[offset + 4] & 0xff)
						+ (extra[offset + 5] << 8 & 0xffff)
						+ (extra[offset + 6] << 16 & 0xffffff)
						+ (extra[offset + 7] << 24);
				
				mHistoryItems.add(item);
			}
		}

		return mHistoryItems;
	}

	public class HistoryItem
	{
		public int unlockerType;
		public short lockerPos;
		public int unlockTime;
	}
}
