/*
 * Holds one key record with its validity window and display names, parsed from server JSON. The
 * static parse turns an array into a list; it returns null when the array itself is null and skips
 * any element whose reading throws. The instance parse fills an existing object from one JSON
 * object. The door name accessors read and write the lockerName field.
 */
package cn.lorbevio.locker.key;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;

import java.util.ArrayList;

import cn.lorbevio.base.BaseEntity;

public class DoorList extends BaseEntity {

    /**
     * 业主
     */
    public static final int TYPE_OWNER = 1;

    /**
     * 管理员
     */
    public static final int TYPE_MANAGER = 2;

    /**
     * 普通用户用户
     */
    public static final int TYPE_NORMAL = 3;

    /**
     * The table name is the fully qualified class name.
     */
    public static final String KEY_TABLE_NAME = DoorList.class.getName();

    /**
     * keyId is the database id, while remarkUserName is marked transient and so is left out of
     * storage.
     */
    @Id
    private String keyId;

    @Transient
    private String remarkUserName;

    private int type;

    private String lockerId;

    private String lockerName;

    private String lockerNo;

    private String address;

    private String mobile;

    private String lockerMac;

    private String lockerComment;

    private long endTime;
    private long startTime;

    private String keyName;

    /**
     * Defaults to -1 rather than 0.
     */
    private int lockerPower = -1;

    private String lockerUserId;

    private byte[] data;

    /**
     * Missing valid_time_start or valid_time_end values read as 0 through getLongValue, and a
     * missing or empty name or remark name leaves that field null. An element whose reading throws
     * is printed and dropped, so the list can be shorter than the array.
     */
    public static ArrayList<DoorList> parse(JSONArray jsonArray) {
        ArrayList<DoorList> result = null;
        if (jsonArray != null) {
            result = new ArrayList<DoorList>();
            for (int i = 0; i < jsonArray.size(); i++) {
                try {
                    DoorList k = new DoorList();

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    k.setKeyId(jsonObject.getString("id"));
                    k.setStartTime(jsonObject.getLongValue("valid_time_start"));
                    k.setEndTime(jsonObject.getLongValue("valid_time_end"));
                    String name = jsonObject.getString("name");
                    if (!TextUtils.isEmpty(name)) {
                        k.setDoorName(name);
                    }
                    String remarkUserName = jsonObject.getString("remark_name");
                    if (!TextUtils.isEmpty(remarkUserName)) {
                        k.setRemarkUserName(remarkUserName);
                    }

                    result.add(k);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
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
     * Unlike the static parse, this sets the remark name even when it is null or empty, and it
     * leaves the door name untouched.
     */
    public void parse(JSONObject jsonObject) {
        setKeyId(jsonObject.getString("id"));
        setRemarkUserName(jsonObject.getString("remark_name"));
        setStartTime(jsonObject.getLongValue("valid_time_start"));
        setEndTime(jsonObject.getLongValue("valid_time_end"));
    }

    public void setDoorName(String lockerName) {
        this.lockerName = lockerName;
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
