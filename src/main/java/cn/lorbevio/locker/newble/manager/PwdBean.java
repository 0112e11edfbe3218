/*
 * Holds one password entry, and also a whole list response whose data field carries the entries.
 * fastjson maps the snake_case JSON keys onto the matching fields. Serializable lets list screens
 * put an entry in a Bundle for the detail screens. All values are kept as strings; callers parse
 * the time fields themselves.
 */
package cn.lorbevio.locker.newble.manager;

import java.io.Serializable;
import java.util.List;

public class PwdBean implements Serializable {

	public static final int TYPE_OWNER = 1;
	public static final int TYPE_MANAGER = 2;

	/**
	 * Holds the fully qualified class name.
	 */
	public static final String KEY_TABLE_NAME = PwdBean.class.getName();
	private String created_by;

	public static String getKeyTableName() {
		return KEY_TABLE_NAME;
	}

	public static int getTypeManager() {
		return TYPE_MANAGER;
	}

	public static int getTypeOwner() {
		return TYPE_OWNER;
	}

	private String created_by_name;
	private String created_time;
	/**
	 * Read by the list screens after the full response is parsed into this class; each element is
	 * itself a PwdBean.
	 */
	private List<PwdBean> data;
	private String lock_id;
	private String name;
	/**
	 * Server-side identifier of the entry, sent with both the reveal and the edit-remark requests.
	 */
	private String pwd_no;
	private String pwd_type;
	private String pwd_user_id;
	/**
	 * Shown as the second line of a row and as the phone field on the detail screen.
	 */
	private String pwd_user_mobile;
	/**
	 * Shown as the row title and used as the editable remark on the detail screen.
	 */
	private String pwd_user_name;
	private String show_text;
	private String status;
	/**
	 * Decimal epoch milliseconds. The adapter and the detail screen pass it to Long.parseLong, so
	 * a null or non-numeric value throws there.
	 */
	private String valid_time_end;
	private String valid_time_start;

	public String getCreated_by() {
		return created_by;
	}

	public String getCreated_by_name() {
		return created_by_name;
	}

	public String getCreated_time() {
		return created_time;
	}

	public List<PwdBean> getData() {
		return data;
	}

	public String getLock_id() {
		return lock_id;
	}

	public String getName() {
		return name;
	}

	public String getPwd_no() {
		return pwd_no;
	}

	public String getPwd_type() {
		return pwd_type;
	}

	public String getPwd_user_id() {
		return pwd_user_id;
	}

	public String getPwd_user_mobile() {
		return pwd_user_mobile;
	}

	public String getPwd_user_name() {
		return pwd_user_name;
	}

	public String getShow_text() {
		return show_text;
	}

	public String getStatus() {
		return status;
	}

	public String getValid_time_end() {
		return valid_time_end;
	}

	public String getValid_time_start() {
		return valid_time_start;
	}

	public void setCreated_by(String created_by) {
		this.created_by = created_by;
	}

	public void setCreated_by_name(String created_by_name) {
		this.created_by_name = created_by_name;
	}

	public void setCreated_time(String created_time) {
		this.created_time = created_time;
	}

	/**
	 * fastjson fills each field through these setters from the JSON key of the same name.
	 */
	public void setData(List<PwdBean> data) {
		this.data = data;
	}

	public void setLock_id(String lock_id) {
		this.lock_id = lock_id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPwd_no(String pwd_no) {
		this.pwd_no = pwd_no;
	}

	public void setPwd_type(String pwd_type) {
		this.pwd_type = pwd_type;
	}

	public void setPwd_user_id(String pwd_user_id) {
		this.pwd_user_id = pwd_user_id;
	}

	public void setPwd_user_mobile(String pwd_user_mobile) {
		this.pwd_user_mobile = pwd_user_mobile;
	}

	public void setPwd_user_name(String pwd_user_name) {
		this.pwd_user_name = pwd_user_name;
	}

	public void setShow_text(String show_text) {
		this.show_text = show_text;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setValid_time_end(String valid_time_end) {
		this.valid_time_end = valid_time_end;
	}

	public void setValid_time_start(String valid_time_start) {
		this.valid_time_start = valid_time_start;
	}

}
