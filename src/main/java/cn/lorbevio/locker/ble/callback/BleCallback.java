/*
 * Defines the listener that lock BLE code calls on connection changes, init results, incoming data
 * and send completion. Every hook is empty except the data and send hooks, which log by default,
 * so a subclass overrides only the events it needs.
 */
package cn.lorbevio.locker.ble.callback;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.utils.DataUtils;

public abstract class BleCallback {

	public void onConnected(String lockerMac) {
	}

	/**
	 * 连接失败
	 */
	public void onConnectFailed(String lockerMac) {
	}

	/**
	 * 连接超时
	 */
	public void onConnectTimeout(String handle) {
	}

	/**
	 * 断开连接
	 */
	public void onDisconnected(String lockerMac) {
	}

	/**
	 * 初始化结果
	 * 
	 * @param isSucc
	 *            true，初始化成功，false，是正常锁或初始化失败
	 */
	public void onInited(String lockerMac, boolean isSucc) {
	}

	/**
	 * 接收到数据时的回调接口，默认打印数据内容
	 */
	public void onDataReceived(String lockerMac, byte[] data) {
		LogUtils.d("Receive data from " + lockerMac);
		LogUtils.d("--data is " + DataUtils.byteArrayToHex(data));
	}

	/**
	 * 报告发送结果，默认打印
	 * 
	 * @param succ
	 *            : 发送结果
	 */
	public void onSendFinish(int succ) {
		LogUtils.d("onSendFinish:" + succ);
	}
}
