/*
 * Entity for one member holding a key to a locker, stored through xUtils with keyId as its primary
 * key. The static parse turns a server JSON array into a list of members and maps each entry's
 * auth_type and allow_auth to one of the TYPE constants. The instance parse refreshes only the id
 * and validity window from a single object.
 */
package cn.lorbevio.locker.first.locker;

import android.text.TextUtils;

import cn.lorbevio.base.BaseEntity;
import cn.lorbevio.locker.key.Key;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;

import java.util.ArrayList;

public class KeyMemeber extends BaseEntity {

	/**
	 * Holds the class name of Key, not of this class.
	 */
	public static final String KEY_TABLE_NAME = Key.class.getName();

	@Id
	private String keyId;
	private long startTime;
	private long endTime;
	private String mobile;
	private String lockerName;
	private String lockerId;
	private String lockerNo;
	private String lockerMac;
	private String lockerComment;
	private String keyName;
	/**
	 * Marked Transient so xUtils does not store it; only the array parse fills it.
	 */
	@Transient
	private String remarkUserName;
	private String allowAuth;
	private String AuthType;
	private String lockerUserId;
	private byte[] data;
	
    /**
     * Roles derived by parse; -1 is stored for an unrecognised auth_type.
     */
    public static final int TYPE_OWNER = 1;
    public static final int TYPE_MANAGER = 2;
    public static final int TYPE_NORMAL = 3;
	private int type;

	public static ArrayList<KeyMemeber> parse(JSONArray jsonArray) {

		// Stays null when the input array is null, so callers get null rather than an empty list.
		ArrayList<KeyMemeber> keyMemebers = null;
		if (jsonArray != null) {
		    keyMemebers = new ArrayList<>();
		    for (int i = 0; i < jsonArray.size(); i ++) {
		        // An element whose reading throws is logged and skipped, so the returned list can
		        // be shorter than the array.
		        try {
                    KeyMemeber key = new KeyMemeber();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    key.setKeyId(jsonObject.getString("user_id"));
                    key.setStartTime(jsonObject.getLongValue("auth_time_start"));
                    key.setEndTime(jsonObject.getLongValue("auth_time_end"));
                    key.setMobile(jsonObject.getString("mobile"));
                    String keyName = jsonObject.getString("name");
                    // Empty names are not written, so the field keeps its default null.
                    if (!TextUtils.isEmpty(keyName)) {
                        key.setName(keyName);
                    }
                    keyName = jsonObject.getString("remark_user_name");
                    if (!TextUtils.isEmpty(keyName)) {
                        key.setRemarkUserName(keyName);
                    }
                    String authType = jsonObject.getString("auth_type");
                    String allowAuth = jsonObject.getString("allow_auth");
                    // Example: auth_type "20" gives TYPE_OWNER; "30" or a missing value gives
                    // TYPE_MANAGER with allow_auth "Y", otherwise TYPE_NORMAL; any other code,
                    // such as "10", gives -1. Neither raw value is stored.
                    if (TextUtils.isEmpty(authType)) {
                        key.setType("Y".equals(allowAuth) ? TYPE_MANAGER : TYPE_NORMAL);
                    } else if (authType.equals("20")) {
                        key.setType(TYPE_OWNER);
                    } else if (authType.equals("30")) {
                        key.setType("Y".equals(allowAuth) ? TYPE_MANAGER : TYPE_NORMAL);
                    } else {
                    	key.setType(-1);
                    }
                    keyMemebers.add(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
		return keyMemebers;
	}

	public String getAllowAuth() {
		return allowAuth;
	}

	public String getAuthType() {
		return AuthType;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getKeyId() {
		return keyId;
	}

	public String getMobile() {
		return mobile;
	}

	/**
	 * Returns lockerName, which the array parse fills from the member's "name" field.
	 */
	public String getName() {
		return lockerName;
	}

	public String getRemarkUserName() {
		return remarkUserName;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getType() {
		return type;
	}

	/**
	 * 解析服务器返回的钥匙成员数据
	 */
	public void parse(JSONObject jsonObject) {
		// Reads valid_time_start and valid_time_end rather than the array parse's auth_time keys,
		// and leaves type, mobile and names untouched; a missing time reads as 0.
		setKeyId(jsonObject.getString("user_id"));
		setStartTime(jsonObject.getLongValue("valid_time_start"));
		setEndTime(jsonObject.getLongValue("valid_time_end"));
	}

	public void setAllowAuth(String allowAuth) {
		this.allowAuth = allowAuth;
	}

	public void setAuthType(String authType) {
		AuthType = authType;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setName(String name) {
		lockerName = name;
	}

	public void setRemarkUserName(String remarkUserName) {
		this.remarkUserName = remarkUserName;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setType(int type) {
		this.type = type;
	}

}
