/*
 * Builds server requests for lock commands. Each static method adds its form fields to the
 * caller's DefaultHttpRequest through chained addParam calls, then ends with post on a relative
 * endpoint, so the caller's request object carries both the fields and the result type.
 */
package cn.lorbevio.locker.net.api;

import cn.lorbevio.locker.bean.result.CommandResult;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;

public class CommandRequest {
    /**
     * 授权/非授权
     */
    public static void authFinger(String lockId, String opType, String deviceId, DefaultHttpRequest<CommandResult> request) {
        request
                .addParam("lock_id", lockId)
                .addParam("op_type", opType)
                .addParam("device_id", deviceId)
                .post("lock/auth_finger.do");
    }

    /**
     * Shares command/get_command.do with getCommandBySource; this variant selects by an
     * authorisation time window, and it sends the start and end exactly as the caller's strings,
     * with no conversion or check.
     */
    public static void getCommandByAuthTime(String lockId, String opType, String authTimeStart, String authTimeEnd, DefaultHttpRequest<CommandResult> request) {
        request
                .addParam("lock_id", lockId)
                .addParam("op_type", opType)
                .addParam("auth_time_start", authTimeStart)
                .addParam("auth_time_end", authTimeEnd)
                .post("command/get_command.do");
    }

    public static void getCommandBySource(String lockId, String opType, String source, DefaultHttpRequest<CommandResult> request) {
        request
                .addParam("lock_id", lockId)
                .addParam("op_type", opType)
                .addParam("source", source)
                .post("command/get_command.do");
    }

    /**
     * 添加指纹
     */

    public static void addFinger(String lockId, String deviceUserId, String name, DefaultHttpRequest<CommandResult> request) {
        // The fingerprint is filed under the given device user id and display name; unlike
        // authFinger, no op_type is sent here.
        request.addParam("lock_id",lockId)
                .addParam("device_user_id",deviceUserId)
                .addParam("name",name)
                .post("lock/add_finger.do");
    }
}
