// Stand-in for the app's cloud (see LockServer): locks, keys and members, transfer, gateways.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

/**
 * A lock belongs to the user who added it (auth_type 20); members hold keys given through
 * lock/auth.do (auth_type 30, rcv_id = the member's user_id). Only the owner deletes, resets or
 * transfers a lock; the owner or a member with allow_auth Y gives and takes keys.
 */
final class LockArea {

    private LockArea() {
    }

    static void register(LockServer server) {
        server.route("lock/list.do", LockArea::list);
        server.route("lock/view.do", call -> keyRow(call.state, call.state.auth(call.lock().getString("lock_id"), call.userId())));
        server.route("lock/add.do", LockArea::add);
        server.route("lock/qry_status.do", call -> {
            call.user();
            List<JSONObject> rows = new ArrayList<>();
            for (String lockNo : call.need("lock_nos").split(",")) {
                JSONObject lock = lockByNo(call.state, lockNo.trim());
                JSONObject row = new JSONObject(true);
                row.put("id", lock == null ? null : lock.getString("lock_id"));
                row.put("lock_id", lock == null ? null : lock.getString("lock_id"));
                row.put("lock_no", lockNo.trim());
                row.put("status", lock == null ? "00" : "01");
                rows.add(row);
            }
            return rows;
        });
        server.route("lock/delete.do", call -> {
            JSONObject lock = call.ownLock();
            call.state.removeLock(lock.getString("lock_id"), !"N".equals(call.param("clear_record", "Y")));
            return null;
        });
        server.route("lock/exit_lock.do", call -> {
            JSONObject lock = call.lock();
            JSONObject auth = call.state.auth(lock.getString("lock_id"), call.userId());
            if ("20".equals(auth.getString("auth_type"))) {
                throw Call.fail("U08006", "户主不能退出，请删除锁");
            }
            call.state.auths.remove(auth);
            return null;
        });
        server.route("lock/reset.do", LockArea::reset);
        server.route("lock/update_command.do", call -> {
            JSONObject lock = call.ownLock();
            call.state.lockKeys.put(lock.getString("lock_id"), key(call.need("lock_key")));
            return null;
        });
        server.route("lock/edit.do", LockArea::edit);
        server.route("lock/fav_lock_set.do", call -> {
            JSONObject lock = call.lock();
            String userId = call.userId();
            // op_type 0 makes the lock the default, 1 clears it (first/locker/LockerListAdapter, mvp DeviceFragment)
            boolean set = "0".equals(call.param("op_type", "1"));
            for (JSONObject auth : ServerState.where(call.state.auths, "user_id", userId)) {
                if (set || auth.getString("lock_id").equals(lock.getString("lock_id"))) {
                    auth.put("default_flag", "N");
                }
            }
            if (set) {
                call.state.auth(lock.getString("lock_id"), userId).put("default_flag", "Y");
            }
            return null;
        });
        server.route("lock/transfer.do", LockArea::transfer);
        server.route("lock/remove.do", LockArea::transfer);
        server.route("lock/power_his_upload.do", call -> {
            JSONObject lock = call.lock();
            int power = call.intParam("power", -1);
            if (power < 0) {
                throw Call.fail("CM0010", "参数power不能为空");
            }
            lock.put("power", power);
            lock.put("power_update_time", System.currentTimeMillis());
            JSONObject report = new JSONObject(true);
            report.put("lock_id", lock.getString("lock_id"));
            report.put("power", power);
            report.put("time", System.currentTimeMillis());
            call.state.powerHistory.add(report);
            return null;
        });
        server.route("lock/auth.do", LockArea::auth);
        server.route("lock/auth_edit.do", call -> {
            JSONObject lock = call.managedLock();
            JSONObject auth = member(call, lock, call.need("rcv_id"));
            copy(call, auth, "remark_user_name", "allow_auth", "allow_custom_pwd", "allow_operate_pwd");
            auth.put("auth_time_start", call.longParam("auth_time_start", auth.getLongValue("auth_time_start")));
            auth.put("auth_time_end", call.longParam("auth_time_end", auth.getLongValue("auth_time_end")));
            return null;
        });
        server.route("lock/auth_user.do", call -> {
            JSONObject lock = call.lock();
            String expired = call.param("expired_flag");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject auth : call.state.authsOf(lock.getString("lock_id"))) {
                if (expired == null || "Y".equals(expired) == isExpired(auth)) {
                    rows.add(memberRow(call.state, auth, call.userId()));
                }
            }
            return rows;
        });
        server.route("lock/auth_info.do", LockArea::authInfo);
        server.route("lock/nick_edit.do", LockArea::nickEdit);
        server.route("lock/clear_expired_user.do", call -> {
            JSONObject lock = call.managedLock();
            for (JSONObject auth : call.state.authsOf(lock.getString("lock_id"))) {
                if (isExpired(auth) && !"20".equals(auth.getString("auth_type"))) {
                    call.state.auths.remove(auth);
                }
            }
            return null;
        });
        server.route("lock/lock_repair_request.do", call -> {
            call.user();
            JSONObject upload = new JSONObject(true);
            upload.put("path", call.path);
            upload.put("params", new JSONObject(new HashMap<>(call.params)));
            upload.put("files", new ArrayList<>(call.files.keySet()));
            call.state.uploads.add(upload);
            return null;
        });
    }

    /** The user's keys, one row each: the lock's fields and the key's. */
    private static Object list(Call call) {
        String userId = call.userId();
        String keyword = call.param("keyword");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject auth : ServerState.where(call.state.auths, "user_id", userId)) {
            JSONObject row = keyRow(call.state, auth);
            if (keyword == null || (row.getString("lock_no") + "|" + row.getString("remark_name") + "|"
                    + row.getString("name") + "|" + row.getString("address")).contains(keyword)) {
                rows.add(row);
            }
        }
        return page(call, rows, 100);
    }

    /** One page of rows: {current_page, page_size, total_page, total, rows}. */
    static JSONObject page(Call call, List<JSONObject> rows, int defaultSize) {
        int pageSize = Math.max(1, call.intParam("page_size", defaultSize));
        int currentPage = Math.max(1, call.intParam("current_page", 1));
        JSONObject page = new JSONObject(true);
        page.put("current_page", currentPage);
        page.put("page_size", pageSize);
        page.put("total", rows.size());
        page.put("total_page", Math.max(1, (rows.size() + pageSize - 1) / pageSize));
        int from = Math.min(rows.size(), (currentPage - 1) * pageSize);
        page.put("rows", new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + pageSize))));
        return page;
    }

    static JSONObject keyRow(ServerState state, JSONObject auth) {
        JSONObject row = new JSONObject(true);
        row.putAll(state.locks.get(auth.getString("lock_id")));
        for (String field : new String[]{"auth_type", "allow_auth", "allow_custom_pwd", "allow_operate_pwd",
                "auth_time_start", "auth_time_end", "default_flag", "remark_user_name", "from_user_id", "from_user_name"}) {
            row.put(field, auth.get(field));
        }
        row.put("user_id", auth.getString("user_id"));
        row.put("mobile", state.users.get(auth.getString("user_id")).getString("mobile"));
        row.put("effict_flag", isExpired(auth) ? "N" : "Y");
        if (!row.containsKey("support")) {
            row.put("support", true);
        }
        return row;
    }

    /**
     * A member as the member lists read it: no lock_id, so the row's id is the member's user_id;
     * child_flag Y when the asking user granted the key.
     */
    static JSONObject memberRow(ServerState state, JSONObject auth, String askingUserId) {
        JSONObject lock = state.locks.get(auth.getString("lock_id"));
        JSONObject user = state.users.get(auth.getString("user_id"));
        JSONObject row = new JSONObject(true);
        row.putAll(auth);
        row.remove("lock_id");
        row.put("id", user.getString("user_id"));
        row.put("name", user.getString("name"));
        row.put("mobile", user.getString("mobile"));
        row.put("header_img", user.getString("header_img"));
        row.put("lock_no", lock.getString("lock_no"));
        row.put("type", lock.get("type"));
        row.put("lock_kind", lock.get("lock_kind"));
        row.put("expired_flag", isExpired(auth) ? "Y" : "N");
        row.put("child_flag", askingUserId.equals(auth.getString("from_user_id")) ? "Y" : "N");
        return row;
    }

    static boolean isExpired(JSONObject auth) {
        long end = auth.getLongValue("auth_time_end");
        return end > 0 && end < System.currentTimeMillis();
    }

    static JSONObject lockByNo(ServerState state, String lockNo) {
        for (JSONObject lock : state.locks.values()) {
            if (lock.getString("lock_no").equals(lockNo)) {
                return lock;
            }
        }
        return null;
    }

    static byte[] key(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw Call.fail("CM0011", "参数lock_key格式错误");
        }
    }

    private static void copy(Call call, JSONObject record, String... fields) {
        for (String field : fields) {
            if (call.param(field) != null) {
                record.put(field, call.param(field));
            }
        }
    }

    /** The lock's member named by user id; a user without a key to it answers U08144. */
    static JSONObject member(Call call, JSONObject lock, String userId) {
        JSONObject auth = call.state.auth(lock.getString("lock_id"), userId);
        if (auth == null) {
            throw Call.fail("U08144", "该成员已不在此锁的成员中");
        }
        return auth;
    }

    private static Object add(Call call) {
        String userId = call.userId();
        String lockNo = call.need("lock_no");
        if (lockByNo(call.state, lockNo) != null) {
            throw Call.fail("U08010", "该锁已被绑定");
        }
        String keyText = call.param("lock_key", call.param("secretkey"));
        String lockId = call.state.addLock(userId, lockNo, call.intParam("type", 0), call.param("lock_kind", "1"),
                keyText == null ? null : key(keyText));
        JSONObject lock = call.state.locks.get(lockId);
        String name = call.param("remark_name", call.param("lock_name", lockNo));
        lock.put("remark_name", name);
        lock.put("name", name);
        copy(call, lock, "hardware_version", "software_version", "mac");
        JSONObject data = new JSONObject(true);
        data.put("lock_id", lockId);
        data.put("id", lockId);
        data.putAll(CommandArea.lockAdded(call, lock));
        return data;
    }

    /** With lock_key: stores the new secret; the reset lock holds no password, card or fingerprint any more. */
    private static Object reset(Call call) {
        JSONObject lock = call.ownLock();
        String lockId = lock.getString("lock_id");
        if (call.param("lock_key") == null) {
            return CommandArea.resetCommand(call, lock);
        }
        call.state.lockKeys.put(lockId, key(call.param("lock_key")));
        call.state.pwds.removeAll(ServerState.where(call.state.pwds, "lock_id", lockId));
        call.state.devices.removeAll(ServerState.where(call.state.devices, "lock_id", lockId));
        return null;
    }

    /** op_type 0 remark_name, 1 region_code + address, 2 software_version, 3 room_code, 4 wifi_name; none: what is sent. */
    private static Object edit(Call call) {
        JSONObject lock = call.lock();
        String opType = call.param("op_type");
        if (call.param("lock_name") != null && call.param("remark_name") == null) {
            call.params.put("remark_name", call.param("lock_name"));
        }
        String[] fields = opType == null ? new String[]{"remark_name", "region_code", "address", "software_version", "room_code", "wifi_name"}
                : "0".equals(opType) ? new String[]{"remark_name"}
                : "1".equals(opType) ? new String[]{"region_code", "address"}
                : "2".equals(opType) ? new String[]{"software_version"}
                : "3".equals(opType) ? new String[]{"room_code"}
                : "4".equals(opType) ? new String[]{"wifi_name"} : new String[0];
        boolean any = false;
        for (String field : fields) {
            any |= call.param(field) != null;
        }
        // op 4 without a wifi_name (the app drops empty values) is the lock leaving its network
        boolean wifiCleared = "4".equals(opType) && call.param("wifi_name") == null;
        if (!any && !wifiCleared) {
            throw Call.fail("CM0010", "参数错误");
        }
        copy(call, lock, fields);
        if (wifiCleared) {
            lock.put("wifi_name", "");
        }
        if (call.param("remark_name") != null) {
            lock.put("name", call.param("remark_name"));
        }
        return null;
    }

    /**
     * Hands the lock to another registered user, dropping the keys given on it; a lock that still
     * holds passwords, cards or fingerprints answers U08078 (reset it first).
     */
    private static Object transfer(Call call) {
        JSONObject lock = call.ownLock();
        String lockId = lock.getString("lock_id");
        JSONObject receiver = call.state.userByMobile(call.need("mobile"));
        if (receiver == null) {
            throw Call.fail("U02003", "该手机号未注册");
        }
        if (!ServerState.where(call.state.pwds, "lock_id", lockId).isEmpty()
                || !ServerState.where(call.state.devices, "lock_id", lockId).isEmpty()) {
            throw Call.fail("U08078", "请先重置锁的数据再移交");
        }
        call.state.auths.removeAll(call.state.authsOf(lockId));
        if ("Y".equals(call.param("clear_record"))) {
            call.state.openHistory.removeAll(ServerState.where(call.state.openHistory, "lock_id", lockId));
            call.state.notifications.removeAll(ServerState.where(call.state.notifications, "lock_id", lockId));
        }
        lock.put("owner_id", receiver.getString("user_id"));
        for (String field : new String[]{"region_code", "address", "room_code", "house_code", "house_id"}) {
            if (call.param(field) != null) {
                lock.put(field, call.param(field));
            }
        }
        call.state.addKey(lockId, receiver.getString("user_id"), "20", "Y", 0, 0, call.userId());
        return null;
    }

    /** op_type 0 gives a key to the registered user of that mobile (data.rcv_id); 1 takes the key of rcv_id. */
    private static Object auth(Call call) {
        JSONObject lock = call.managedLock();
        String lockId = lock.getString("lock_id");
        if ("1".equals(call.param("op_type"))) {
            JSONObject auth = member(call, lock, call.need("rcv_id"));
            if ("20".equals(auth.getString("auth_type"))) {
                throw Call.fail("U08006", "不能删除户主");
            }
            call.state.auths.remove(auth);
            return null;
        }
        JSONObject receiver = call.state.userByMobile(call.need("mobile"));
        if (receiver == null) {
            throw Call.fail("U02003", "该手机号未注册");
        }
        if (call.state.auth(lockId, receiver.getString("user_id")) != null) {
            throw Call.fail("U08005", "该用户已有此锁的钥匙");
        }
        JSONObject auth = call.state.addMember(lockId, receiver.getString("user_id"), "Y".equals(call.param("allow_auth")),
                call.longParam("auth_time_start", 0), call.longParam("auth_time_end", 0));
        auth.put("from_user_id", call.userId());
        auth.put("from_user_name", call.user().getString("name"));
        copy(call, auth, "remark_user_name", "allow_custom_pwd", "allow_operate_pwd");
        JSONObject data = new JSONObject();
        data.put("rcv_id", receiver.getString("user_id"));
        return data;
    }

    /** The member and what the lock holds for them: password, fingerprint, card. */
    private static Object authInfo(Call call) {
        JSONObject lock = call.lock();
        String lockId = lock.getString("lock_id");
        String userId = call.param("rcv_id", call.userId());
        JSONObject row = memberRow(call.state, member(call, lock, userId), call.userId());
        JSONObject pwd = null;
        for (JSONObject candidate : ServerState.where(call.state.pwds, "lock_id", lockId)) {
            if (userId.equals(candidate.getString("pwd_user_id")) && "00".equals(candidate.getString("status"))) {
                pwd = candidate;
            }
        }
        row.put("is_lock_pwd", pwd != null ? "Y" : "N");
        if (pwd != null) {
            JSONObject lockPwd = new JSONObject(true);
            lockPwd.put("name", pwd.getString("name"));
            lockPwd.put("pwdNo", pwd.getString("pwd_no"));
            lockPwd.put("pwd_no", pwd.getString("pwd_no"));
            row.put("lock_pwd", lockPwd);
        }
        JSONObject finger = null;
        JSONObject card = null;
        int fingers = 0;
        for (JSONObject device : ServerState.where(call.state.devices, "lock_id", lockId)) {
            if (userId.equals(device.getString("device_user_id")) && "00".equals(device.getString("status"))) {
                if ("finger".equals(device.getString("kind"))) {
                    fingers++;
                    finger = device;
                } else {
                    card = device;
                }
            }
        }
        row.put("is_open_finger", finger != null ? "Y" : "N");
        row.put("open_finger_id", finger == null ? null : finger.getString("id"));
        if (finger != null) {
            JSONObject lockFinger = new JSONObject(true);
            lockFinger.put("name", finger.getString("name"));
            lockFinger.put("id", finger.getString("id"));
            row.put("lock_finger", lockFinger);
        }
        row.put("finger_count", fingers);
        row.put("software_version", lock.getString("software_version"));
        row.put("hardware_version", lock.getString("hardware_version"));
        row.put("wifi_name", lock.getString("wifi_name"));
        row.put("is_open_cart", card != null ? "Y" : "N");
        row.put("open_cart_id", card == null ? null : card.getString("id"));
        return row;
    }

    /** type P: a member's name on the lock (U08144 when no longer a member); D: a card's or fingerprint's (U08145 when gone). */
    private static Object nickEdit(Call call) {
        String nickname = call.need("nickname");
        String toUserId = call.need("to_user_id");
        if ("D".equals(call.param("type"))) {
            JSONObject device = ServerState.first(call.state.devices, "id", toUserId);
            if (device == null || !"00".equals(device.getString("status"))) {
                throw Call.fail("U08145", "该门卡已被删除");
            }
            call.params.put("lock_id", device.getString("lock_id"));
            call.lock();
            device.put("name", nickname);
            device.put("remark_name", nickname);
            return null;
        }
        if (call.param("lock_id") == null) {
            for (JSONObject auth : ServerState.where(call.state.auths, "user_id", toUserId)) {
                if (call.state.auth(auth.getString("lock_id"), call.userId()) != null) {
                    auth.put("remark_user_name", nickname);
                    return null;
                }
            }
            throw Call.fail("U08144", "该成员已不在此锁的成员中");
        }
        member(call, call.lock(), toUserId).put("remark_user_name", nickname);
        return null;
    }
}
