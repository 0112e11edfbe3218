/*
 * Turns a 0x2010 reply payload into a list of WiFiInfo scan entries, which getStep returns. Any
 * other command type or a null payload leaves the list empty, and an error outside single-entry
 * parsing ends the parse silently with whatever was collected so far.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.first.wifi.WiFiInfo;

import java.util.ArrayList;

/**
 * Wifi选择的应答，查看应答状态是否正确，推送列表  (0x2010)
 */
public class BleAckSelectWifiAck extends BleCmdAck
{
	private String step_status;
	String newStatus;
	ArrayList<WiFiInfo> mList = new ArrayList<WiFiInfo>();

	public BleAckSelectWifiAck(BleCmdAck ack)
	{
		super(ack);
		byte[] extra = ack.getExtra();
		if (ack.getCmdType() == 0x2010 && extra != null)
		{
			try
			{
				// Example: the text "XYh0\n\rh1\n\rNet,a,WPA2,5" loses its first two characters
				// and splits into h0, h1 and the entry. Only "Net,a,WPA2,5" is parsed, giving SSID
				// Net, two a, security WPA2 and four 5.
				step_status = new String(extra);
				newStatus = step_status.substring(2,step_status.length());
				String[] split = newStatus.split("\n\r");
				String[] temp = new String [split.length - 1];
				// 跳过第一段
				for (int i = 0;i<split.length;i++)
				{
					if(i != 0)
					{
						temp[i - 1] = split[i];
					}
				}
				for (int i = 1;i<temp.length;i++)
				{
					String[] num = temp[i].split(",");
					// An entry with fewer than four fields, or a non-numeric fourth field, is
					// logged and skipped rather than ending the parse.
					try
					{
						WiFiInfo mWifiInfo = new WiFiInfo();
						mWifiInfo.setSsId(num[0]);
						mWifiInfo.setSecurity(num[2]);
						mWifiInfo.setTwo(num[1]);
						mWifiInfo.setFour(Integer.parseInt(num[3]));
						mList.add(mWifiInfo);
					}catch (Exception e){
						LogUtils.d("skip wifi entry    " + temp[i] + "    " + e);
						continue;
					}
					LogUtils.d("temp[0]    " + num[0]);
					LogUtils.d("temp mList    " + mList);

				}

			}catch (Exception e){

			}

		}

	}

	public ArrayList getStep(){
		return mList;
	}
}
