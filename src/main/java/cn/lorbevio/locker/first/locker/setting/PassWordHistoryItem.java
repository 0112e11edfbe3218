/*
 * Holds one password-history record, filled from server JSON by the static parse and read by
 * LockerPasswdAdapter. keyId is the xUtils database id, and remarkUserName is marked @Transient,
 * so xUtils does not store it. The door name accessors read and write lockerName.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;

import java.util.ArrayList;

public class PassWordHistoryItem {

    // /** 所有者 */
    public static final int TYPE_OWNER = 1;
    // /** 管理员 */
    public static final int TYPE_MANAGER = 2;
    // /** 普通用户 */
    public static final int TYPE_NORMAL = 3;

    /**
     * Primary key for xUtils database storage, taken from the JSON "id".
     */
    @Id
    private String keyId;

    /**
     * 当前锁名字
     **/
    private String lockerName;

    /**
     * 创建时间
     **/
    private long startTime;
    /**
     * 结束时间
     */
    private long endTime;

    /**
     * 手机号
     **/
    private String mobile;
    /**
     * 是否过期
     **/
    private int expired;
    /**
     * Set only when the JSON user_name is non-empty, so otherwise it stays null.
     */
    @Transient
    private String remarkUserName;

    /**
     * Read from valid_time_left; LockerPasswdAdapter treats it as milliseconds.
     */
    private long validTime;

    public String getRemarkUserName() {
        return remarkUserName;
    }

    public void setRemarkUserName(String remarkUserName) {
        this.remarkUserName = remarkUserName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getExpired() {
        return expired;
    }

    public void setExpired(int expired) {
        this.expired = expired;
    }

    public long getValidTime() {
        return validTime;
    }

    public void setValidTime(long validTime) {
        this.validTime = validTime;
    }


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

    public String getDoorName() {
        return lockerName;
    }

    public void setDoorName(String lockerName) {
        this.lockerName = lockerName;
    }

    /**
     * Fills only the id and the valid_time_start/valid_time_end range; the static parse reads more
     * fields and takes startTime from op_time instead.
     */
    public void parse(JSONObject keyOjb) {
        setKeyId(keyOjb.getString("id"));
        setStartTime(keyOjb.getLongValue("valid_time_start"));
        setEndTime(keyOjb.getLongValue("valid_time_end"));
    }

    /**
     * Returns null for a null array, otherwise a list, possibly empty. Each element is parsed on
     * its own, so an element that throws is logged and left out while the others are kept.
     */
    public static ArrayList<PassWordHistoryItem> parse(JSONArray keyLists) {
        ArrayList<PassWordHistoryItem> keys = null;
        if (keyLists != null) {
            keys = new ArrayList<PassWordHistoryItem>();
            for (int i = 0; i < keyLists.size(); i++) {
                try {
                    PassWordHistoryItem mPassWordHistoryItem = new PassWordHistoryItem();
                    JSONObject keyOjb = keyLists.getJSONObject(i);
                    String id = keyOjb.getString("id");
                    mPassWordHistoryItem.setKeyId(id);
                    mPassWordHistoryItem.setMobile(keyOjb.getString("user_mobile"));
                    // getInteger returns null when expired_status is missing, and unboxing it for
                    // setExpired throws, which drops that element.
                    mPassWordHistoryItem.setExpired(keyOjb.getInteger("expired_status"));
                    mPassWordHistoryItem.setValidTime(keyOjb.getLongValue("valid_time_left"));
                    mPassWordHistoryItem.setStartTime(keyOjb.getLongValue("op_time"));
                    mPassWordHistoryItem.setEndTime(keyOjb.getLongValue("valid_time_end"));
                    String value = keyOjb.getString("user_name");
                    if (!TextUtils.isEmpty(value)) {
                        mPassWordHistoryItem.setRemarkUserName(value);
                    }
                    keys.add(mPassWordHistoryItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return keys;
    }
}
