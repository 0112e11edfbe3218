/*
 * Holds one lock-permission record as fields with plain getters and setters, and fills most of
 * them from a server JSON object in parse(). parse() copies string and number fields straight
 * across and derives two values: the permission type from auth_type plus allow_auth, and the
 * locker type from lock_kind. The class is Serializable and carries xUtils DB annotations, so
 * keyId acts as the table key and remarkUserName is kept out of storage. Fields parse() never
 * touches (MAC, versions, key name, mobile, unlock time, data, auth id) keep their defaults until
 * their setters are called.
 */
package cn.lorbevio.locker.old.locker.wifi;

import android.text.TextUtils;

import cn.lorbevio.locker.key.Key;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

public class WiFiPageInfo implements Serializable {
    /**
     * Holds the qualified class name of Key, not of this class.
     */
    public static final String KEY_TABLE_NAME = Key.class.getName();

    /**
     * xUtils uses this as the row identifier; parse() fills it from lock_id, the same value it
     * puts in lockerId.
     */
    @Id
    private String keyId;

    /**
     * 锁id
     */
    private String lockerId;

    /**
     * 锁类型
     */
    private short lockerType = -1;

    /**
     * 锁名称
     */
    private String lockerName;

    private String keyName;

    /**
     * 锁编号
     */
    private String lockerNo;

    /**
     * 电量
     */
    private int lockerPower = -1;

    /**
     * 权限类型: 1==业主, 2==管理员, 3==普通用户
     */
    private int type;

    /**
     * parse() fills this from the comu_status field of the JSON, not from a user id field.
     */
    private String lockerUserId;

    /**
     * 权限开始时间 格式：时间戳
     */
    private long startTime;

    /**
     * 权限结束时间 格式：时间戳
     */
    private long endTime;

    private String lockerComment;

    /**
     * 锁mac地址
     */
    private String lockerMac;

    /**
     * Starts at 0 and changes only through setUnlockTime; parse() leaves it alone.
     */
    private long unlockTime = 0;

    /**
     * Stays -1 until setSwVersion is called; parse() sets neither this nor hwVersion.
     */
    private short swVersion = -1;

    private short hwVersion = -1;

    private String description;

    private String regionCode;

    private String address;

    private String houseCode;

    private String roomCode;

    private String doorType;

    private String installType;

    @Transient
    private String remarkUserName;

    private String defaultFlag;

    /**
     * Read through getId() and written through setid(); parse() does not set it.
     */
    private String authId;

    /**
     * Held by reference: the setter stores and the getter returns the same array with no copy.
     */
    private byte[] data;

    private String houseId;

    private String mobile;

    /**
     * 业主
     */
    public static final int TYPE_OWNER = 1;
    /**
     * 管理员
     */
    public static final int TYPE_MANAGER = 2;
    /**
     * 普通用户
     */
    public static final int TYPE_NORMAL = 3;

    public String getAddress() {
        return address;
    }

    public byte[] getData() {
        return data;
    }

    public String getDefaultFlag() {
        return defaultFlag;
    }

    public String getDescription() {
        return description;
    }

    public String getDoorType() {
        return doorType;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getHouseCode() {
        return houseCode;
    }

    public String getHouseId() {
        return houseId;
    }

    public short getHwVersion() {
        return hwVersion;
    }

    public String getId() {
        return authId;
    }

    public String getInstallType() {
        return installType;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyName() {
        return keyName;
    }

    /**
     * Gets days left by turning the millisecond gap into seconds, casting to int, then dividing by
     * 86400 with truncation; the floor of 1 means an ended or under-one-day permission still reads
     * 1. Example: endTime 2.5 days ahead is 216,000,000 ms, 216,000 s, 2 days; endTime an hour ago
     * gives 0 after truncation, then 1.
     */
    public int getLeftTime() {
        return Math.max(1, (int) ((endTime - System.currentTimeMillis()) / 1000) / 24 / 60 / 60);
    }

    public String getLockerComment() {
        return lockerComment;
    }

    public String getLockerId() {
        return lockerId;
    }

    public String getLockerMac() {
        return lockerMac;
    }

    public String getLockerName() {
        return lockerName;
    }

    public String getLockerNo() {
        return lockerNo;
    }

    public int getLockerPower() {
        return lockerPower;
    }

    public short getLockerType() {
        return lockerType;
    }

    public String getLockerUserId() {
        return lockerUserId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getRemarkUserName() {
        return remarkUserName;
    }

    public String getRoomCode() {
        return roomCode;
    }

    public long getStartTime() {
        return startTime;
    }

    public short getSwVersion() {
        return swVersion;
    }

    public int getType() {
        return type;
    }

    public long getUnlockTime() {
        return unlockTime;
    }

    /**
     * Overwrites fields from the JSON keys; with fastjson a missing string key gives null and a
     * missing number key gives 0, so lockerPower and the times become 0 rather than keeping
     * earlier values.
     */
    public void parse(JSONObject data) {
        // Both keyId and lockerId take lock_id, so the stored row key equals the lock id.
        setKeyId(data.getString("lock_id"));
        setLockerId(data.getString("lock_id"));
        setLockerName(data.getString("name"));
        setLockerNo(data.getString("lock_no"));
        setLockerPower(data.getIntValue("power"));

        String authType = data.getString("auth_type");
        String allowAuth = data.getString("allow_auth");
        String defaultFlag = data.getString("default_flag");
        // Mapping: auth_type "20" gives TYPE_OWNER; "30" gives TYPE_MANAGER when allow_auth is
        // exactly "Y", else TYPE_NORMAL; any other non-empty auth_type gives -1.
        int type;
        if ("20".equals(authType)) {
            type = TYPE_OWNER;
        } else if ("30".equals(authType)) {
            if ("Y".equals(allowAuth)) {
                type = TYPE_MANAGER;
            } else {
                type = TYPE_NORMAL;
            }
        } else {
            type = -1;
        }
        // A null or empty auth_type is handled like "30": the -1 from the chain above is replaced
        // by manager or normal from allow_auth alone. Example: auth_type absent and allow_auth "Y"
        // gives 2; allow_auth "N" or absent gives 3.
        if (TextUtils.isEmpty(authType)) {
            if ("Y".equals(allowAuth)) {
                type = TYPE_MANAGER;
            } else {
                type = TYPE_NORMAL;
            }
        }
        setType(type);
        setLockerUserId(data.getString("comu_status"));
        setStartTime(data.getLongValue("auth_time_start"));
        setEndTime(data.getLongValue("auth_time_end"));
        setLockerComment(data.getString("remark_name"));
        setDescription(data.getString("description"));

        setRegionCode(data.getString("region_code"));
        setAddress(data.getString("address"));
        setHouseCode(data.getString("house_code"));
        setHouseId(data.getString("house_id"));
        setRoomCode(data.getString("room_code"));
        setDoorType(data.getString("door_type"));
        setInstallType(data.getString("install_type"));
        setRemarkUserName(data.getString("remark_user_name"));

        setDefaultFlag(data.getString("default_flag"));

        // lock_kind 2 is kept as locker type 16
        short lockKind = data.getShortValue("lock_kind");
        // Any other lock_kind, including 0 when the key is missing, is stored unchanged.
        if (lockKind == 2) {
            lockKind = 16;
        }
        setLockerType(lockKind);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDefaultFlag(String defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDoorType(String doorType) {
        this.doorType = doorType;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setHouseCode(String houseCode) {
        this.houseCode = houseCode;
    }

    public void setHouseId(String houseId) {
        this.houseId = houseId;
    }

    public void setHwVersion(short hwVersion) {
        this.hwVersion = hwVersion;
    }

    public void setInstallType(String installType) {
        this.installType = installType;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setLockerComment(String lockerComment) {
        this.lockerComment = lockerComment;
    }

    public void setLockerId(String lockerId) {
        this.lockerId = lockerId;
    }

    public void setLockerMac(String lockerMac) {
        this.lockerMac = lockerMac;
    }

    public void setLockerName(String lockerName) {
        this.lockerName = lockerName;
    }

    public void setLockerNo(String lockerNo) {
        this.lockerNo = lockerNo;
    }

    public void setLockerPower(int lockerPower) {
        this.lockerPower = lockerPower;
    }

    public void setLockerType(short lockerType) {
        this.lockerType = lockerType;
    }

    public void setLockerUserId(String lockerUserId) {
        this.lockerUserId = lockerUserId;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void setRemarkUserName(String remarkUserName) {
        this.remarkUserName = remarkUserName;
    }

    public void setRoomCode(String roomCode) {
        this.roomCode = roomCode;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setSwVersion(short swVersion) {
        this.swVersion = swVersion;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnlockTime(long unlockTime) {
        this.unlockTime = unlockTime;
    }

    /**
     * Sets authId, the value getId() returns.
     */
    public void setid(String id) {
        this.authId = id;
    }
}
