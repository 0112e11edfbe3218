/*
 * Key record for a door, filled from fastjson data: the static parse turns an array of key objects
 * into a list, and the instance parse fills one record from a single object. Only the key id,
 * validity start and end, remark name and door name have accessors here. The door name is kept in
 * the lockerName field. The other locker fields are declared but not read or written in this
 * class.
 */
package cn.lorbevio.locker.old.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class DoorList {
    /**
     * Values 1 to 3 name the kinds of key holder that the type field distinguishes.
     */
    public static final int TYPE_OWNER = 1;
    public static final int TYPE_MANAGER = 2;
    public static final int TYPE_NORMAL = 3;

    public static final String KEY_TABLE_NAME = "cn.lorbevio.locker.old.bean.DoorList";

    private int type;
    private String keyId;
    private long startTime;
    private long endTime;
    private String remarkUserName;
    private String keyName;
    private String address;
    private String lockerId;
    private String lockerName;
    private String lockerMac;
    /**
     * Starts at -1 instead of Java's default 0.
     */
    private int lockerPower = -1;
    private String lockerNo;
    private String lockerComment;
    private String mobile;
    private byte[] data;
    private String lockerUserId;

    /**
     * Returns null for a null array and an empty list for an empty one. Each element that throws
     * while being read is printed and skipped, so the result can be shorter than the input.
     * Missing time keys read as 0 through getLongValue.
     */
    public static ArrayList<DoorList> parse(JSONArray list) {
        if (list != null) {
            ArrayList<DoorList> result = new ArrayList<DoorList>();
            for (int i = 0; i < list.size(); i++) {
                try {
                    DoorList item = new DoorList();
                    JSONObject obj = list.getJSONObject(i);
                    item.setKeyId(obj.getString("id"));
                    item.setStartTime(obj.getLongValue("valid_time_start"));
                    item.setEndTime(obj.getLongValue("valid_time_end"));
                    String name = obj.getString("name");
                    // A null or empty name leaves the field null rather than set to an empty
                    // string. The same holds for remark_name below.
                    if(!TextUtils.isEmpty(name)) {
                        item.setDoorName(name);
                    }
                    name = obj.getString("remark_name");
                    if (!TextUtils.isEmpty(name)) {
                        item.setRemarkUserName(name);
                    }

                    result.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
        return null;
    }

    public String getDoorName() {
        return lockerName;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getRemarkUserName() {
        return remarkUserName;
    }

    public long getStartTime() {
        return startTime;
    }
    /**
     * Unlike the static parse, this copies remark_name even when it is empty or missing and never
     * reads "name". obj must not be null.
     */
    public void parse(JSONObject obj) {
        setKeyId(obj.getString("id"));
        setRemarkUserName(obj.getString("remark_name"));
        setStartTime(obj.getLongValue("valid_time_start"));
        setEndTime(obj.getLongValue("valid_time_end"));

    }
    public void setDoorName(String doorName) {
        this.lockerName = doorName;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setRemarkUserName(String remarkUserName) {
        this.remarkUserName = remarkUserName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
