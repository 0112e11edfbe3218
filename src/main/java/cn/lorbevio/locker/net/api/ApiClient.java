/*
 * Each method puts its parameters on the DefaultHttpRequest it gets and posts it to a fixed path,
 * relative to a base the request supplies. The response goes to whatever callback that request
 * carries, and none of these methods returns or checks it.
 */
package cn.lorbevio.locker.net.api;

import java.io.File;

import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.cache.LockManager;

/**
 * Profile calls of the signed-in user: the same paths as network/Urls (GET_USER, UPDATE_NAME,
 * UPDATE_PASSWD, UPDATE_MOBILE, UPDATE_HEADER), posted through the caller's DefaultHttpRequest.
 */
public class ApiClient {

    //获取用户信息
    public static void getUserInfo(DefaultHttpRequest request) {
        // No parameters: the request itself must identify the user.
        request.post("common/user/view.do");
    }

    //修改昵称
    public static void modifyName(String name, DefaultHttpRequest request) {
        request.addParam("name", name).post("common/user/edit.do");
    }

    //修改登录密码
    public static void changePassword(String oldPassword, String newPassword, DefaultHttpRequest request) {
        request.addParam("old_password", oldPassword)
                .addParam("password", newPassword)
                .post("common/user/edit_pwd.do");
    }

    //向当前绑定的手机发送验证码
    public static void sendChangePhoneSms(DefaultHttpRequest request) {
        // The code goes to the phone stored by LockManager, which is empty when nobody is signed
        // in.
        request.addParam("mobile", LockManager.getPhone()).post("common/user/send_auth_code.do");
    }

    //更换绑定手机
    public static void changePhone(String oldVerifyCode, String mobile, String verifyCode, DefaultHttpRequest request) {
        // The code sent to the old phone through sendChangePhoneSms goes with the new number and
        // that number's own code.
        request.addParam("old_verify_code", oldVerifyCode)
                .addParam("mobile", mobile)
                .addParam("verify_code", verifyCode)
                .post("common/user/edit_mobile.do");
    }

    //上传头像
    public static void uploadHeadPortrait(String filePath, DefaultHttpRequest request) {
        // Unlike the others this is an upload of the file at filePath, to a path under system/
        // instead of common/.
        request.upload("system/user/upload_header.do", new File(filePath));
    }
}
