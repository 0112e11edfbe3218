/*
 * Holds one network entry as the lock reports it: an SSID, a security string, and fields named two
 * and four, each with a plain getter and setter and no checks.
 */
package cn.lorbevio.locker.first.wifi;

import cn.lorbevio.base.BaseBean;

public class WiFiInfo extends BaseBean {
	
	private String two;
	private int four;
	/**
	 * Compared exactly when handling taps but trimmed when removing duplicates; it may contain
	 * "\r".
	 */
	private String ssId;
	private String security;

	public int getFour() {
		return four;
	}

	public String getSecurity() {
		return security;
	}

	public String getSsId() {
		return ssId;
	}

	public String getTwo() {
		return two;
	}

	public void setFour(int four) {
		this.four = four;
	}
	
	public void setSecurity(String security) {
		this.security = security;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public void setTwo(String two) {
		this.two = two;
	}
}
