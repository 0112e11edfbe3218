// Stand-in for the app's cloud (see LockServer): the passwords a lock holds.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * pwd_type: 0 function (admin), 1 one-time, 3 custom (common), 4 timed. status: 00 on the lock,
 * 10 disabled and waiting for the lock to delete it (pwd/del_list.do hands out the delete commands,
 * pwd/fk_del_success.do drops it). A password whose setting failed (pwd/fk_del_fail.do) is dropped.
 */
final class PwdArea {

    static final long ONE_TIME_VALIDITY = 24 * 3600 * 1000L;

    private PwdArea() {
    }

    static void register(LockServer server) {
        server.route("pwd/edit.do", PwdArea::edit);
        server.route("pwd/multiple_edit.do", PwdArea::multipleEdit);
        server.route("pwd/view.do", call -> {
            JSONObject lock = call.lock();
            String type = "0".equals(call.param("op_type", "1")) ? "0" : "3";
            JSONObject pwd = null;
            for (JSONObject candidate : active(call.state, lock)) {
                if (type.equals(candidate.getString("pwd_type"))
                        && ("0".equals(type) || call.userId().equals(candidate.getString("pwd_user_id")))) {
                    pwd = candidate;
                }
            }
            JSONObject data = new JSONObject(true);
            data.put("pwd_text", pwd == null ? "" : pwd.getString("pwd_text"));
            data.put("pwd_no", pwd == null ? null : pwd.get("pwd_no"));
            data.put("status", pwd == null ? "" : pwd.getString("status"));
            return data;
        });
        server.route("pwd/pwd_no.do", call -> {
            JSONObject data = new JSONObject();
            data.put("pwd_text", byNo(call, call.lock()).getString("pwd_text"));
            return data;
        });
        server.route("pwd/disable.do", call -> {
            JSONObject lock = call.lock();
            JSONObject pwd = byNo(call, lock);
            pwd.put("status", "10");
            JSONObject data = new JSONObject(true);
            data.put("id", pwd.getString("id"));
            data.put("command_val", CommandArea.deletePwdCommand(call, lock, pwd));
            return data;
        });
        server.route("pwd/fk_del_fail.do", call -> {
            call.state.pwds.remove(byNo(call, call.lock()));
            return null;
        });
        server.route("pwd/del_list.do", call -> {
            JSONObject lock = call.lock();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject pwd : ServerState.where(call.state.pwds, "lock_id", lock.getString("lock_id"))) {
                if ("10".equals(pwd.getString("status"))) {
                    JSONObject row = new JSONObject(true);
                    row.put("id", pwd.getString("id"));
                    row.put("pwd_no", pwd.get("pwd_no"));
                    row.put("command_val", CommandArea.deletePwdCommand(call, lock, pwd));
                    CommandArea.issued(call, lock, "delete_pwd", row);
                    rows.add(row);
                }
            }
            return rows;
        });
        server.route("pwd/fk_del_success.do", call -> {
            String userId = call.userId();
            for (String id : call.need("pwd_ids").split(",")) {
                JSONObject pwd = ServerState.first(call.state.pwds, "id", id.trim());
                if (pwd != null && call.state.auth(pwd.getString("lock_id"), userId) != null) {
                    call.state.pwds.remove(pwd);
                }
            }
            return null;
        });
        server.route("pwd/multiple_list.do", PwdArea::list);
        server.route("pwd/once_his_list.do", call -> {
            JSONObject lock = call.lock();
            List<JSONObject> rows = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (JSONObject pwd : ServerState.where(call.state.pwds, "lock_id", lock.getString("lock_id"))) {
                if ("1".equals(pwd.getString("pwd_type"))) {
                    JSONObject row = new JSONObject(true);
                    row.putAll(pwd);
                    row.put("op_time", pwd.getLongValue("created_time"));
                    row.put("user_name", pwd.getString("pwd_user_name"));
                    row.put("user_mobile", pwd.getString("pwd_user_mobile"));
                    row.put("valid_time_left", Math.max(0, pwd.getLongValue("valid_time_end") - now));
                    row.put("expired_status", pwd.getLongValue("valid_time_end") < now ? 0 : 1); // 0 expired (first/locker/setting/LockerPasswdAdapter)
                    rows.add(0, row);
                }
            }
            return LockArea.page(call, rows, 100);
        });
    }

    /**
     * op_type 0: a one-time password for mobile (data.pwd_text); 2: the user's custom password
     * pwd_text; 3: the lock's function password pwd_text (both data.command_val, pwd_no). Without
     * op_type: pwd_type as in {@link #allocate}, or the custom password of pwd_user_id.
     */
    private static Object edit(Call call) {
        JSONObject lock = call.lock();
        String opType = call.param("op_type");
        if ("0".equals(opType)) {
            return oneTime(call, lock, call.param("mobile"), call.param("pwd_user_name"));
        }
        if ("2".equals(opType) || "3".equals(opType) || (opType == null && call.param("pwd_type") == null)) {
            String type = "3".equals(opType) ? "0" : "3";
            String owner = "3".equals(opType) ? null : call.param("pwd_user_id", call.userId());
            return setPwd(call, lock, type, owner, call.need("pwd_text"), call.param("pwd_name", ""), 0, 0);
        }
        return allocate(call, lock);
    }

    /**
     * op_type 0: a one-time password; 1: with pwd_no rename it and set its validity, without one
     * a timed password for mobile; 2: name pwd_no pwd_name, given to auth_user_id when sent. With pwd_text (and
     * no pwd_no): set that custom password of auth_user_id (else the caller) on the lock (data.command_val, pwd_no). Without op_type:
     * {@link #allocate}.
     */
    private static Object multipleEdit(Call call) {
        JSONObject lock = call.lock();
        String opType = call.param("op_type");
        if (call.param("pwd_text") != null && call.param("pwd_no") == null) {
            return setPwd(call, lock, "3", call.param("auth_user_id", call.userId()), call.param("pwd_text"), call.param("pwd_name", ""), 0, 0);
        }
        if (opType == null) {
            return allocate(call, lock);
        }
        switch (opType) {
            case "0":
                return oneTime(call, lock, call.param("mobile"), call.param("pwd_name"));
            case "1":
                if (call.param("pwd_no") != null) {
                    JSONObject pwd = byNo(call, lock);
                    rename(pwd, call.param("pwd_name"));
                    pwd.put("valid_time_start", call.longParam("valid_time_start", pwd.getLongValue("valid_time_start")));
                    pwd.put("valid_time_end", call.longParam("valid_time_end", pwd.getLongValue("valid_time_end")));
                    return null;
                }
                return timed(call, lock, "4", call.param("mobile"), call.param("pwd_name", ""), null);
            case "2":
                JSONObject pwd = byNo(call, lock);
                String userId = call.param("auth_user_id");
                rename(pwd, call.param("pwd_name"));
                if (userId != null) {
                    LockArea.member(call, lock, userId);
                    setUser(call.state, pwd, userId);
                }
                return null;
            default:
                throw Call.fail("CM0011", "参数op_type错误");
        }
    }

    /**
     * G1 allocation by pwd_type: 1 rename pwd_no; 3 a timed password pwd_text; 4 a timed password
     * made up; with pwd_no: edit it (the remark as the lists show it, pwd_text when sent).
     */
    private static Object allocate(Call call, JSONObject lock) {
        String type = call.need("pwd_type");
        if (call.param("pwd_no") != null || "1".equals(type)) {
            JSONObject pwd = byNo(call, lock);
            rename(pwd, call.param("pwd_user_name", call.param("pwd_name")));
            for (String field : new String[]{"pwd_user_name", "pwd_user_mobile", "pwd_text"}) {
                if (call.param(field) != null) {
                    pwd.put(field, call.param(field));
                }
            }
            pwd.put("valid_time_start", call.longParam("valid_time_start", pwd.getLongValue("valid_time_start")));
            pwd.put("valid_time_end", call.longParam("valid_time_end", pwd.getLongValue("valid_time_end")));
            return null;
        }
        return timed(call, lock, "3".equals(type) ? "3" : "4", call.param("pwd_user_mobile"),
                call.param("pwd_user_name", ""), "3".equals(type) ? call.need("pwd_text") : null);
    }

    private static JSONObject oneTime(Call call, JSONObject lock, String mobile, String name) {
        long now = System.currentTimeMillis();
        JSONObject pwd = call.state.addPassword(lock.getString("lock_id"), null, nextPwdNo(call.state, lock),
                call.state.digits(10), 1, now, now + ONE_TIME_VALIDITY);
        created(call, pwd, mobile, name);
        return reply(pwd, null);
    }

    private static JSONObject timed(Call call, JSONObject lock, String type, String mobile, String name, String text) {
        long start = call.longParam("valid_time_start", System.currentTimeMillis());
        long end = call.longParam("valid_time_end", start + ONE_TIME_VALIDITY);
        if (end <= start) {
            throw Call.fail("U08031", "结束时间须晚于开始时间");
        }
        JSONObject pwd = call.state.addPassword(lock.getString("lock_id"), null, nextPwdNo(call.state, lock),
                text != null ? text : call.state.digits(8), Integer.parseInt(type), start, end);
        created(call, pwd, mobile, name);
        String command = text == null ? null : CommandArea.setPwdCommand(call, lock, pwd);
        return reply(pwd, command);
    }

    /**
     * Sets (replacing the owner's earlier one of that type) a password pwd_text on the lock; a
     * user's password (type 3) is 6 to 12 digits, the lock's function password (type 0) as sent.
     */
    private static JSONObject setPwd(Call call, JSONObject lock, String type, String owner, String text, String name, long start, long end) {
        if ("3".equals(type) && !text.matches("\\d{6,12}")) {
            throw Call.fail("U08030", "密码须为6到12位数字");
        }
        for (JSONObject pwd : active(call.state, lock)) {
            if (type.equals(pwd.getString("pwd_type")) && ("0".equals(type) || String.valueOf(owner).equals(pwd.getString("pwd_user_id")))) {
                call.state.pwds.remove(pwd);
            }
        }
        JSONObject pwd = call.state.addPassword(lock.getString("lock_id"), owner, nextPwdNo(call.state, lock), text,
                Integer.parseInt(type), start, end);
        pwd.put("name", name);
        pwd.put("created_by", call.userId());
        pwd.put("created_by_name", call.user().getString("name"));
        String command = CommandArea.setPwdCommand(call, lock, pwd);
        JSONObject data = reply(pwd, command);
        CommandArea.issued(call, lock, "set_pwd", data);
        return data;
    }

    private static void created(Call call, JSONObject pwd, String mobile, String name) {
        JSONObject holder = mobile == null ? null : call.state.userByMobile(mobile);
        if (holder != null) {
            setUser(call.state, pwd, holder.getString("user_id"));
        }
        pwd.put("pwd_user_mobile", mobile == null ? "" : mobile);
        if (name != null) {
            pwd.put("name", name);
            pwd.put("pwd_user_name", name);
        }
        pwd.put("created_by", call.userId());
        pwd.put("created_by_name", call.user().getString("name"));
    }

    private static void setUser(ServerState state, JSONObject pwd, String userId) {
        JSONObject user = state.users.get(userId);
        pwd.put("pwd_user_id", userId);
        pwd.put("pwd_user_name", user.getString("name"));
        pwd.put("pwd_user_mobile", user.getString("mobile"));
    }

    private static void rename(JSONObject pwd, String name) {
        if (name != null) {
            pwd.put("name", name);
        }
    }

    private static JSONObject reply(JSONObject pwd, String command) {
        JSONObject data = new JSONObject(true);
        data.put("id", pwd.getString("id"));
        data.put("pwd_no", pwd.getString("pwd_no"));
        data.put("pwd_text", pwd.getString("pwd_text"));
        data.put("valid_time_start", String.valueOf(pwd.getLongValue("valid_time_start")));
        data.put("valid_time_end", String.valueOf(pwd.getLongValue("valid_time_end")));
        data.put("command_val", command);
        return data;
    }

    /** G2: {custom_pwd_count, once_pwd_count, time_pwd_count, pwd_list}; G1 (search_pwd_type 1 one-time, 2 others): the list. */
    private static Object list(Call call) {
        JSONObject lock = call.lock();
        String search = call.param("search_pwd_type");
        List<JSONObject> rows = new ArrayList<>();
        int custom = 0;
        int once = 0;
        int timed = 0;
        for (JSONObject pwd : active(call.state, lock)) {
            String type = pwd.getString("pwd_type");
            custom += "0".equals(type) || "3".equals(type) ? 1 : 0;
            once += "1".equals(type) ? 1 : 0;
            timed += "4".equals(type) ? 1 : 0;
            if (search == null || "1".equals(search) == "1".equals(type)) {
                JSONObject row = new JSONObject(true);
                row.putAll(pwd);
                row.put("show_text", pwd.getString("name"));
                rows.add(row);
            }
        }
        if (!call.isG2()) {
            return rows;
        }
        JSONObject data = new JSONObject(true);
        data.put("custom_pwd_count", String.valueOf(custom));
        data.put("once_pwd_count", String.valueOf(once));
        data.put("time_pwd_count", String.valueOf(timed));
        data.put("pwd_list", rows);
        return data;
    }

    static List<JSONObject> active(ServerState state, JSONObject lock) {
        return ServerState.where(ServerState.where(state.pwds, "lock_id", lock.getString("lock_id")), "status", "00");
    }

    /** The lock's password pwd_no that is not yet deleted. */
    static JSONObject byNo(Call call, JSONObject lock) {
        String pwdNo = call.need("pwd_no");
        for (JSONObject pwd : ServerState.where(call.state.pwds, "lock_id", lock.getString("lock_id"))) {
            if (pwdNo.equals(pwd.getString("pwd_no"))) {
                return pwd;
            }
        }
        throw Call.fail("U08032", "密码不存在");
    }

    /** The lowest number from 1 that no password, card or fingerprint of the lock holds. */
    static int nextPwdNo(ServerState state, JSONObject lock) {
        Set<Integer> used = new HashSet<>();
        for (JSONObject pwd : ServerState.where(state.pwds, "lock_id", lock.getString("lock_id"))) {
            used.add(pwd.getIntValue("pwd_no"));
        }
        for (JSONObject device : ServerState.where(state.devices, "lock_id", lock.getString("lock_id"))) {
            used.add(device.getIntValue("pwd_no"));
        }
        int no = 1;
        while (used.contains(no)) {
            no++;
        }
        return no;
    }
}
