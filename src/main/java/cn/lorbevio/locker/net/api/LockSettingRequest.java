package cn.lorbevio.locker.net.api;

import cn.lorbevio.locker.bean.result.GetPushSwitchStatusResult;
import cn.lorbevio.locker.bean.result.LockVoiceConfigResult;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;

public class LockSettingRequest {

    /**
     * 门锁参数值修改
     *
     * @param lockId     门锁Id
     * @param paramsConf 参数配置
     * @param request    默认回调
     */


    public static void setLockVoiceConfig(String lockId, String paramsConf, DefaultHttpRequest request) {
        // Same endpoint and fields as LockRequest.setLockVoiceConfig.
        request.addParam("lock_id", lockId)
                .addParam("params_conf", paramsConf)
                .post("lock/lock_voice_config_edit.do");
    }

    /**
     * 检测开门推送开关是否打开
     *
     * @param lockNo 门锁编号
     * @param request 网络请求回调
     */

    public static void getPushSwitch(String lockNo, DefaultHttpRequest<GetPushSwitchStatusResult> request) {
        // This call identifies the lock by lock_no, not lock_id, unlike the voice config calls.
        request
                .addParam("lock_no", lockNo)
                .post("lock/get_push_switch.do");
    }


    /**
     * 获取服务器最新时间
     * @param request 网络请求回调
     */
    public static void getServerTimestamp(DefaultHttpRequest request) {
        // No parameters are sent.
        request.setKey("sys_time")
                .post("common/server/timestamp.do");
    }





    /**
     * 获取门锁语音配置所有信息
     * @param lockId 门锁Id
     */
    public static void getLockVoiceConfigList(String lockId, DefaultHttpRequest<LockVoiceConfigResult> request) {
        request.addParam("lock_id", lockId).post("lock/lock_voice_config_list.do");
    }




    /**
     * 修改门锁开门推送开关
     *
     * @param lockNo         门锁编号
     * @param openDoorSwitch 是否开启开门推送 true 是 false 否
     * @param request        默认回调
     */
    public static void editPushSwitch(String lockNo, boolean openDoorSwitch, DefaultHttpRequest request) {
        // This endpoint takes "1"/"0" for the switch, while editAlineTimeStatus uses "Y"/"N". Each
        // encoding must match its own endpoint.
        request
                .addParam("lock_no", lockNo)
                .addParam("open_door_switch", openDoorSwitch ? "1" : "0")
                .post("lock/edit_push_switch.do");
    }

    /**
     * 修改门锁时间同步状态
     *
     * @param lockId          锁Id
     * @param alineTimeStatus 是否同步锁的时间
     * @param request         默认回调
     */
    public static void editAlineTimeStatus(String lockId, boolean alineTimeStatus, DefaultHttpRequest request) {
        request.addParam("lock_id", lockId)
                .addParam("aline_time_status", alineTimeStatus ? "Y" : "N")
                .post("lock/edit_aline_time_status.do");
    }
}
