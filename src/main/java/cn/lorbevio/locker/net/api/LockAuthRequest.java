package cn.lorbevio.locker.net.api;

import cn.lorbevio.locker.bean.result.AuthInfoResult;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;

public class LockAuthRequest {

    /**
     * 授权用户接口
     *
     * @param lockId          lockId
     * @param phoneNumber     授权用户手机号
     * @param remarkUserName  用户锁内显示名称
     * @param authTimeStart   授权开始时间
     * @param authTimeEnd     授权结束时间
     * @param request         网络请求回调
     */
    public static void authorizeUser(String lockId, String phoneNumber, String remarkUserName, String authTimeStart, String authTimeEnd, DefaultHttpRequest request) {
        // op_type "0" grants here, and cancelAuthUser's "1" revokes on the same lock/auth.do.
        // allow_operate_pwd is always "Y", and callers cannot change it.
        request.addParam("lock_id", lockId)
                .addParam("op_type", "0")
                .addParam("mobile", phoneNumber)
                .addParam("remark_user_name", remarkUserName)
                .addParam("auth_time_start", authTimeStart)
                .addParam("auth_time_end", authTimeEnd)
                .addParam("allow_operate_pwd", "Y")
                .setKey("rcv_id")
                .post("lock/auth.do");
    }

    /**
     * 取消授权
     *
     * @param lockId    锁ID
     * @param recvId    授权用户ID
     * @param request  默认网络请求
     */
    public static void cancelAuthUser(String lockId, String recvId, DefaultHttpRequest request) {
        request.addParam("lock_id", lockId)
                .addParam("rcv_id", recvId)
                .addParam("op_type", "1")
                .post("lock/auth.do");
    }

    /**
     * 修改指定授权用户的授权期限
     *
     * @param lockId     lockId
     * @param recvId     授权用户id
     * @param authTimeStart  授权开始时间
     * @param authTimeEnd   授权结束时间
     * @param request       网络请求结果回调
     */

    public static void editAuthTime(String lockId, String recvId, long authTimeStart, long authTimeEnd, DefaultHttpRequest request) {
        // The times are longs written as decimal strings, for example 1000 becomes "1000".
        // authorizeUser instead takes them already as strings.
        request.addParam("lock_id", lockId)
                .addParam("rcv_id", recvId)
                .addParam("auth_time_start", String.valueOf(authTimeStart))
                .addParam("auth_time_end", String.valueOf(authTimeEnd))
                .post("lock/auth_edit.do");
    }


    /**
     * 门锁授权列表接口
     *
     * @param lockId 锁ID
     * @param callback   网络请求回调结果
     */

    public static void getAuthUserList(String lockId, DefaultHttpRequest<AuthInfoResult> callback) {
        // The parameter named callback is the request that gets posted.
        callback.addParam("lock_id", lockId).post("lock/auth_user.do");
    }

    /**
     * Same as getAuthUserList plus rcv_id, the field that cancelAuthUser and editAuthTime use to
     * pick one authorized user.
     */
    public static void getAuthInfo(String lockId, String recvId, DefaultHttpRequest<AuthInfoResult> request) {
        request.addParam("lock_id", lockId).addParam("rcv_id", recvId).post("lock/auth_info.do");
    }

    /**
     * @param lockId     锁id
     * @param type       昵称类型
     * @param toUserId   目标用户id
     * @param nickName   昵称
     * @param request    网络请求回调
     */
    public static void editAuthNickname(String lockId, String type, String toUserId, String nickName, DefaultHttpRequest request) {
        // type is sent as given.
        request.addParam("lock_id", lockId)
                .addParam("type", type)
                .addParam("to_user_id", toUserId)
                .addParam("nickname", nickName)
                .post("lock/nick_edit.do");
    }
}
