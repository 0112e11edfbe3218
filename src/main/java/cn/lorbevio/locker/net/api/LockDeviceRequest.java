/*
 * Sends lock device authorisation calls. Adding and removing a device both post to
 * lock/auth_device.do and differ by op_type, while renaming, listing, fetching an auth command and
 * confirming deletion each use their own endpoint. Methods that take a Lock read the lock id from
 * it, and sometimes its auth window too.
 */
package cn.lorbevio.locker.net.api;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.ble.cmd.ack.AuthKeyAck;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;

public class LockDeviceRequest {
    public static void authDeviceWithKey(Lock lock, String rid, int ktId, String userName, AuthKeyAck authKeyAck, DefaultHttpRequest request) {
        // When a key acknowledgement is given, its key and validity window override the rid
        // argument and the lock's own auth times; for example, an ack whose getKey returns 7 sends
        // key "7". With a null ack, rid and the lock's getAuthTimeStart and getAuthimeEnd are sent
        // instead.
        rid = authKeyAck != null ? "" + authKeyAck.getKey() : rid;
        String authTimeStart = authKeyAck != null ? authKeyAck.getValidTimeStart() + "" : lock.getAuthTimeStart() + "";
        String authTimeEnd = authKeyAck != null ? authKeyAck.getValidTimeEnd() + "" : lock.getAuthimeEnd() + "";
        //        op_type 操作类型
        //        0：添加
        request.addParam("lock_id", lock.getLockId())
                .addParam("op_type", "0")
                .addParam("key", rid)
                //        pwd_no 密码编号
                .addParam("pwd_no", ktId)
                //        remarkName 设备别名
                .addParam("remark_name", userName)
                //        有效期开始时间
                .addParam("valid_time_start", authTimeStart)
                //        有效期结束时间
                .addParam("valid_time_end", authTimeEnd)
                .post("lock/auth_device.do");
    }

    public static void unauthDevice(Lock lock, String deviceId, DefaultHttpRequest request) {
        // Op type 1 with the device id; no key or validity window is sent.
        request.addParam("lock_id", lock.getLockId())
                .addParam("op_type", "1")
                .addParam("device_id", deviceId)
                .post("lock/auth_device.do");
    }

    /**
     * 修改别名
     */
    public static void editDeviceName(String deviceId, String alias, DefaultHttpRequest request) {
        request.addParam("device_id", deviceId)
                .addParam("name", alias)
                .post("lock/edit_device.do");
    }

    /**
     * 门锁设备列表
     */
    public static void getDeviceList(String lockId, DefaultHttpRequest request) {
        request.addParam("lock_id", lockId).post("lock/device_list.do");
    }

    public static void getAuthCommand(Lock lock, String rid, DefaultHttpRequest request) {
        // Op type 2 on command/get_command.do, with the lock's auth window turned into decimal
        // strings by String.valueOf.
        request.addParam("lock_id", lock.getLockId())
                .addParam("op_type", "2")
                .addParam("key", rid)
                .addParam("auth_time_start", String.valueOf(lock.getAuthTimeStart()))
                .addParam("auth_time_end", String.valueOf(lock.getAuthimeEnd()))
                .post("command/get_command.do");
    }

    /**
     * 确认设备删除成功
     */

    public static void confirmDeviceDeleted(String deviceId, DefaultHttpRequest request) {
        request.addParam("device_id", deviceId)
                .post("lock/fk_device_del_success.do");
    }
}
