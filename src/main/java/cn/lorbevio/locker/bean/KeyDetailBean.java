/*
 * Describes one lock as seen through a user's key: its identity, authorisation, hardware and door
 * state, signal strength and the authorisation window. It does not extend ApiResult. Status and
 * flag fields are strings, while power, signal strength and the three times are primitives. Every
 * accessor passes its value straight through with no checks, so any value rules belong to callers.
 */
package cn.lorbevio.locker.bean;

/**
 * 钥匙详情信息
 */

public class KeyDetailBean {
    /**
     * type is a String here, but DoorList holds the key type as an int matched against its TYPE_
     * constants, so the values must be converted between the two.
     */
    private String type;           // 钥匙类型
    private String address;        // 设备安装位置


    /**
     * lock_no, lock_id and auth_id are strings, so IDs must be compared with equals rather than
     * ==.
     */
    private String lock_no;                 // 锁号
    private String auth_type;               // 授权方式
    private String auth_id;                 // 授权id
    private String lock_kind;               // 锁种类
    private String lock_id;                 // 锁id
    private String door_type;               // 开门方向
    /**
     * allow_auth and allow_custom_pwd are string flags, not booleans, and this class puts no limit
     * on their values.
     */
    private String allow_auth;              // 是否允授权
    private String allow_custom_pwd;        // 是否允许自定义密码
    private String software_version;        // 软件版本号
    private String hardware_version;        // 硬件版本号
    /**
     * power is a primitive int, so an unset value reads as 0, which looks the same as a real
     * reading of 0. DoorList instead starts its power at -1.
     */
    private int power;                      // 电量
    /**
     * The four status strings are independent fields, and nothing here keeps them consistent with
     * one another.
     */
    private String lock_status;             // 开关锁状态
    private String door_status;             // 门体状态
    private String comu_status;             // 通讯状态
    private String anti_lock_status;        // 反锁状态
    private String region_code;             // 地区码
    /**
     * rssi_node_rcv is also a primitive int that defaults to 0 when unset.
     */
    private int rssi_node_rcv;              // 信号强度
    /**
     * These times are primitive longs that default to 0, and no check here keeps auth_time_start
     * at or before auth_time_end. No unit or time zone is applied in this class.
     */
    private long auth_time_start;           // 授权开始时间
    private long auth_time_end;             // 授权结束时间
    /**
     * door_status_time is separate from door_status, so setting one does not update the other.
     */
    private long door_status_time;          // 门体状态时间
    private String lock_bias_status;        // 锁偏状态
    private String aline_time_status;       // 是否同步时间
    /**
     * description and remark_name are separate fields, and neither getter falls back to the other
     * when its own value is null.
     */
    private String description;             // 设备别名
    private String remark_name;             // 设备备注名称


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLock_no() {
        return lock_no;
    }

    public void setLock_no(String lock_no) {
        this.lock_no = lock_no;
    }

    public String getAuth_type() {
        return auth_type;
    }

    public void setAuth_type(String auth_type) {
        this.auth_type = auth_type;
    }

    public String getAuth_id() {
        return auth_id;
    }

    public void setAuth_id(String auth_id) {
        this.auth_id = auth_id;
    }

    public String getLock_kind() {
        return lock_kind;
    }

    public void setLock_kind(String lock_kind) {
        this.lock_kind = lock_kind;
    }

    public String getLock_id() {
        return lock_id;
    }

    public void setLock_id(String lock_id) {
        this.lock_id = lock_id;
    }

    public String getDoor_type() {
        return door_type;
    }

    public void setDoor_type(String door_type) {
        this.door_type = door_type;
    }

    public String getAllow_auth() {
        return allow_auth;
    }

    public void setAllow_auth(String allow_auth) {
        this.allow_auth = allow_auth;
    }

    public String getAllow_custom_pwd() {
        return allow_custom_pwd;
    }

    public void setAllow_custom_pwd(String allow_custom_pwd) {
        this.allow_custom_pwd = allow_custom_pwd;
    }

    public String getSoftware_version() {
        return software_version;
    }

    public void setSoftware_version(String software_version) {
        this.software_version = software_version;
    }

    public String getHardware_version() {
        return hardware_version;
    }

    public void setHardware_version(String hardware_version) {
        this.hardware_version = hardware_version;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public String getLock_status() {
        return lock_status;
    }

    public void setLock_status(String lock_status) {
        this.lock_status = lock_status;
    }

    public String getDoor_status() {
        return door_status;
    }

    public void setDoor_status(String door_status) {
        this.door_status = door_status;
    }

    public String getComu_status() {
        return comu_status;
    }

    public void setComu_status(String comu_status) {
        this.comu_status = comu_status;
    }

    public String getAnti_lock_status() {
        return anti_lock_status;
    }

    public void setAnti_lock_status(String anti_lock_status) {
        this.anti_lock_status = anti_lock_status;
    }

    public String getRegion_code() {
        return region_code;
    }

    public void setRegion_code(String region_code) {
        this.region_code = region_code;
    }

    public int getRssi_node_rcv() {
        return rssi_node_rcv;
    }

    public void setRssi_node_rcv(int rssi_node_rcv) {
        this.rssi_node_rcv = rssi_node_rcv;
    }

    public long getAuth_time_start() {
        return auth_time_start;
    }

    public void setAuth_time_start(long auth_time_start) {
        this.auth_time_start = auth_time_start;
    }

    public long getAuth_time_end() {
        return auth_time_end;
    }

    public void setAuth_time_end(long auth_time_end) {
        this.auth_time_end = auth_time_end;
    }

    public long getDoor_status_time() {
        return door_status_time;
    }

    public void setDoor_status_time(long door_status_time) {
        this.door_status_time = door_status_time;
    }

    public String getLock_bias_status() {
        return lock_bias_status;
    }

    public void setLock_bias_status(String lock_bias_status) {
        this.lock_bias_status = lock_bias_status;
    }

    public String getAline_time_status() {
        return aline_time_status;
    }

    public void setAline_time_status(String aline_time_status) {
        this.aline_time_status = aline_time_status;
    }

    /**
     * These accessors also just copy values through; address can be null when it is never set.
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemark_name() {
        return remark_name;
    }

    public void setRemark_name(String remark_name) {
        this.remark_name = remark_name;
    }
}
