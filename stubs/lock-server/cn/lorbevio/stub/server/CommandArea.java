// Stand-in for the app's cloud (see LockServer): the lock commands the server issues (command_val,
// del_command), in the frame format the app's BLE code and the simulated lock share.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import cn.lorbevio.stub.device.LockFrame;

/**
 * The bodies of the commands, signed with the lock's key (LockFrame). Each method below returns the
 * command the server hands the app (Base64 text as command_val / del_command);
 * the other areas answer the envelope and store what these return ({@link #issued}).
 * command/get_command.do: op_type 0 reset key, 1 unlock (source 21), 2 door card (key, auth_time_*),
 * 3 fingerprint (auth_time_*).
 */
final class CommandArea {

    private CommandArea() {
    }

    static void register(LockServer server) {
        server.route("command/get_command.do", call -> {
            JSONObject lock = call.lock();
            JSONObject data = command(call, lock, call.intParam("op_type", 1));
            if (data == null || data.getString("command_val") == null) {
                throw Call.fail("HH9001", "暂时无法生成命令");
            }
            issued(call, lock, "get_command", data);
            return data;
        });
    }

    /** command/get_command.do: {command_val[, pwd_no]} for the op_type. */
    static JSONObject command(Call call, JSONObject lock, int opType) {
        long start = call.longParam("auth_time_start", 0);
        long end = call.longParam("auth_time_end", 0);
        JSONObject data = new JSONObject(true);
        switch (opType) {
            case 0:
                call.ownLock();
                data.put("command_val", sign(call, lock, LockFrame.RESET_KEY, new byte[0]));
                break;
            case 1:
                data.put("command_val", sign(call, lock, LockFrame.UNLOCK, new byte[0]));
                break;
            case 2: {
                int pwdNo = freeSlot(call.state, lock.getString("lock_id"));
                String key = call.param("key");
                boolean byNumber = key != null && !key.isEmpty();
                byte[] card = byNumber ? LockFrame.le32((int) Long.parseLong(key)) : new byte[0];
                data.put("command_val", sign(call, lock, LockFrame.AUTH,
                        auth(byNumber ? LockFrame.AUTH_CARD : LockFrame.AUTH_CARD_SWIPE, pwdNo, start, end, card)));
                data.put("pwd_no", String.valueOf(pwdNo));
                break;
            }
            case 3:
                data.put("command_val", sign(call, lock, LockFrame.ADD_FINGER,
                        LockFrame.concat(LockFrame.le32((int) (start / 1000)), LockFrame.le32((int) (end / 1000)))));
                break;
            default:
                return null;
        }
        return data;
    }

    /** lock/add.do: extra fields of the reply (func_pwd_command, command_val), may be empty. */
    static JSONObject lockAdded(Call call, JSONObject lock) {
        JSONObject data = new JSONObject(true);
        if (call.state.lockKeys.containsKey(lock.getString("lock_id"))) {
            byte[] text = call.state.digits(6).getBytes();
            data.put("func_pwd_command", sign(call, lock, LockFrame.SET_FUNCTION_PWD,
                    LockFrame.concat(new byte[]{(byte) text.length}, text)));
        }
        return data;
    }

    /** lock/reset.do without lock_key: {command_val} that resets the lock's key. */
    static JSONObject resetCommand(Call call, JSONObject lock) {
        JSONObject data = new JSONObject(true);
        data.put("command_val", sign(call, lock, LockFrame.RESET_KEY, new byte[0]));
        return data;
    }

    /** pwd/edit.do (op_type 2 custom, 3 function) and pwd/multiple_edit.do: the command that sets pwd on the lock. */
    static String setPwdCommand(Call call, JSONObject lock, JSONObject pwd) {
        return sign(call, lock, LockFrame.AUTH, auth(LockFrame.AUTH_PASSWORD, pwd.getIntValue("pwd_no"),
                pwd.getLongValue("valid_time_start"), pwd.getLongValue("valid_time_end"), pwd.getString("pwd_text").getBytes()));
    }

    /** pwd/del_list.do: the command that deletes pwd from the lock. */
    static String deletePwdCommand(Call call, JSONObject lock, JSONObject pwd) {
        return sign(call, lock, LockFrame.DELETE_PWD, new byte[]{(byte) pwd.getIntValue("pwd_no")});
    }

    /**
     * lock/auth_device.do and lock/auth_finger.do op_type 1: the command that deletes the card or
     * fingerprint. An F0 lock (type 64) takes a card back through AUTH, as it adds it (ack 0x2005).
     */
    static String deleteDeviceCommand(Call call, JSONObject lock, JSONObject device) {
        if ("finger".equals(device.getString("kind"))) {
            return sign(call, lock, LockFrame.FINGER, new byte[]{1, (byte) device.getIntValue("pwd_no")});
        }
        if (lock.getIntValue("type") == 64) {
            return sign(call, lock, LockFrame.AUTH, auth(LockFrame.AUTH_CARD_DELETE, device.getIntValue("pwd_no"), 0, 0, new byte[0]));
        }
        return sign(call, lock, LockFrame.DELETE_CARD, new byte[]{(byte) device.getIntValue("pwd_no")});
    }

    /** lock/add_finger.do: the command that enrols the fingerprint on the lock. */
    static String addFingerCommand(Call call, JSONObject lock, JSONObject device) {
        return sign(call, lock, LockFrame.FINGER, new byte[]{0, (byte) device.getIntValue("pwd_no")});
    }

    /** The body signed with the lock's key, base64; null when the server holds no key for the lock. */
    static String sign(Call call, JSONObject lock, int code, byte[] params) {
        byte[] key = call.state.lockKeys.get(lock.getString("lock_id"));
        if (key == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(LockFrame.command(lock.getString("lock_no"), key, code, params));
    }

    /** AUTH parameters: kind, slot, validity (s), then the password text or card number. */
    private static byte[] auth(int kind, int pwdNo, long start, long end, byte[] data) {
        return LockFrame.concat(new byte[]{(byte) kind, (byte) pwdNo}, LockFrame.le32((int) (start / 1000)),
                LockFrame.le32((int) (end / 1000)), new byte[]{(byte) data.length}, data);
    }

    /** The lowest password/card slot of the lock that no record uses. */
    static int freeSlot(ServerState state, String lockId) {
        for (int slot = 1; ; slot++) {
            boolean used = false;
            for (JSONObject pwd : ServerState.where(state.pwds, "lock_id", lockId)) {
                used |= pwd.getIntValue("pwd_no") == slot;
            }
            for (JSONObject device : ServerState.where(state.devices, "lock_id", lockId)) {
                used |= device.getIntValue("pwd_no") == slot;
            }
            if (!used) {
                return slot;
            }
        }
    }

    /** Stores an issued command in {@link ServerState#commands}. */
    static void issued(Call call, JSONObject lock, String what, JSONObject data) {
        JSONObject record = new JSONObject(true);
        record.put("lock_id", lock.getString("lock_id"));
        record.put("what", what);
        record.put("params", new JSONObject(new java.util.HashMap<>(call.params)));
        record.putAll(data);
        call.state.commands.add(record);
    }

    static List<JSONObject> issuedFor(ServerState state, String lockId) {
        return new ArrayList<>(ServerState.where(state.commands, "lock_id", lockId));
    }
}
