// Stand-in for the app's cloud (see LockServer): everything the server stored, and the seeding
// helpers tests use to set up users, locks, keys and the rest before the app calls.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Records are JSON objects holding the fields the app reads, under the server's names. Codes,
 * numbers and flags the app's models hold as text are stored as text (the Retrofit client reads
 * numbers as doubles, which would reach a text field as "1.0"). Read them
 * freely in tests; change them through the helpers (or under {@code synchronized (state)}).
 */
public class ServerState {

    /** user_id → {user_id, mobile, name, header_img, role_code}. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** user_id → password as sent at registration. */
    public final Map<String, String> passwords = new HashMap<>();
    /** user_id → phone_sn of the phones the user has signed in on. */
    public final Map<String, Set<String>> phones = new HashMap<>();
    /** account → failed password sign-ins since the last good one. */
    public final Map<String, Integer> failedLogins = new HashMap<>();
    /** access_token → {access_token, user_id, phone_sn, status: active|replaced|expired|logged_out}. */
    public final Map<String, JSONObject> tokens = new LinkedHashMap<>();
    /** mobile → the last SMS code sent to it. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** sign → the image code it shows ("" until its image was fetched). */
    public final Map<String, String> imageCodes = new LinkedHashMap<>();
    /** lock_id → the lock's fields (lock_no, type, lock_kind, remark_name, versions, power, ...). */
    public final Map<String, JSONObject> locks = new LinkedHashMap<>();
    /** lock_id → the lock's 16-byte secret as uploaded (lock_key). */
    public final Map<String, byte[]> lockKeys = new HashMap<>();
    /** Keys: {lock_id, user_id, auth_type 20 owner|30 member, allow_auth, auth_time_start/end, ...}. */
    public final List<JSONObject> auths = new ArrayList<>();
    /** Lock passwords: {id, lock_id, pwd_no, pwd_text, name, pwd_type, pwd_user_id, status 00|10|99, ...}. */
    public final List<JSONObject> pwds = new ArrayList<>();
    /** Cards (kind card) and fingerprints (kind finger): {id, lock_id, kind, name, key, pwd_no, status, ...}. */
    public final List<JSONObject> devices = new ArrayList<>();
    /** Unlock records: {id, lock_id, op_time, op_way, pwd_no, open_user_id, user_name, user_mobile}. */
    public final List<JSONObject> openHistory = new ArrayList<>();
    /** Power reports: {lock_id, power, time}. */
    public final List<JSONObject> powerHistory = new ArrayList<>();
    /** Push messages: {id, lock_id, type, op_time, content: {msg, op_time}}. */
    public final List<JSONObject> notifications = new ArrayList<>();
    /** How far the server's clock (common/server/timestamp.do) runs ahead of this machine's. */
    public volatile long clockOffsetMillis;
    /** lock_id → voice settings; lock_id → push settings; lock_no → push switch. */
    public final Map<String, JSONObject> voiceConfigs = new HashMap<>();
    public final Map<String, JSONObject> pushConfigs = new HashMap<>();
    public final Map<String, JSONObject> pushSwitches = new HashMap<>();
    /** "type/hardware_version" → firmware offered: {software_version, donwload_url, vlidate_code, ...}. */
    public final Map<String, JSONObject> firmware = new HashMap<>();
    /** path → bytes served as files (firmware images, uploaded headers, the share image). */
    public final Map<String, byte[]> files = new HashMap<>();
    /** What common/app/support_status answers. */
    public String supportStatus = "1";
    /** The app version offered (null: none published). */
    public JSONObject appVersion;
    /** Splash adverts: {url, link_url}. */
    public final List<JSONObject> ads = new ArrayList<>();
    /** Gateways (nodes): {node_id, node_no, remark_name, user_id, status, ...}. */
    public final List<JSONObject> nodes = new ArrayList<>();
    /** Organisations and work orders, for the lock and gateway remove screens. */
    public final List<JSONObject> orgs = new ArrayList<>();
    public final List<JSONObject> works = new ArrayList<>();
    /** Installer ids accepted by the installer page. */
    public final Set<String> installerIds = new HashSet<>();
    /** Repair requests and other uploads: {path, params, files}. */
    public final List<JSONObject> uploads = new ArrayList<>();
    /** STS credentials issued for the log store: {access_key_id, access_key_secret, security_token, expiration}. */
    public final List<JSONObject> stsCredentials = new ArrayList<>();
    /** Log groups the app uploaded to the log store (the JSON it sent, inflated). */
    public final List<String> logs = new ArrayList<>();
    /** Lock commands issued (filled through CommandArea): {lock_id, op_type, command_val, ...}. */
    public final List<JSONObject> commands = new ArrayList<>();

    final Random random = new Random();

    public ServerState() {
        byte[] page = "<html><body><h1>Help</h1></body></html>".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        files.put("qa/flock.html", page);
        files.put("flm/qa/block.html", page);
        files.put("flm/share/app_logo.png", SystemArea.png(48, 48, 0x3F7FBF));
    }
    private int nextId = 10001;

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** A random code of that many digits. */
    public String digits(int count) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < count; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    // ---- seeding helpers ----------------------------------------------------------------------

    /** Registers a user as common/user/register would; returns the user_id. */
    public synchronized String registerUser(String mobile, String password) {
        if (userByMobile(mobile) != null) {
            throw new IllegalStateException("registered already: " + mobile);
        }
        JSONObject user = new JSONObject(true);
        String userId = newId();
        user.put("user_id", userId);
        user.put("mobile", mobile);
        user.put("account", mobile);
        user.put("name", mobile);
        user.put("header_img", "");
        user.put("role_code", "1");
        users.put(userId, user);
        passwords.put(userId, password);
        return userId;
    }

    /** Signs the user in as a login from phone_sn would; returns the access_token. */
    public synchronized String signIn(String userId, String phoneSn) {
        for (JSONObject token : tokens.values()) {
            if (userId.equals(token.getString("user_id")) && "active".equals(token.getString("status"))
                    && phoneSn != null && !phoneSn.equals(token.getString("phone_sn"))) {
                token.put("status", "replaced");
            }
        }
        JSONObject token = new JSONObject(true);
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        token.put("access_token", accessToken);
        token.put("user_id", userId);
        token.put("phone_sn", phoneSn);
        token.put("status", "active");
        tokens.put(accessToken, token);
        if (phoneSn != null) {
            phones.computeIfAbsent(userId, k -> new HashSet<>()).add(phoneSn);
        }
        return accessToken;
    }

    /** Makes the token time out (the app then reads CM0002, or HH1006 from token/checktoken). */
    public synchronized void expireToken(String accessToken) {
        tokens.get(accessToken).put("status", "expired");
    }

    /**
     * Adds a lock owned by the user (auth_type 20), as lock/add.do would; key is the lock's 16-byte
     * secret (may be null). Returns the lock_id.
     */
    public synchronized String addLock(String ownerUserId, String lockNo, int type, byte[] key) {
        return addLock(ownerUserId, lockNo, type, "1", key);
    }

    public synchronized String addLock(String ownerUserId, String lockNo, int type, String lockKind, byte[] key) {
        JSONObject lock = new JSONObject(true);
        String lockId = newId();
        lock.put("lock_id", lockId);
        lock.put("id", lockId);
        lock.put("lock_no", lockNo);
        lock.put("name", lockNo);
        lock.put("remark_name", lockNo);
        lock.put("type", type);
        lock.put("lock_kind", lockKind);
        lock.put("hardware_version", "1");
        lock.put("software_version", "1");
        lock.put("power", 100);
        lock.put("power_update_time", System.currentTimeMillis());
        lock.put("comu_status", "00");
        lock.put("rssi_node_rcv", "0");
        lock.put("door_status", "1");
        lock.put("lock_status", "0");
        lock.put("anti_lock_status", "0");
        lock.put("lock_bias_status", "0");
        lock.put("aline_time_status", "N");
        lock.put("install_type", "0");
        lock.put("door_type", "0");
        lock.put("region_code", "");
        lock.put("address", "");
        lock.put("room_code", "");
        lock.put("house_code", "");
        lock.put("house_id", "");
        lock.put("description", "");
        lock.put("wifi_name", "");
        lock.put("mac", "");
        lock.put("status", "01");
        lock.put("owner_id", ownerUserId);
        lock.put("created_time", System.currentTimeMillis());
        locks.put(lockId, lock);
        if (key != null) {
            lockKeys.put(lockId, key.clone());
        }
        addKey(lockId, ownerUserId, "20", "Y", 0, 0, null);
        return lockId;
    }

    /** Gives the user a member's key to the lock (auth_type 30); returns the key record. */
    public synchronized JSONObject addMember(String lockId, String userId, boolean allowAuth, long start, long end) {
        return addKey(lockId, userId, "30", allowAuth ? "Y" : "N", start, end, locks.get(lockId).getString("owner_id"));
    }

    JSONObject addKey(String lockId, String userId, String authType, String allowAuth, long start, long end, String fromUserId) {
        JSONObject auth = new JSONObject(true);
        auth.put("id", newId());
        auth.put("lock_id", lockId);
        auth.put("user_id", userId);
        auth.put("rcv_id", userId);
        auth.put("auth_type", authType);
        auth.put("allow_auth", allowAuth);
        auth.put("allow_custom_pwd", "Y");
        auth.put("allow_operate_pwd", "Y");
        auth.put("auth_time_start", start);
        auth.put("auth_time_end", end);
        auth.put("remark_user_name", users.get(userId).getString("name"));
        auth.put("default_flag", "N");
        auth.put("from_user_id", fromUserId);
        auth.put("from_user_name", fromUserId == null ? "" : users.get(fromUserId).getString("name"));
        auths.add(auth);
        return auth;
    }

    /** Adds a password the lock holds; type 0 function, 1 one-time, 3 period, 4 custom. */
    public synchronized JSONObject addPassword(String lockId, String userId, int pwdNo, String pwdText, int pwdType, long start, long end) {
        JSONObject pwd = new JSONObject(true);
        pwd.put("id", newId());
        pwd.put("lock_id", lockId);
        pwd.put("pwd_no", String.valueOf(pwdNo));
        pwd.put("pwd_text", pwdText);
        pwd.put("name", "");
        pwd.put("pwd_type", String.valueOf(pwdType));
        JSONObject user = userId == null ? null : users.get(userId);
        pwd.put("pwd_user_id", userId);
        pwd.put("pwd_user_name", user == null ? "" : user.getString("name"));
        pwd.put("pwd_user_mobile", user == null ? "" : user.getString("mobile"));
        pwd.put("valid_time_start", start);
        pwd.put("valid_time_end", end);
        pwd.put("created_time", System.currentTimeMillis());
        pwd.put("v_time", 0);
        pwd.put("status", "00");
        pwds.add(pwd);
        return pwd;
    }

    /** Adds a door card (kind "card") or a fingerprint (kind "finger") the lock holds. */
    public synchronized JSONObject addDevice(String lockId, String kind, String key, int pwdNo, String name, String deviceUserId) {
        JSONObject device = new JSONObject(true);
        device.put("id", newId());
        device.put("device_id", device.getString("id"));
        device.put("lock_id", lockId);
        device.put("kind", kind);
        device.put("key", key);
        device.put("pwd_no", String.valueOf(pwdNo));
        device.put("name", name);
        device.put("remark_name", name);
        device.put("device_user_id", deviceUserId);
        device.put("valid_time_start", 0L);
        device.put("valid_time_end", 0L);
        device.put("status", "00");
        devices.add(device);
        return device;
    }

    /** An unlock record; op_way 0 is an unlock from the app (then openUserId is the user). */
    public synchronized JSONObject addOpenRecord(String lockId, long opTime, String openUserId, int pwdNo, int opWay) {
        JSONObject record = new JSONObject(true);
        record.put("id", newId());
        record.put("lock_id", lockId);
        record.put("lock_no", locks.get(lockId).getString("lock_no"));
        record.put("op_time", opTime);
        record.put("op_way", String.valueOf(opWay));
        record.put("pwd_no", String.valueOf(pwdNo));
        record.put("open_user_id", openUserId);
        JSONObject user = openUserId == null ? null : users.get(openUserId);
        record.put("user_name", user == null ? "" : user.getString("name"));
        record.put("user_mobile", user == null ? "" : user.getString("mobile"));
        openHistory.add(record);
        return record;
    }

    public synchronized JSONObject addNotification(String lockId, String type, String msg, long opTime) {
        JSONObject content = new JSONObject(true);
        content.put("msg", msg);
        content.put("content", msg);
        content.put("op_time", opTime);
        content.put("lock_id", lockId);
        JSONObject notification = new JSONObject(true);
        notification.put("id", newId());
        notification.put("lock_id", lockId);
        notification.put("type", type);
        notification.put("op_time", opTime);
        notification.put("msg", msg);
        notification.put("content", content);
        notifications.add(notification);
        return notification;
    }

    /** Offers firmware for locks of that type and hardware version; the image is served at its donwload_url. */
    public synchronized JSONObject publishFirmware(int type, String hardwareVersion, String softwareVersion, byte[] image) {
        String path = "files/firmware/" + type + "_" + hardwareVersion + "_" + softwareVersion + ".bin";
        files.put(path, image);
        JSONObject info = new JSONObject(true);
        info.put("type", type);
        info.put("hardware_version", hardwareVersion);
        info.put("hardware_type", String.valueOf(type));
        info.put("software_version", softwareVersion);
        info.put("path", path);
        info.put("file_name", path.substring(path.lastIndexOf('/') + 1));
        info.put("vlidate_code", md5Hex(image));
        info.put("validate_code", md5Hex(image));
        // the check code the lock is sent after the last packet: the image digest's first four bytes
        info.put("validate_key", md5Hex(image).substring(0, 8));
        info.put("description", "");
        info.put("upgrade_way", java.util.Arrays.asList("4"));
        firmware.put(type + "/" + hardwareVersion, info);
        return info;
    }

    /**
     * Offers an app version (its code is the versionCode the app compares; the name, under
     * "version", names the apk): upgradeWays from H, M, S (force_update Y when it holds "H").
     */
    public synchronized JSONObject publishAppVersion(int versionCode, String version, String description, String... upgradeWays) {
        files.put("files/app/app-" + version + ".apk", new byte[]{0x50, 0x4B, 3, 4});
        appVersion = new JSONObject(true);
        appVersion.put("code", versionCode);
        appVersion.put("version_code", versionCode);
        appVersion.put("version", version);
        appVersion.put("version_info", description);
        appVersion.put("description", description);
        appVersion.put("path", "files/app/app-" + version + ".apk");
        appVersion.put("upgrade_ways", java.util.Arrays.asList(upgradeWays));
        appVersion.put("force_update", java.util.Arrays.asList(upgradeWays).contains("H") ? "Y" : "N");
        return appVersion;
    }

    /** A splash advert of that type ("entry"): image url and the page it opens. */
    public synchronized JSONObject addAd(String type, String url, String linkUrl) {
        JSONObject ad = new JSONObject(true);
        ad.put("id", newId());
        ad.put("type", type);
        ad.put("url", url);
        ad.put("link_url", linkUrl);
        ads.add(ad);
        return ad;
    }

    /** A gateway the user added, as gateway/node_add.do would. */
    public synchronized JSONObject addGateway(String userId, String nodeNo, String remarkName) {
        JSONObject node = new JSONObject(true);
        node.put("id", newId());
        node.put("node_id", node.getString("id"));
        node.put("node_no", nodeNo);
        node.put("node_kind", "1");
        node.put("remark_name", remarkName);
        node.put("region_code", "");
        node.put("address", "");
        node.put("comu_status", "00");
        node.put("wifi_rssi", 0);
        node.put("house_code", "");
        node.put("house_id", "");
        node.put("operator_code", "");
        node.put("user_id", userId);
        nodes.add(node);
        return node;
    }

    // ---- reading --------------------------------------------------------------------------------

    public synchronized JSONObject userByMobile(String mobile) {
        for (JSONObject user : users.values()) {
            if (user.getString("mobile").equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    /** The last SMS code sent to the mobile (null when none). */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The code the image of that sign shows (null before the image was fetched). */
    public synchronized String imageCode(String sign) {
        String code = imageCodes.get(sign);
        return code == null || code.isEmpty() ? null : code;
    }

    /** The code of the image fetched last. */
    public synchronized String lastImageCode() {
        String last = null;
        for (String code : imageCodes.values()) {
            if (!code.isEmpty()) {
                last = code;
            }
        }
        return last;
    }

    /** The user's key to the lock (null when none). */
    public synchronized JSONObject auth(String lockId, String userId) {
        for (JSONObject auth : auths) {
            if (auth.getString("lock_id").equals(lockId) && auth.getString("user_id").equals(userId)) {
                return auth;
            }
        }
        return null;
    }

    public synchronized List<JSONObject> authsOf(String lockId) {
        return where(auths, "lock_id", lockId);
    }

    /** The records of the list whose field holds that value. */
    public static List<JSONObject> where(List<JSONObject> records, String field, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : records) {
            if (value != null && value.equals(record.getString(field))) {
                found.add(record);
            }
        }
        return found;
    }

    public static JSONObject first(List<JSONObject> records, String field, String value) {
        List<JSONObject> found = where(records, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The lock's secret as the app uploads it (Base64), or null. */
    public synchronized String lockKeyBase64(String lockId) {
        byte[] key = lockKeys.get(lockId);
        return key == null ? null : Base64.getEncoder().encodeToString(key);
    }

    /** Removes the lock and all that hangs on it. */
    synchronized void removeLock(String lockId, boolean clearRecords) {
        locks.remove(lockId);
        lockKeys.remove(lockId);
        auths.removeAll(where(auths, "lock_id", lockId));
        pwds.removeAll(where(pwds, "lock_id", lockId));
        devices.removeAll(where(devices, "lock_id", lockId));
        voiceConfigs.remove(lockId);
        pushConfigs.remove(lockId);
        if (clearRecords) {
            openHistory.removeAll(where(openHistory, "lock_id", lockId));
            notifications.removeAll(where(notifications, "lock_id", lockId));
        }
    }

    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
