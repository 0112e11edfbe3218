// Stand-in for the app's cloud (see LockServer): the door cards and fingerprints a lock holds.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Cards (kind card) and fingerprints (kind finger). status: 00 on the lock, 10 taken back and
 * waiting for the lock to delete it (the reply's del_command), dropped by
 * lock/fk_device_del_success.do. A card list with no card answers U08049; renaming a card or
 * fingerprint that is gone answers U08145.
 */
final class DeviceArea {

    private DeviceArea() {
    }

    static void register(LockServer server) {
        server.route("lock/auth_device.do", call -> {
            JSONObject lock = call.lock();
            if ("1".equals(call.param("op_type"))) {
                return takeBack(call, lock);
            }
            String key = call.need("key");
            for (JSONObject card : cards(call.state, lock)) {
                if (key.equals(card.getString("key"))) {
                    throw Call.fail("U08040", "该门卡已添加");
                }
            }
            JSONObject card = add(call, lock, "card", key, call.param("remark_name", call.param("name", "")));
            JSONObject data = reply(card);
            data.put("del_command", CommandArea.deleteDeviceCommand(call, lock, card));
            return data;
        });
        server.route("lock/auth_finger.do", call -> {
            JSONObject lock = call.lock();
            if ("1".equals(call.param("op_type", "1"))) {
                return takeBack(call, lock);
            }
            return addFinger(call, lock);
        });
        server.route("lock/add_finger.do", call -> addFinger(call, call.lock()));
        server.route("lock/fk_device_del_success.do", call -> {
            JSONObject device = device(call);
            if (device != null) {
                call.state.devices.remove(device);
            }
            return null;
        });
        server.route("lock/edit_device.do", call -> {
            JSONObject device = device(call);
            if (device == null || !"00".equals(device.getString("status"))) {
                throw Call.fail("U08145", "该门卡或指纹已被删除");
            }
            String name = call.need("name");
            device.put("name", name);
            device.put("remark_name", name);
            return null;
        });
        server.route("lock/device_list.do", call -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject card : cards(call.state, call.lock())) {
                rows.add(reply(card));
            }
            if (rows.isEmpty()) {
                throw Call.fail("U08049", "暂无门卡");
            }
            return rows;
        });
        server.route("lock/get_fingers.do", call -> {
            JSONObject lock = call.lock();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject device : ServerState.where(call.state.devices, "lock_id", lock.getString("lock_id"))) {
                if ("finger".equals(device.getString("kind")) && "00".equals(device.getString("status"))
                        && (call.param("device_user_id") == null || call.param("device_user_id").equals(device.getString("device_user_id")))) {
                    rows.add(reply(device));
                }
            }
            if (!call.isG2()) {
                return rows;
            }
            JSONObject data = new JSONObject(true);
            data.put("finger_count", rows.size());
            data.put("finger_list", rows);
            return data;
        });
    }

    private static JSONObject addFinger(Call call, JSONObject lock) {
        JSONObject finger = add(call, lock, "finger", null, call.param("name", call.param("remark_name", "")));
        JSONObject data = reply(finger);
        data.put("command_val", CommandArea.addFingerCommand(call, lock, finger));
        CommandArea.issued(call, lock, "add_finger", data);
        return data;
    }

    private static JSONObject add(Call call, JSONObject lock, String kind, String key, String name) {
        int pwdNo = call.intParam("pwd_no", PwdArea.nextPwdNo(call.state, lock));
        String userId = call.param("device_user_id", call.param("auth_user_id", call.userId()));
        JSONObject device = call.state.addDevice(lock.getString("lock_id"), kind, key, pwdNo, name, userId);
        device.put("valid_time_start", call.longParam("valid_time_start", call.longParam("auth_time_start", 0)));
        device.put("valid_time_end", call.longParam("valid_time_end", call.longParam("auth_time_end", 0)));
        device.put("created_by", call.userId());
        return device;
    }

    private static JSONObject takeBack(Call call, JSONObject lock) {
        JSONObject device = device(call);
        if (device == null || !lock.getString("lock_id").equals(device.getString("lock_id"))) {
            throw Call.fail("U08145", "该门卡或指纹已被删除");
        }
        device.put("status", "10");
        JSONObject data = reply(device);
        String command = CommandArea.deleteDeviceCommand(call, lock, device);
        data.put("del_command", command);
        data.put("command_val", command);
        CommandArea.issued(call, lock, "delete_" + device.getString("kind"), data);
        return data;
    }

    private static JSONObject reply(JSONObject device) {
        JSONObject data = new JSONObject(true);
        data.putAll(device);
        data.put("device_id", device.getString("id"));
        return data;
    }

    /** The device named by device_id on a lock the user holds a key to (null when gone). */
    private static JSONObject device(Call call) {
        JSONObject device = ServerState.first(call.state.devices, "id", call.need("device_id"));
        if (device != null && call.state.auth(device.getString("lock_id"), call.userId()) == null) {
            throw Call.fail("U08001", "锁不存在或您没有该锁的钥匙");
        }
        return device;
    }

    private static List<JSONObject> cards(ServerState state, JSONObject lock) {
        List<JSONObject> cards = new ArrayList<>();
        for (JSONObject device : ServerState.where(state.devices, "lock_id", lock.getString("lock_id"))) {
            if ("card".equals(device.getString("kind")) && "00".equals(device.getString("status"))) {
                cards.add(device);
            }
        }
        return cards;
    }
}
