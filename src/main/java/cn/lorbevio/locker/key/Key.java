/*
 * Holds one lock authorization record for the current user. The static parse builds keys from a
 * server JSON array, and the instance parse fills a single key from one JSON object. The xutils
 * annotations let the record be stored in a local table. The address is encoded with the current
 * user id in setAddress and decoded with the user id current at read time in getAddress, so both
 * depend on LockManager's user at call time. Setter sends an address change to the server and
 * copies the new values into this key only after the server accepts them.
 */
package cn.lorbevio.locker.key;

import android.text.TextUtils;

import cn.lorbevio.base.NoProguardClass;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.old.AccountManager;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.LockHelper;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.Comparator;

public class Key extends NoProguardClass {

    /**
     * Role values produced by both parse methods. auth_type "20" gives TYPE_OWNER. auth_type "30",
     * or a missing auth_type, gives TYPE_MANAGER when allow_auth is "Y" and TYPE_NORMAL otherwise.
     * Any other auth_type leaves the type at -1.
     */
    public static final int TYPE_OWNER = 1;
    public static final int TYPE_MANAGER = 2;
    public static final int TYPE_NORMAL = 3;

    @Id
    private String keyId;
    private String keyName;
    private String authId;
    private String lockerId;
    private String lockerName;
    private String lockerNo;
    private String lockerComment;
    private String lockerUserId;
    private long endTime;
    private long startTime;
    private int type;
    /**
     * Stays -1 until a parse sets it. fastjson's getIntValue returns 0 for a missing field, so a
     * parsed key with no "power" reads 0, not -1.
     */
    private int lockerPower = -1;
    private String description;
    private String regionCode;
    private String address;
    private String houseCode;
    private String houseId;
    private String roomCode;
    @Transient
    private String remarkUserName;
    private String doorType;
    private String installType;
    private String mobile;
    private String defaultFlag;

    /**
     * Neither parse method sets this field, so it keeps whatever value was assigned directly
     * through setLockerMac.
     */
    private String lockerMac;// 设备MAC地址

    private byte[] data;

    private int rssi_node_rcv;

    private long unlockTime = 0;

    /**
     * Neither parse method sets these two versions, so they stay -1 unless their setters are
     * called. lockerType is always overwritten by both parse methods.
     */
    private short swVersion = -1;
    private short hwVersion = -1;
    private short lockerType = -1;


    public static final String  KEY_TABLE_NAME = "cn.lorbevio.locker.key.Key";
    /**
     * Returns null for a null array, otherwise a list that may be empty. An entry is skipped when
     * LockHelper rejects its lock_kind and type, or when it has no usable id. An exception inside
     * one entry is printed and only that entry is dropped, so the rest of the array is still
     * parsed.
     */
    public static ArrayList<Key> parse(JSONArray array) {
        if (array == null) return null;
        ArrayList<Key> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                String lock_kind = json.getString("lock_kind");
                short type = json.getShortValue("type");
                if(!LockHelper.isSupportedLockType(lock_kind,type)){
                    continue;
                }
                String id = json.getString("lock_id");
                // When lock_id is null or empty, user_id is used as the id instead.
                if(id==null||id.isEmpty()){
                    id = json.getString("user_id");
                }else if(id.isEmpty()){
                    id = json.getString("id");
                }
                if(TextUtils.isEmpty(id)){
                    continue;
                }
                Key key;
                // If KeyManager already holds a key with this id, that same object is updated and
                // returned. Fields the JSON does not touch, such as lockerMac or unlockTime, keep
                // their earlier values. Changes made here are also visible through KeyManager. The
                // one id is written into authId, keyId and lockerId.
                key = KeyManager.getInstance().getKeyById(id);
                if(key==null) key = new Key();
                key.setid(id);
                key.setKeyId(id);
                key.setLockerId(id);
                String authType = json.getString("auth_type");
                String allowAuth = json.getString("allow_auth");
                // Example: auth_type "30" with allow_auth "N" gives TYPE_NORMAL, and auth_type
                // "10" leaves -1.
                int state = -1;
                if (TextUtils.isEmpty(authType)) {
                    state = "Y".equals(allowAuth) ? TYPE_MANAGER : TYPE_NORMAL;
                } else if ("20".equals(authType)) {
                    state = TYPE_OWNER;
                } else if ("30".equals(authType)) {
                    state = "Y".equals(allowAuth) ? TYPE_MANAGER : TYPE_NORMAL;
                }
                key.setType(state);

                key.setStartTime(json.getLongValue("auth_time_start"));
                key.setEndTime(json.getLongValue("auth_time_end"));
                key.setLockerName(json.getString("name"));
                key.setLockerNo(json.getString("lock_no"));
                key.setKeyName(json.getString("cname"));
                key.setLockerPower(json.getIntValue("power"));
                key.setRemarkUserName(json.getString("remark_user_name"));
                key.setDefaultFlag(json.getString("default_flag"));
                key.setLockerUserId(json.getString("comu_status"));
                key.setRssi_node_rcv(json.getIntValue("rssi_node_rcv"));
                // A lock_kind of 2 is remapped to 0x10. The lock_kind is used only when "type" is
                // 0, which includes a missing "type" because getShortValue returns 0. Example:
                // type 0 with lock_kind 2 gives lockerType 16, while type 5 gives 5 whatever the
                // lock_kind.
                short lockKind = json.getShortValue("lock_kind");
                if(lockKind==2){
                    lockKind = 0x10;
                }
                if(0 == type){
                    key.setLockerType(lockKind);
                }else{
                    key.setLockerType(type);
                }
                // These optional fields are assigned only when they are non-empty. A cached key
                // therefore keeps its previous address, room, comment and mobile when the server
                // leaves them out. The address passes through setAddress, so it is stored encoded.
                String address = json.getString("address");
                if(!TextUtils.isEmpty(address)) {
                    key.setAddress(address);

                }
                String roomCode = json.getString("room_code");
                if(!TextUtils.isEmpty(roomCode)){
                    key.setRoomCode(roomCode);
                }
                String lockComment = json.getString("remark_name");
                if(!TextUtils.isEmpty(lockComment)){
                    key.setLockerComment(lockComment);
                }
                String mobile = json.getString("mobile");
                if(!TextUtils.isEmpty(mobile)){
                    key.setMobile(mobile);
                }

                list.add(key);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Passes lockerNo through ByteUtils.ipToInt into BleCmd.setLockNo, then returns the bytes that
     * BleCmd.unlock builds.
     */
    public byte[] debugGetDate() {
        BleCmd.setLockNo(ByteUtils.ipToInt(getLockerNo()));
        return BleCmd.unlock();
    }

    /**
     * Decodes the stored value with the user id that LockManager reports now. setAddress encodes
     * with that same source.
     */
    public String getAddress() {
        String uId = LockManager.getInstance().getUserId();
        return AccountManager.decodeData(uId, address);
    }

    public byte[] getData() {
        return data;
    }

    public String getDefaultFlag() {
        return defaultFlag;
    }

    public String getDescription() {
        return description;
    }

    public String getDoorType() {
        return doorType;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getHouseCode() {
        return houseCode;
    }

    public String getHouseId() {
        return houseId;
    }

    public short getHwVersion() {
        return hwVersion;
    }

    /**
     * Returns authId, not keyId. Only setid writes authId, which the static parse does and the
     * instance parse does not.
     */
    public String getId() {
        return authId;
    }

    public String getInstallType() {
        return installType;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyName() {
        return keyName;
    }

    /**
     * Returns whole days until endTime, with a floor of 1. Example: endTime 2.5 days ahead gives
     * 216000 seconds, then 2 days. A key that has already expired gives a negative count, which
     * Math.max raises to 1.
     */
    public int getLeftTime() {
        long diff = endTime - System.currentTimeMillis();
        diff /= 1000;
        int days = (int) diff / 24 / 60 / 60;
        return Math.max(1, days);
    }
    public String getLockerComment() {
        return lockerComment;
    }

    public String getLockerId() {
        return lockerId;
    }

    public String getLockerMac() {
        return lockerMac;
    }

    public String getLockerName() {
        return lockerName;
    }

    public String getLockerNo() {
        return lockerNo;
    }

    public int getLockerPower() {
        return lockerPower;
    }

    public short getLockerType() {
        return lockerType;
    }

    public String getLockerUserId() {
        return lockerUserId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getRemarkUserName() {
        return remarkUserName;
    }

    public String getRoomCode() {
        return roomCode;
    }

    public int getRssi_node_rcv() {
        return rssi_node_rcv;
    }

    public long getStartTime() {
        return startTime;
    }

    public short getSwVersion() {
        return swVersion;
    }

    public int getType() {
        return type;
    }

    public long getUnlockTime() {
        return unlockTime;
    }

    /**
     * Unlike the static parse, this applies no lock-type filter and no user_id fallback, and it
     * leaves authId alone. It overwrites every listed field unconditionally, including with null
     * when a field is absent. lockerType is taken straight from "type", with no lock_kind remap.
     */
    public void parse(JSONObject json) {
        setKeyId(json.getString("lock_id"));
        setLockerId(json.getString("lock_id"));
        setLockerName(json.getString("name"));
        setLockerNo(json.getString("lock_no"));
        setLockerPower(json.getIntValue("power"));


        String authType = json.getString("auth_type");
        String allowAuth = json.getString("allow_auth");
        String defaultFlag = json.getString("default_flag");

        int state = -1;
        if ("20".equals(authType)) {//户主
            // The values 1, 2 and 3 are TYPE_OWNER, TYPE_MANAGER and TYPE_NORMAL. The
            // empty-auth_type check below comes after this chain, but the chain only matches "20"
            // or "30", so the order does not change the result.
            state = 1;
        } else if ("30".equals(authType)) {
            state = "Y".equals(allowAuth) ? 2 : 3;
        }
        if (TextUtils.isEmpty(authType)) {//使用allow_auth 判断权限，Y表示管理员
            state = "Y".equals(allowAuth) ? 2 : 3;
        }
        setType(state);

        setLockerUserId(json.getString("comu_status"));
        setStartTime(json.getLongValue("auth_time_start"));
        setEndTime(json.getLongValue("auth_time_end"));
        setLockerComment(json.getString("remark_name"));
        setDescription(json.getString("description"));
        setRegionCode(json.getString("region_code"));
        setAddress(json.getString("address"));
        setHouseCode(json.getString("house_code"));
        setHouseId(json.getString("house_id"));
        setRoomCode(json.getString("room_code"));
        setDoorType(json.getString("door_type"));
        setInstallType(json.getString("install_type"));
        setRemarkUserName(json.getString("remark_user_name"));
        setDefaultFlag(json.getString("default_flag"));
        setLockerType(json.getShortValue("type"));
    }

    public void print() {
        Logger.debug("=======key=========");
        Logger.debug("  key id:" + keyId);
        Logger.debug("  key id:" + lockerId);
        Logger.debug("  key id:" + lockerName);
        Logger.debug("  key id:" + lockerNo);
        Logger.debug("  key id:" + type);
        Logger.debug("  key id:" + startTime);
        Logger.debug("  key id:" + endTime);
        Logger.debug("  key id:" + lockerPower);

    }

    /**
     * Stores the encoded value, not the plain text. Read it back through getAddress, which decodes
     * with the current user id.
     */
    public void setAddress(String address) {
        String uId = LockManager.getInstance().getUserId();
        this.address = AccountManager.encodeData(uId, address, false);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDefaultFlag(String defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDoorType(String doorType) {
        this.doorType = doorType;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setHouseCode(String houseCode) {
        this.houseCode = houseCode;
    }

    public void setHouseId(String houseId) {
        this.houseId = houseId;
    }

    public void setHwVersion(short hwVersion) {
        this.hwVersion = hwVersion;
    }

    public void setInstallType(String installType) {
        this.installType = installType;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setLockerComment(String lockerComment) {
        this.lockerComment = lockerComment;
    }

    public void setLockerId(String lockerId) {
        this.lockerId = lockerId;
    }

    public void setLockerMac(String lockerMac) {
        this.lockerMac = lockerMac;
    }

    public void setLockerName(String lockerName) {
        this.lockerName = lockerName;
    }

    public void setLockerNo(String lockerNo) {
        this.lockerNo = lockerNo;
    }

    public void setLockerPower(int lockerPower) {
        this.lockerPower = lockerPower;
    }

    public void setLockerType(short lockerType) {
        this.lockerType = lockerType;
    }

    public void setLockerUserId(String lockerUserId) {
        this.lockerUserId = lockerUserId;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void setRemarkUserName(String remarkUserName) {
        this.remarkUserName = remarkUserName;
    }

    public void setRoomCode(String roomCode) {
        this.roomCode = roomCode;
    }

    public void setRssi_node_rcv(int rssi_node_rcv) {
        this.rssi_node_rcv = rssi_node_rcv;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setSwVersion(short swVersion) {
        this.swVersion = swVersion;
    }

    /**
     * No range check is made, so -1 from an unmatched auth_type is stored as is.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setUnlockTime(long unlockTime) {
        this.unlockTime = unlockTime;
    }

    /**
     * Writes authId, which getId returns, and leaves keyId unchanged.
     */
    public void setid(String id) {
        this.authId = id;
    }


    @Override
    public String toString() {
        return "Key{" + "keyId='" + keyId + '\'' +
                ", lockerId='" + lockerId + '\'' +
                ", lockerUserId='" + lockerUserId + '\'' +
                ", lockerNo='" + lockerNo + '\'' +
                ", lockerName='" + lockerName + '\'' +
                ", lockerType='" + lockerType + '\'' +
                '}';
    }

    /**
     * Orders keys numerically when both keyIds parse as Integer, and otherwise compares them as
     * strings. Example: "9" sorts before "10". Comparing "a1" with "10" falls back to string
     * order, so "a1" comes after "10". A null keyId on the first key makes the fallback throw as
     * well.
     */
    public static class KeyComparator implements Comparator<Key> {

        @Override
        public int compare(Key o1, Key o2) {
            try {
                return Integer.valueOf(o1.getKeyId()).compareTo(Integer.valueOf(o2.getKeyId()));
            } catch (Exception e) {
                return o1.getKeyId().compareTo(o2.getKeyId());
            }
        }
    }

    /**
     * Saves this lock's settings on the server.
     */
    public Setter getSetter() {
        // Each call returns a new Setter bound to this key. The Setter holds no state of its own.
        return new Setter();
    }

    public class Setter {

        /**
         * lock/edit.do op_type 1. The callback gets onCallback(what, 0, reply) when the server
         * took the address, which this key then keeps, and onCallback(what, 1, message) otherwise.
         */
        public void setAddress(String lockerId, final String regionCode, final String address, final ResponseCallback callback) {
            // The lock_id sent to the server comes from the lockerId argument, not from this key.
            // The region and address from the arguments are the values copied into Key.this on
            // success.
            RequestParams params = new RequestParams();
            params.addBodyParameter("lock_id", lockerId);
            params.addBodyParameter("op_type", "1");
            params.addBodyParameter("region_code", regionCode);
            params.addBodyParameter("address", address);
            ApiClient.request(ApiUrls.LOCK_ADDRESS, params, new ResponseCallback() {
                @Override
                public void onCallback(int what, int result, Object ret) {
                    // A result of 0 means ret is the raw response string. Only the code "HH0000",
                    // matched case-insensitively, counts as success. The region and address are
                    // stored before the callback runs, so the callback already sees the new
                    // values. On failure, the callback gets the server message when the reply was
                    // parsed, and the raw ret otherwise. The callback must not be null.
                    ApiResponse response = result == 0 ? new ApiResponse((String) ret) : null;
                    if (response != null && "HH0000".equalsIgnoreCase(response.getCode())) {
                        Key.this.setRegionCode(regionCode);
                        Key.this.setAddress(address);
                        callback.onCallback(what, 0, ret);
                    } else {
                        callback.onCallback(what, 1, response != null ? response.getMessage() : ret);
                    }
                }
            });
        }
    }
}
