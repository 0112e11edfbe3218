/*
 * Reads the 0x201A voice-save reply, packing the first four payload bytes little-endian into an
 * int status. A top byte above 0x7F makes that int negative.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * 语音播报的应答,检查保存语音的状态的应答（0x201A）
 */
public class BleAckVoiceStutas extends BleCmdAck
{
	private int audio_status;

	public BleAckVoiceStutas(BleCmdAck ack)
	{
		super(ack);
		byte[] extra = ack.getExtra();
		if (ack.getCmdType() == 0x201A && extra != null)
		{
			if (extra.length >= 4)
			{
				audio_status = 0;
				int b = 0;
                for (int i = 0; i < 4; i++)
                {
                    audio_status += (extra[i] & 0xff) << (b * 8);
                    b++;
                }
			}

		}

	}
	public long getStep_status()
	{
		return this.audio_status;
	}
}
