/*
 * Parses a 0x201B WiFi-connect reply into a WiFiInfo holding an SSID, which getTSsid returns and
 * setSsid can replace.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.first.wifi.WiFiInfo;

/**
 * Wifi连接的操作，获取应答和成功否的应答  (0x201B)
 */
public class BleAckWifiConnect extends BleCmdAck
{
	private String step_status;
	private String ssid;
	String newStatus;
	WiFiInfo mWifiInfo;

	public BleAckWifiConnect(BleCmdAck ack)
	{
		super(ack);
		byte[] extra = ack.getExtra();
		if (ack.getCmdType() == 0x201B && extra != null)
		{
			// The text needs at least two characters for substring(2). Each "\n\r" segment then
			// builds a new WiFiInfo from the text before its first comma, so only the last
			// segment's SSID is kept.
			step_status = new String(extra);
			newStatus = step_status.substring(2,step_status.length());
			String[] temp = newStatus.split("\n\r");
			for (int i = 0;i<temp.length;i++)
			{
				String[] num = temp[i].split(",");
				mWifiInfo = new WiFiInfo();
				mWifiInfo.setSsId(num[0]);
				LogUtils.d("temp.length" + num[0]);
			}

		}

	}

	/**
	 * 获取wifi ssid
	 * @return
	 */
	public WiFiInfo getTSsid(){
		return mWifiInfo;

	}

	public void setSsid(WiFiInfo mWifiInfo){
		this.mWifiInfo = mWifiInfo;
	}


}
