// Stand-in for the app's cloud (see LockServer): a lock's voice, push and time settings.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Settings start at the defaults below and keep what the app last saved. */
final class SettingArea {

    static final String[] VOICE = {"operation", "lock_no_close", "card_add", "pwd_manytimes_error", "lock_broken",
            "lock_no_power", "finger_procedure_boot", "volume"};
    static final String[] PUSH = {"lock_longtimes_no_open", "lock_no_network", "door_no_close", "key_open_door",
            "pwd_manytimes_error", "lock_broken", "lock_no_power"};

    private SettingArea() {
    }

    static void register(LockServer server) {
        server.route("lock/lock_voice_config_list.do", call -> voice(call.state, call.lock()));
        server.route("lock/lock_voice_config_edit.do", call -> {
            save(call, voice(call.state, call.lock()), "params_conf", VOICE);
            return null;
        });
        server.route("lock/lock_push_config_list.do", call -> push(call.state, call.lock()));
        server.route("lock/lock_push_config_edit.do", call -> {
            save(call, push(call.state, call.lock()), "msg_conf", PUSH);
            return null;
        });
        server.route("lock/get_push_switch.do", call -> pushSwitch(call));
        server.route("lock/edit_push_switch.do", call -> {
            String value = call.need("open_door_switch");
            if (!"0".equals(value) && !"1".equals(value)) {
                throw Call.fail("CM0011", "参数open_door_switch错误");
            }
            pushSwitch(call).put("open_door_switch", Integer.parseInt(value));
            return null;
        });
        server.route("lock/edit_aline_time_status.do", call -> {
            String status = call.need("aline_time_status");
            if (!"Y".equals(status) && !"N".equals(status)) {
                throw Call.fail("CM0011", "参数aline_time_status错误");
            }
            call.lock().put("aline_time_status", status);
            return null;
        });
    }

    private static JSONObject voice(ServerState state, JSONObject lock) {
        return state.voiceConfigs.computeIfAbsent(lock.getString("lock_id"), id -> {
            JSONObject config = new JSONObject(true);
            for (String field : VOICE) {
                config.put(field, "Y");
            }
            config.put("volume", "2");
            return config;
        });
    }

    private static JSONObject push(ServerState state, JSONObject lock) {
        return state.pushConfigs.computeIfAbsent(lock.getString("lock_id"), id -> {
            JSONObject config = new JSONObject(true);
            for (String field : PUSH) {
                config.put(field, "Y");
            }
            return config;
        });
    }

    /** The push switch of the lock named by lock_no (that the user holds a key to). */
    private static JSONObject pushSwitch(Call call) {
        JSONObject lock = LockArea.lockByNo(call.state, call.need("lock_no"));
        if (lock == null || call.state.auth(lock.getString("lock_id"), call.userId()) == null) {
            throw Call.fail("U08001", "锁不存在或您没有该锁的钥匙");
        }
        return call.state.pushSwitches.computeIfAbsent(lock.getString("lock_no"), no -> {
            JSONObject config = new JSONObject(true);
            config.put("open_door_switch", 1);
            return config;
        });
    }

    /** Takes the fields from the JSON parameter and from parameters of their own name. */
    private static void save(Call call, JSONObject config, String jsonParam, String[] fields) {
        JSONObject sent = call.param(jsonParam) == null ? new JSONObject() : JSON.parseObject(call.param(jsonParam));
        for (String field : fields) {
            String value = sent.containsKey(field) ? sent.getString(field) : call.param(field);
            if (value != null) {
                config.put(field, value);
            }
        }
    }
}
