/*
 * Holds the detail reply for one lock through plain getters and setters, with no checks or
 * conversion. Strings stay null and the two numeric fields stay 0 until set.
 */
package cn.lorbevio.locker.bean.result;

/**
 * Reply of lock/view.do.
 */
public class LockDetailInfoResult {

    private String lock_id;
    private String lock_kind;
    /**
     * power is an int and reads 0 when never set, so a lock with no reported value looks the same
     * as one reporting 0.
     */
    private int power;
    /**
     * A long kept next to power; it reads 0 when never set.
     */
    private long power_update_time;
    /**
     * Status values such as comu_status, door_status and aline_time_status are kept as strings, so
     * checks against them compare text.
     */
    private String comu_status;
    private String door_status;
    /**
     * Versions are held as strings, so compareTo orders them as text: "1.10" sorts before "1.9".
     */
    private String software_version;
    private String hardware_version;
    private String aline_time_status;
    private String wifi_name;
    /**
     * address, region_code and description are free text, stored unchanged.
     */
    private String address;
    private String region_code;
    private String description;
    /**
     * upgrade_way is a string like the status fields; nothing here maps it to a fixed set of
     * values.
     */
    private String upgrade_way;

    public String getLock_id() {
        return lock_id;
    }

    public void setLock_id(String lock_id) {
        this.lock_id = lock_id;
    }

    public String getLock_kind() {
        return lock_kind;
    }

    public void setLock_kind(String lock_kind) {
        this.lock_kind = lock_kind;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public long getPower_update_time() {
        return power_update_time;
    }

    public void setPower_update_time(long power_update_time) {
        this.power_update_time = power_update_time;
    }

    public String getComu_status() {
        return comu_status;
    }

    public void setComu_status(String comu_status) {
        this.comu_status = comu_status;
    }

    public String getDoor_status() {
        return door_status;
    }

    public void setDoor_status(String door_status) {
        this.door_status = door_status;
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

    public String getAline_time_status() {
        return aline_time_status;
    }

    public void setAline_time_status(String aline_time_status) {
        this.aline_time_status = aline_time_status;
    }

    public String getWifi_name() {
        return wifi_name;
    }

    public void setWifi_name(String wifi_name) {
        this.wifi_name = wifi_name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRegion_code() {
        return region_code;
    }

    public void setRegion_code(String region_code) {
        this.region_code = region_code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUpgrade_way() {
        return upgrade_way;
    }

    public void setUpgrade_way(String upgrade_way) {
        this.upgrade_way = upgrade_way;
    }
}
