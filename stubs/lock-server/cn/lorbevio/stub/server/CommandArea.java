// Stand-in for the app's cloud (see LockServer): the lock commands the server issues (command_val,
// del_command), in the frame format the app's BLE code and the simulated lock share.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * HOOK for part "ble": the bodies of the commands. Each method below returns the command the
 * server hands the app (Base64 text as command_val / del_command), or null while none is written;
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
        return null;
    }

    /** lock/add.do: extra fields of the reply (func_pwd_command, command_val), may be empty. */
    static JSONObject lockAdded(Call call, JSONObject lock) {
        return new JSONObject();
    }

    /** lock/reset.do without lock_key: {command_val} that resets the lock's key. */
    static JSONObject resetCommand(Call call, JSONObject lock) {
        return null;
    }

    /** pwd/edit.do (op_type 2 custom, 3 function) and pwd/multiple_edit.do: the command that sets pwd on the lock. */
    static String setPwdCommand(Call call, JSONObject lock, JSONObject pwd) {
        return null;
    }

    /** pwd/del_list.do: the command that deletes pwd from the lock. */
    static String deletePwdCommand(Call call, JSONObject lock, JSONObject pwd) {
        return null;
    }

    /** lock/auth_device.do and lock/auth_finger.do op_type 1: the command that deletes the card or fingerprint. */
    static String deleteDeviceCommand(Call call, JSONObject lock, JSONObject device) {
        return null;
    }

    /** lock/add_finger.do: the command that enrols the fingerprint on the lock. */
    static String addFingerCommand(Call call, JSONObject lock, JSONObject device) {
        return null;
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
