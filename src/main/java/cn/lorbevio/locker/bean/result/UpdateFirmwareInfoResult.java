/*
 * Describes the newest firmware for one lock: which lock and lock kind it is for, its hardware and
 * software versions, and how it may be installed. It also holds a description, where to download
 * it, and a code and key stored with it. It is Serializable, so a filled instance can go through
 * Java serialization, for example as an intent extra, provided the upgrade_way list is
 * serializable too.
 */
package cn.lorbevio.locker.bean.result;

import java.io.Serializable;
import java.util.List;

/**
 * The newest firmware for a lock.
 */
public class UpdateFirmwareInfoResult implements Serializable {

    private String lock_id;
    private String lock_kind;
    /**
     * Versions are opaque strings. Nothing here compares them, so ordering two versions is left to
     * the caller.
     */
    private String hardware_version;
    private String software_version;
    /**
     * A list, so more than one install way can be given at once. Null until set.
     */
    private List<String> upgrade_way;
    private String description;
    /**
     * Stored as a plain string, with no check that it is a well-formed address.
     */
    private String download_url;
    /**
     * This class only stores the code and the key; it does nothing with them.
     */
    private String validate_code;
    private String validate_key;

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

    public String getHardware_version() {
        return hardware_version;
    }

    public void setHardware_version(String hardware_version) {
        this.hardware_version = hardware_version;
    }

    public String getSoftware_version() {
        return software_version;
    }

    public void setSoftware_version(String software_version) {
        this.software_version = software_version;
    }

    public List<String> getUpgrade_way() {
        return upgrade_way;
    }

    public void setUpgrade_way(List<String> upgrade_way) {
        this.upgrade_way = upgrade_way;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getValidate_code() {
        return validate_code;
    }

    public void setValidate_code(String validate_code) {
        this.validate_code = validate_code;
    }

    public String getValidate_key() {
        return validate_key;
    }

    public void setValidate_key(String validate_key) {
        this.validate_key = validate_key;
    }
}
