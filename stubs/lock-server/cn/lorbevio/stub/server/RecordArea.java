// Stand-in for the app's cloud (see LockServer): unlock records and push messages.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists run newest first, within search_time_start..search_time_end (ms) when sent, in pages. An
 * upload stores each record once, of the locks the signed-in user holds a key to; the rest are left out.
 */
final class RecordArea {

    private RecordArea() {
    }

    static void register(LockServer server) {
        server.route("lock/open_lock_his_list.do", call -> LockArea.page(call,
                search(call, call.state.openHistory, call.lock()), 20));
        server.route("lock/push_msg_list.do", call -> LockArea.page(call,
                search(call, call.state.notifications, call.lock()), 20));
        server.route("lock/open_lock_his_upload.do", call -> {
            String userId = call.userId();
            JSONArray records = JSON.parseArray(call.need("open_his"));
            for (int i = 0; i < records.size(); i++) {
                JSONObject sent = records.getJSONObject(i);
                JSONObject lock = call.state.locks.get(sent.getString("lock_id"));
                if (lock == null || call.state.auth(lock.getString("lock_id"), userId) == null || stored(call.state, sent)) {
                    continue;
                }
                String openUserId = sent.getString("open_user_id");
                int pwdNo = sent.getIntValue("pwd_no");
                JSONObject record = call.state.addOpenRecord(lock.getString("lock_id"), sent.getLongValue("op_time"),
                        openUserId, pwdNo, sent.getIntValue("op_way"));
                record.put("upload_user_id", userId);
                if (openUserId == null) {
                    holder(call.state, lock, pwdNo, record);
                }
            }
            return null;
        });
        server.route("lock/unlock_record.do", call -> {
            JSONObject lock = call.lock();
            call.state.addOpenRecord(lock.getString("lock_id"), System.currentTimeMillis(), call.userId(), 0, 0);
            return null;
        });
    }

    /** True when the lock already has this record (same time, way and pwd_no). */
    private static boolean stored(ServerState state, JSONObject sent) {
        List<JSONObject> same = ServerState.where(state.openHistory, "lock_id", sent.getString("lock_id"));
        same = ServerState.where(ServerState.where(same, "op_time", sent.getString("op_time")), "op_way", sent.getString("op_way"));
        return !ServerState.where(same, "pwd_no", sent.getString("pwd_no")).isEmpty();
    }

    /** Names the record after the holder of the password, card or fingerprint pwd_no. */
    private static void holder(ServerState state, JSONObject lock, int pwdNo, JSONObject record) {
        List<JSONObject> held = new ArrayList<>(ServerState.where(state.pwds, "lock_id", lock.getString("lock_id")));
        held.addAll(ServerState.where(state.devices, "lock_id", lock.getString("lock_id")));
        for (JSONObject item : held) {
            if (item.getIntValue("pwd_no") == pwdNo) {
                String userId = item.containsKey("pwd_user_id") ? item.getString("pwd_user_id") : item.getString("device_user_id");
                JSONObject user = userId == null ? null : state.users.get(userId);
                record.put("user_name", user != null ? user.getString("name") : item.getString("name"));
                record.put("user_mobile", user != null ? user.getString("mobile") : "");
            }
        }
    }

    private static List<JSONObject> search(Call call, List<JSONObject> records, JSONObject lock) {
        long start = call.longParam("search_time_start", Long.MIN_VALUE);
        long end = call.longParam("search_time_end", Long.MAX_VALUE);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject record : ServerState.where(records, "lock_id", lock.getString("lock_id"))) {
            long time = record.getLongValue("op_time");
            if (time >= start && time <= end) {
                rows.add(record);
            }
        }
        rows.sort((a, b) -> Long.compare(b.getLongValue("op_time"), a.getLongValue("op_time")));
        return rows;
    }
}
