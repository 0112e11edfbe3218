/*
 * Lock record stored in a local database through LitePal and passed between components as
 * Serializable. Its fields come from two sources that are merged into one instance. setNetData
 * copies the server-side fields from another Lock. setLocalData copies the device-side values
 * (mac, firmware versions, unlock data and their timestamps). The two field sets do not overlap,
 * so the calls can be made in either order without one undoing the other. Identity rests on
 * lock_no alone, and getUserAuthType turns the stored auth strings into a LockAuthType.
 */
package cn.lorbevio.locker.bean;

import android.text.TextUtils;

import cn.lorbevio.locker.config.LockAuthType;

import java.io.Serializable;
import java.util.Arrays;

import org.litepal.crud.LitePalSupport;

public class Lock extends LitePalSupport implements Serializable {

	/**
	 * Pinned so the serialized form keeps one version id instead of one computed from the class
	 * shape.
	 */
	private static final long serialVersionUID = -2879677861864326969L;
	private String allow_auth;
	private String anti_lock_status;
	private long auth_time_end;
	private long auth_time_start;
	private String auth_type;
	private String default_flag;
	private String door_status;
	private String effict_flag;
	private String lock_id;
	private String lock_kind;
	private String lock_no;
	private String lock_status;
	private int power;
	private String remark_name;
	private String rssi_node_rcv;
	/**
	 * Numeric lock type, set by setType and read by getLockType; neither merge method copies it.
	 */
	private short type;
	private String mac;
	/**
	 * Both versions start at -1 rather than 0, so a record whose versions were never set can be
	 * told apart from a real version 0.
	 */
	private short swVersion = -1;
	private short hwVersion = -1;
	/**
	 * Raw bytes; cleared through setUnlockData so the stored column is reset as well as the field.
	 */
	private byte[] unlockData = null;
	private long unlockDataUpdateTime;     //当前数据的更新时间
	private long lastUnlockTime;
	private long lastUploadPowerTime;
	private String comu_status;
	private long power_update_time;
	private String room_code;

	/**
	 * Defaults to true; only setSupport changes it, and neither merge method copies it.
	 */
	private boolean support = true;


	public Lock() {
	}

	@Override
	public int hashCode() {
		return lock_no == null ? 0 : lock_no.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares lock numbers only, so two records with the same lock_no are equal whatever else
		// differs; any non-Lock, including null, is unequal.
		if (obj instanceof Lock) {
			return this.lock_no.equals(((Lock) obj).getLockNo());
		} else {
			return false;
		}
	}

	public String getAllowAuth() {
		return allow_auth;
	}

	public String getAntiLockStatus() {
		return anti_lock_status;
	}

	public long getAuthTimeStart() {
		return auth_time_start;
	}

	public long getAuthimeEnd() {
		return auth_time_end;
	}

	public String getAuthType() {
		return auth_type;
	}

	public String getDefaultFlag() {
		return default_flag;
	}

	public String getDoorStatus() {
		return door_status;
	}

	public String getEffictFlag() {
		return effict_flag;
	}

	public short getHwVersion() {
		return hwVersion;
	}

	public long getLastUnlockTime() {
		return lastUnlockTime;
	}

	public long getLastUploadPowerTime() {
		return lastUploadPowerTime;
	}

	public String getLockId() {
		return lock_id;
	}

	public String getLockKind() {
		return lock_kind;
	}

	public String getLockNo() {
		return lock_no;
	}

	public String getLockStatus() {
		return lock_status;
	}

	public short getLockType() {
		return Short.valueOf(type);
	}

	public String getMac() {
		return mac;
	}

	public int getPower() {
		return power;
	}

	public long getPower_update_time() {
		return power_update_time;
	}

	public String getRemarkName() {
		return remark_name;
	}

	public String getRoom_code() {
		return room_code;
	}

	public String getRssiNodeRcv() {
		return rssi_node_rcv;
	}

	public short getSwVersion() {
		return swVersion;
	}

	public byte[] getUnlockData() {
		return unlockData;
	}

	public long getUnlockDataUpdateTime() {
		return unlockDataUpdateTime;
	}

	/**
	 * Starts at NORMAL and upgrades only in three cases: empty auth_type with allow_auth "Y" gives
	 * MANAGER, "20" gives OWENR whatever allow_auth holds, and "30" with "Y" gives MANAGER. For
	 * example auth_type "30" with allow_auth "N", or any other code such as "10", stays NORMAL.
	 */
	public LockAuthType getUserAuthType() {
		LockAuthType authType = LockAuthType.NORMAL;
		// TextUtils.isEmpty treats null and "" alike, so a missing type takes this branch.
		if (TextUtils.isEmpty(getAuthType())) {
			// Constant-first equals means a null allow_auth just fails the check instead of
			// throwing.
			if ("Y".equals(getAllowAuth())) {
				authType = LockAuthType.MANAGER;
			}
		} else if ("20".equals(getAuthType())) {
			authType = LockAuthType.OWENR;
		} else if ("30".equals(getAuthType())) {
			if ("Y".equals(getAllowAuth())) {
				authType = LockAuthType.MANAGER;
			}
		}
		return authType;
	}

	public boolean isSupport() {
		return support;
	}

	public void setAllow_auth(String allow_auth) {
		this.allow_auth = allow_auth;
	}

	public void setAnti_lock_status(String anti_lock_status) {
		this.anti_lock_status = anti_lock_status;
	}

	public void setAuth_time_end(long auth_time_end) {
		this.auth_time_end = auth_time_end;
	}

	public void setAuth_time_start(long auth_time_start) {
		this.auth_time_start = auth_time_start;
	}

	public void setAuth_type(String auth_type) {
		this.auth_type = auth_type;
	}

	public void setDefault_flag(String default_flag) {
		this.default_flag = default_flag;
	}

	public void setDoor_status(String door_status) {
		this.door_status = door_status;
	}

	public void setEffict_flag(String effict_flag) {
		this.effict_flag = effict_flag;
	}

	public void setHwVersion(short hwVersion) {
		this.hwVersion = hwVersion;
	}

	public void setLastUnlockTime(long lastUnlockTime) {
		this.lastUnlockTime = lastUnlockTime;
	}

	public void setLastUploadPowerTime(long lastUploadPowerTime) {
		this.lastUploadPowerTime = lastUploadPowerTime;
	}

	/**
	 * Copies only the device-side fields from scanLock, leaving server fields, type, room_code and
	 * support untouched. unlockData goes through setUnlockData, so a null there also resets the
	 * stored column.
	 */
	public void setLocalData(Lock scanLock) {
		setMac(scanLock.getMac());
		setSwVersion(scanLock.getSwVersion());
		setHwVersion(scanLock.getHwVersion());
		setUnlockData(scanLock.getUnlockData());
		setUnlockDataUpdateTime(scanLock.getUnlockDataUpdateTime());
		setLastUnlockTime(scanLock.getLastUnlockTime());
		setLastUploadPowerTime(scanLock.getLastUploadPowerTime());
	}

	public void setLock_id(String lock_id) {
		this.lock_id = lock_id;
	}

	public void setLock_kind(String lock_kind) {
		this.lock_kind = lock_kind;
	}

	public void setLock_no(String lock_no) {
		this.lock_no = lock_no;
	}

	public void setLock_status(String lock_status) {
		this.lock_status = lock_status;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * Copies the server-side fields by direct field access, including lock_no, which changes this
	 * record's identity for equals and hashCode. Device-side fields, type, room_code and support
	 * keep their current values.
	 */
	public void setNetData(Lock lock) {
		this.allow_auth = lock.allow_auth;
		this.anti_lock_status = lock.anti_lock_status;
		this.auth_time_end = lock.auth_time_end;
		this.auth_time_start = lock.auth_time_start;
		this.auth_type = lock.auth_type;
		this.default_flag = lock.default_flag;
		this.door_status = lock.door_status;
		this.effict_flag = lock.effict_flag;
		this.lock_id = lock.lock_id;
		this.lock_kind = lock.lock_kind;
		this.lock_no = lock.lock_no;
		this.lock_status = lock.lock_status;
		this.power = lock.power;
		this.remark_name = lock.remark_name;
		this.rssi_node_rcv = lock.rssi_node_rcv;
		this.power_update_time = lock.power_update_time;
		this.comu_status = lock.comu_status;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public void setPower_update_time(long power_update_time) {
		this.power_update_time = power_update_time;
	}

	public void setRemark_name(String remark_name) {
		this.remark_name = remark_name;
	}

	public void setRoom_code(String room_code) {
		this.room_code = room_code;
	}

	public void setRssi_node_rcv(String rssi_node_rcv) {
		this.rssi_node_rcv = rssi_node_rcv;
	}

	public void setSupport(boolean support) {
		this.support = support;
	}

	public void setSwVersion(short swVersion) {
		this.swVersion = swVersion;
	}

	public void setType(short type) {
		this.type = type;
	}

	public void setUnlockData(byte[] unlockData) {
		// LitePal's update skips fields holding a default value, so a null alone would leave the
		// old bytes in the table; setToDefault marks the column to be cleared on the next update.
		if (unlockData == null) {
			this.unlockData = null;
			setToDefault("unlockData");
		} else {
			this.unlockData = unlockData;
		}
	}

	public void setUnlockDataUpdateTime(long unlockDataUpdateTime) {
		this.unlockDataUpdateTime = unlockDataUpdateTime;
	}

	@Override
	public String toString() {
		// unlockData is printed via Arrays.toString so the bytes appear as numbers instead of an
		// array reference.
		return "Lock{" +
				"allow_auth='" + allow_auth + '\'' +
				", anti_lock_status='" + anti_lock_status + '\'' +
				", auth_time_end=" + auth_time_end +
				", auth_time_start=" + auth_time_start +
				", auth_type='" + auth_type + '\'' +
				", default_flag='" + default_flag + '\'' +
				", door_status='" + door_status + '\'' +
				", effict_flag='" + effict_flag + '\'' +
				", lock_id='" + lock_id + '\'' +
				", lock_kind='" + lock_kind + '\'' +
				", lock_no='" + lock_no + '\'' +
				", lock_status='" + lock_status + '\'' +
				", power='" + power + '\'' +
				", remark_name='" + remark_name + '\'' +
				", rssi_node_rcv='" + rssi_node_rcv + '\'' +
				", type=" + type +
				"，mac='" + mac + '\'' +
				", swVersion=" + swVersion +
				", hwVersion=" + hwVersion +
				", unlockData=" + Arrays.toString(unlockData) +
				", unlockDataUpdateTime=" + unlockDataUpdateTime +
				", lastUnlockTime=" + lastUnlockTime +
				", lastUploadPowerTime=" + lastUploadPowerTime +
				'}';
	}

	public String getComu_status() {
		return comu_status;
	}

	public void setComu_status(String comu_status) {
		this.comu_status = comu_status;
	}

}
