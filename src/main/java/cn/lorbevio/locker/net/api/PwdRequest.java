/*
 * Wraps the password endpoints under pwd/: disabling a password, reporting delete success or
 * failure, listing passwords and delete commands, and editing through pwd/multiple_edit.do. The
 * multiple_edit methods differ by op_type. beginMultiplePwdEdit sends 0, renamePwd and addTimedPwd
 * send 1, editPwdOwner sends 2, and editMultiplePwd lets the caller choose.
 */
package cn.lorbevio.locker.net.api;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.GetDeletePwdCmdResult;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;

public class PwdRequest {
    /*******************************
     * 门锁密码管理
     **********************************/

    /**
     * 设置密码状态为失效
     */
    public static void disablePwdByNo(String lockId, int pwdNo, DefaultHttpRequest request) {
        // The int pwdNo goes to addParam as a number; disablePwd posts the same endpoint with the
        // number as a string.
        request
                .addParam("lock_id", lockId)
                .addParam("pwd_no", pwdNo)
                .post("pwd/disable.do");
    }

    /**
     * 确认密码删除成功
     */

    public static void confirmPwdsDeleted(String pwdIds, DefaultHttpRequest request) {
        // pwdIds is a single string, so the caller must join several ids before the call;
        // confirmPwdDeleted posts the same field to the same endpoint.
        request.addParam("pwd_ids", pwdIds)
                .post("pwd/fk_del_success.do");
    }


    /**
     * 上报密码删除失败
     */
    public static void reportPwdDeleteFailed(String lockId, int pwdNo, DefaultHttpRequest request) {
        request.addParam("lock_id", lockId)
                .addParam("pwd_no", pwdNo)
                .post("pwd/fk_del_fail.do");
    }

    /**
     * 获取删除密码命令列表
     */
    public static void getDeletePwdCmds(String lockId, DefaultHttpRequest<GetDeletePwdCmdResult> request) {
        request.addParam("lock_id", lockId)
                .post("pwd/del_list.do");
    }

    /**
     * 获取密码列表
     */
    public static void getMultiplePwdList(String lockId, DefaultHttpRequest request) {
        request.addParam("lock_id", lockId)
                .post("pwd/multiple_list.do");
    }

    /**
     * app端批量设置密码
     *
     * @param opType 操作类型
     */
    public static void editMultiplePwd(String lockId, String opType, String pwdText, String remarkName, String authUserId, DefaultHttpRequest request) {
        // remarkName is sent under pwd_name and authUserId under auth_user_id, with an op type
        // chosen by the caller, unlike the fixed-op helpers below.
        request.addParam("lock_id", lockId)
                .addParam("op_type", opType)
                .addParam("pwd_text", pwdText)
                .addParam("pwd_name", remarkName)
                .addParam("auth_user_id", authUserId)
                .post("pwd/multiple_edit.do");
    }

    /*******************************
     * 门锁密码管理(新)
     **********************************/

    //批量编辑密码
    public static void beginMultiplePwdEdit(String lockId, DefaultHttpRequest request) {
        request.addParam("lock_id", lockId).addParam("op_type", "0").post("pwd/multiple_edit.do");
    }

    /**
     * 设置密码别名
     */
    public static void renamePwd(Lock mCurrentLock, String pwdName, String pwdNo, DefaultHttpRequest request) {

        // Reads the lock id from the passed Lock, so mCurrentLock must not be null; pwdNo travels
        // as a string here.
        request.addParam("lock_id", mCurrentLock.getLockId()).addParam("op_type", "1").addParam("pwd_name", pwdName).addParam("pwd_no", pwdNo).post("pwd/multiple_edit.do");
    }

    //获取可删除的密码编号列表
    public static void getDeletePwdList(String lockId, DefaultHttpRequest request) {
        request.addParam("lock_id", lockId).post("pwd/del_list.do");
    }

    /**
     * 根据密码编号获取密码内容
     */
    public static void getPwdText(String lockId, int pwdNo, DefaultHttpRequest request) {

        // pwd_text is set as the request's key, the same name editMultiplePwd sends as a
        // parameter.
        request.addParam("lock_id", lockId).addParam("pwd_no", pwdNo).setKey("pwd_text").post("pwd/pwd_no.do");
    }


    /**
     * 设置密码名称及有效期
     */

    public static void addTimedPwd(String lockId, String pwdName, long timeStart, long timeEnd, String rid, DefaultHttpRequest request) {
        // The long times become decimal strings through concatenation, so 1000 becomes "1000". The
        // rid argument is sent as the mobile field. No pwd_no is sent, unlike renamePwd, which
        // shares op type 1.
        request.addParam("lock_id", lockId).addParam("op_type", "1").addParam("pwd_name", pwdName).addParam("valid_time_start", timeStart + "").addParam("valid_time_end", timeEnd + "").addParam("mobile", rid).post("pwd/multiple_edit.do");
    }

    /**
     * app端删除密码成功后确认删除成功
     */

    public static void confirmPwdDeleted(String deviceId, DefaultHttpRequest<Object> request) {
        // The deviceId argument is posted as pwd_ids, the same field confirmPwdsDeleted uses.
        request.addParam("pwd_ids", deviceId)
                .post("pwd/fk_del_success.do");
    }

    /**
     * 设置密码所属用户
     */
    public static void editPwdOwner(String lockId, String pwdName, String userId, String dkNum, DefaultHttpRequest request) {
        request.addParam("lock_id", lockId)
                .addParam("op_type", "2")
                .addParam("pwd_name", pwdName)
                .addParam("auth_user_id", userId)
                .addParam("pwd_no", dkNum)
                .post("pwd/multiple_edit.do");
    }


    /**
     * 设置密码状态为失效
     */

    public static void disablePwd(String lockId, String dkNum, DefaultHttpRequest<Object> request) {
        request.addParam("lock_id", lockId).addParam("pwd_no", dkNum).post("pwd/disable.do");
    }

}
