/*
 * Holds one password entry as read from the search response. It also acts as the response
 * envelope: fastjson parses the whole body into this class, and the entries arrive in data as
 * nested instances. The snake_case fields line up with the JSON keys through their getters and
 * setters of the same name. Being Serializable lets a single entry travel in a Bundle to the
 * detail screens.
 */
package cn.lorbevio.locker.newble.locker.password;

import java.io.Serializable;
import java.util.List;

public class PwdBean implements Serializable {

    /**
     * Set on the envelope object. On each entry inside it, this stays null unless the JSON nests
     * another data array there.
     */
    private List<PwdBean> data;

    private String lock_id;
    private String name;
    private String pwd_type;
    private String pwd_no;
    private String pwd_user_id;
    private String pwd_user_name;
    private String pwd_user_mobile;
    /**
     * Both list adapters treat the validity bounds as epoch milliseconds: they compare the end
     * with System.currentTimeMillis and pass both bounds to SimpleDateFormat.format.
     */
    private long valid_time_start;
    private long valid_time_end;
    private String created_by;
    private String created_by_name;
    private long created_time;
    private String status;
    private String show_text;
    /**
     * The fully qualified class name, "cn.lorbevio.locker.newble.locker.password.PwdBean".
     */
    public static final String KEY_TABLE_NAME = PwdBean.class.getName();

    /**
     * These getters return the int constants declared further down, which static finals allow.
     */
    public static int getTypeOwner() {
        return TYPE_OWNER;
    }

    public static int getTypeManager() {
        return TYPE_MANAGER;
    }

    public static String getKeyTableName() {
        return KEY_TABLE_NAME;
    }

    /**
     * Role codes held as int, while an entry's own pwd_type is a String.
     */
    public static final int TYPE_OWNER = 1;
    public static final int TYPE_MANAGER = 2;

    /**
     * Returns null when the response has no data field, and both list screens check for that
     * before copying.
     */
    public List<PwdBean> getData() {
        return data;
    }

    public void setData(List<PwdBean> data) {
        this.data = data;
    }

    public String getLock_id() {
        return lock_id;
    }

    public void setLock_id(String lock_id) {
        this.lock_id = lock_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPwd_type() {
        return pwd_type;
    }

    public void setPwd_type(String pwd_type) {
        this.pwd_type = pwd_type;
    }

    public String getPwd_no() {
        return pwd_no;
    }

    public void setPwd_no(String pwd_no) {
        this.pwd_no = pwd_no;
    }

    public String getPwd_user_id() {
        return pwd_user_id;
    }

    public void setPwd_user_id(String pwd_user_id) {
        this.pwd_user_id = pwd_user_id;
    }

    public String getPwd_user_name() {
        return pwd_user_name;
    }

    public void setPwd_user_name(String pwd_user_name) {
        this.pwd_user_name = pwd_user_name;
    }

    public String getPwd_user_mobile() {
        return pwd_user_mobile;
    }

    public void setPwd_user_mobile(String pwd_user_mobile) {
        this.pwd_user_mobile = pwd_user_mobile;
    }

    public long getValid_time_start() {
        return valid_time_start;
    }

    public void setValid_time_start(long valid_time_start) {
        this.valid_time_start = valid_time_start;
    }

    public long getValid_time_end() {
        return valid_time_end;
    }

    public void setValid_time_end(long valid_time_end) {
        this.valid_time_end = valid_time_end;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public long getCreated_time() {
        return created_time;
    }

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShow_text() {
        return show_text;
    }

    public void setShow_text(String show_text) {
        this.show_text = show_text;
    }

    public String getCreated_by_name() {
        return created_by_name;
    }

    public void setCreated_by_name(String created_by_name) {
        this.created_by_name = created_by_name;
    }
}
