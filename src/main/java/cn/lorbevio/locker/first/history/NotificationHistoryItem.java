/*
 * Holds one notification history record: an id, the type label and content text the adapter shows,
 * and its time in epoch milliseconds.
 */
package cn.lorbevio.locker.first.history;

public class NotificationHistoryItem {
	public static final int TYPE_APP = 0;
	public static final int TYPE_FORCE = 1;
	public static final int POWER = 2;
	public static final int DOOR_NO = 3;
	public static final int NO_OPEN_LOCK = 4;
	public static final int LOCK_NO_HTTP = 5;
	public static final int NO_AUTHORIZATION = 7;
	public static final int NO_AUTHORIZATION_DOOR = 9;
	public static final int MEMBER_LOGOUT = 10;
	public static final int LOCKER_KEY_OPEN_DOOR = 11;
	public String id;
	public String type;
	public String content;
	/**
	 * The adapter sorts and formats by this value, so it must be set before the record is added.
	 * getStartTime unboxes it and throws on null.
	 */
	public Long time;
	/**
	 * The key id accessors read and write the id field.
	 */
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
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public long getStartTime() {
		return time;
	}
	public void setStartTime(long startTime) {
		this.time = startTime;
	}
	
}
