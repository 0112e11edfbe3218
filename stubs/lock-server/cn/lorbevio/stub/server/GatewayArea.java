// Stand-in for the app's cloud (see LockServer): the user's gateways (nodes).
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A gateway belongs to the user who added it; node_status "00" means no one has added that node_no. */
final class GatewayArea {

    private GatewayArea() {
    }

    static void register(LockServer server) {
        server.route("gateway/node_list.do", call -> LockArea.page(call, ServerState.where(call.state.nodes, "user_id", call.userId()), 10));
        server.route("gateway/node_status.do", call -> {
            call.user();
            List<JSONObject> rows = new ArrayList<>();
            for (String nodeNo : call.need("node_nos").split(",")) {
                JSONObject row = new JSONObject(true);
                row.put("node_no", nodeNo.trim());
                row.put("status", ServerState.first(call.state.nodes, "node_no", nodeNo.trim()) == null ? "00" : "01");
                rows.add(row);
            }
            return rows;
        });
        server.route("gateway/node_add.do", call -> {
            String userId = call.userId();
            String nodeNo = call.need("node_no");
            if (ServerState.first(call.state.nodes, "node_no", nodeNo) != null) {
                throw Call.fail("U08020", "该网关已被添加");
            }
            JSONObject node = call.state.addGateway(userId, nodeNo, call.param("remark_name", nodeNo));
            node.put("node_kind", call.param("type", "1"));
            node.put("region_code", call.param("region_code", ""));
            node.put("address", call.param("address", ""));
            node.put("hardware_version", call.param("hardware_version", ""));
            node.put("software_version", call.param("software_version", ""));
            return node;
        });
        server.route("gateway/node_view.do", call -> node(call));
        server.route("gateway/node_edit.do", call -> {
            JSONObject node = node(call);
            for (String field : new String[]{"remark_name", "region_code", "address"}) {
                if (call.param(field) != null) {
                    node.put(field, call.param(field));
                }
            }
            return null;
        });
        server.route("gateway/node_delete.do", call -> {
            call.state.nodes.remove(node(call));
            return null;
        });
        server.route("gateway/node_remove.do", call -> {
            JSONObject node = node(call);
            JSONObject receiver = call.state.userByMobile(call.need("mobile"));
            if (receiver == null) {
                throw Call.fail("U02003", "该手机号未注册");
            }
            node.put("user_id", receiver.getString("user_id"));
            for (String field : new String[]{"region_code", "address", "house_code", "house_id", "operator_code"}) {
                if (call.param(field) != null) {
                    node.put(field, call.param(field));
                }
            }
            return null;
        });
    }

    /** The signed-in user's gateway named by node_id. */
    private static JSONObject node(Call call) {
        String userId = call.userId();
        JSONObject node = ServerState.first(call.state.nodes, "id", call.need("node_id"));
        if (node == null || !userId.equals(node.getString("user_id"))) {
            throw Call.fail("U08021", "网关不存在");
        }
        return node;
    }
}
