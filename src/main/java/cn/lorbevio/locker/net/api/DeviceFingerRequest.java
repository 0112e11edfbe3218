/*
 * Wraps the lock endpoints for fingerprint and device authorisation. Each method fills the passed
 * DefaultHttpRequest with fields and posts it, and the generic type of that request fixes how the
 * reply is read.
 */
package cn.lorbevio.locker.net.api;

import cn.lorbevio.locker.bean.result.DoorManagerResult;
import cn.lorbevio.locker.bean.result.FingerList;
import cn.lorbevio.locker.bean.result.GetDeleteFingerCmdResult;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;

public class DeviceFingerRequest {
    /*******************************
     * 门锁授权管理API
     **********************************/
    /**
     * 确认设备删除成功
     */
    public static void confirmDeviceDeleted(String deviceId, DefaultHttpRequest<Object> request) {
        // Only the device id is sent; no lock id goes with this report.
        request.addParam("device_id", deviceId)
                .post("lock/fk_device_del_success.do");
    }

    /**
     * 授权/非授权
     */
    public static void authDevice(String lockId, String opType, String deviceId, DefaultHttpRequest<DoorManagerResult> request) {
        request
                .addParam("lock_id", lockId)
                .addParam("op_type", opType)
                .addParam("device_id", deviceId)
                .post("lock/auth_device.do");
    }

    /**
     * 修改别名
     */
    public static void editDeviceName(String deviceId, String alias, DefaultHttpRequest request) {
        // The raw DefaultHttpRequest parameter carries no result type, so any request object can
        // be passed in; the alias is sent as the name field.
        request
                .addParam("device_id", deviceId)
                .addParam("name", alias)
                .post("lock/edit_device.do");
    }

    /**
     * 授权/非授权
     */
    public static void authFinger(String lockId, String opType, String deviceId, DefaultHttpRequest<GetDeleteFingerCmdResult> request) {
        // Posts to the same lock/auth_finger.do endpoint as CommandRequest.authFinger with the
        // same three fields, but reads the reply as GetDeleteFingerCmdResult.
        request.addParam("lock_id", lockId)
                .addParam("op_type", opType)
                .addParam("device_id", deviceId)
                .post("lock/auth_finger.do");
    }

    /**
     * 获取指纹列表
     */
    public static void getFingerList(String lockId, DefaultHttpRequest<FingerList> request) {
        request
                .addParam("lock_id", lockId)
                .post("lock/get_fingers.do");
    }
}
