/*
 * A lock-list entry that is both stored through xUtils DB annotations and built from fastjson
 * data. keyId is the @Id primary key, and remarkUserName is @Transient, so it is not stored. The
 * static parse builds a list from a JSON array and skips any element that throws. The instance
 * parse fills a single entry from one object.
 */
package cn.lorbevio.locker.bean;

import android.text.TextUtils;

import cn.lorbevio.base.BaseBean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;

import java.util.ArrayList;

/**
 * 门锁列表
 * 
 */
public class DoorList extends BaseBean {
	/**用户类型，机主*/
	public static final int TYPE_OWNER = 1;
	/**
	 * 管理员
	 */
	public static final int TYPE_MANAGER = 2;
	/**普通用户*/
	public static final int TYPE_NORMAL = 3;
	public static final String KEY_TABLE_NAME = "cn.lorbevio.locker.bean.DoorList";
	@Id
	private String keyId;
	private long startTime; // 开始时间
	private long endTime; // 结束时间
	/**
	 * It is meant to hold one of the TYPE_ constants, but neither parse method sets it, so parsed
	 * entries keep 0.
	 */
	private int type; // 钥匙类型 1 代表机主 2 代表管理员 3 代表普通用户
	@Transient
	private String remarkUserName; // 锁主备注
	private byte[] data;
	
	private String lockerId;
	private String lockerMac;
	private String lockerName;//name
	private String lockerUserId;
	private String lockerComment;
	private String lockerNo;
	private String keyName;
	private String mobile;
	
	private String address;
	/**锁的电量*/
	private int lockerPower = -1;
	
	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Unlike the static parse, this copies remark_name even when it is empty and never reads name.
	 * fastjson's getLongValue gives 0 for a missing time.
	 */
	public void parse(JSONObject result) {
		setKeyId(result.getString("id"));
		setRemarkUserName(result.getString("remark_name"));
		
		setStartTime(result.getLongValue("valid_time_start"));
		setEndTime(result.getLongValue("valid_time_end"));
	}

	public void setRemarkUserName(String remarkUserName) {
		this.remarkUserName = remarkUserName;
	}

	public String getRemarkUserName() {
		return remarkUserName;
	}
	
	/**
	 * It returns null for a null array and an empty list for an empty one. An element that throws
	 * while being read is printed and skipped, so a 5-element array with one bad element gives 4
	 * entries.
	 */
	public static ArrayList<DoorList> parse(JSONArray jsonArray) {
		ArrayList<DoorList> doors = null;
		if (null != jsonArray) {
			doors = new ArrayList<>();
			for (int i = 0; i < jsonArray.size(); i++) {
				try {
					DoorList doorList = new DoorList();
					JSONObject json = jsonArray.getJSONObject(i);
					doorList.setKeyId(json.getString("id"));
					
					doorList.setStartTime(json.getLongValue("valid_time_start"));
					doorList.setEndTime(json.getLongValue("valid_time_end"));
					String name = json.getString("name");
					// A missing or empty name or remark is not copied, so that field stays null.
					if (!TextUtils.isEmpty(name)) {
						doorList.setDoorName(name);
					}
					String remarkName = json.getString("remark_name");
					if (!TextUtils.isEmpty(remarkName)) {
						doorList.setRemarkUserName(remarkName);
					}
					doors.add(doorList);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return doors;
	}


	public String getDoorName() {
		return lockerName;
	}

	public void setDoorName(String doorName) {
		this.lockerName = doorName;
	}

}
