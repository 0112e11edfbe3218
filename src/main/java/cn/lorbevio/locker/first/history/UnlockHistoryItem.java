/*
 * Holds one unlock record, with an id, type label, user name, status and time in epoch
 * milliseconds, plus a last-of-day flag.
 */
package cn.lorbevio.locker.first.history;

public class UnlockHistoryItem {
	public static final int TYPE_APP = 0;
	public static final int TYPE_PASSWORD = 1;
	public static final int TYPE_ONE_TIME_PASSWORD = 2;
	public static final int TYPE_DISTENCE = 3;
	public static final int TYPE_PERIOD_PASSWORD = 4;
	public static final int TYPE_DOOR_OPEN_LOCKER = 5;
	public static final int TYPE_KEY_OPEN_LOCKER = 6;
	public String id;
	/**
	 * Starts with preset text that setType replaces.
	 */
	public String type = "密码开锁";
	/**
	 * Starts with preset text that setName replaces.
	 */
	public String user = "成员B";
	
	public int status;
	/**
	 * Must be non-null before the record reaches the adapter, which sorts and formats by it.
	 * getStartTime throws when it is null.
	 */
	public Long time;
	/** The last record of its day: the list draws no divider under it. */
	private boolean lastItem;
	public boolean isLastItem() {
		return lastItem;
	}
	public void setLastItem(boolean lastItem) {
		this.lastItem = lastItem;
	}
	public String getKeyId() {
		return id;
	}
	public void setKeyId(String keyId) {
		this.id = keyId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * The name accessors read and write the user field.
	 */
	public String getName() {
		return user;
	}
	public void setName(String name) {
		this.user = name;
	}
	public long getStartTime() {
		return time;
	}
	public void setStartTime(long startTime) {
		this.time = startTime;
	}
}
