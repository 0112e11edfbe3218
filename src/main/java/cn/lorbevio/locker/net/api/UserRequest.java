/*
 * Handles account calls: mobile and token checks, SMS codes, sign retrieval, registration,
 * password reset, logout, repair reports and two login flows. Passwords pass through
 * RsaUtils.encryptRsa with an embedded key string before they are added. The login methods do not
 * post the caller's request. Instead they build a new DefaultHttpRequest that shares its loading
 * view and attach device headers. On success they store the credentials through LockManager and
 * post a LoginChangeEvent before passing the result on.
 */
package cn.lorbevio.locker.net.api;

import android.text.TextUtils;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.bean.result.LoginResult;
import cn.lorbevio.locker.event.LoginChangeEvent;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.callback.HttpClient;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.utils.DeviceUtils;
import cn.lorbevio.locker.utils.LocationUtils;
import cn.lorbevio.locker.utils.RsaUtils;
import cn.jpush.android.api.JPushInterface;
import io.reactivex.Observer;

import java.io.File;
import java.util.List;

import okhttp3.ResponseBody;
import org.greenrobot.eventbus.EventBus;

public class UserRequest {
    //验证手机号是否已注册
    public static void checkMobileExists(String mobile, DefaultHttpRequest request) {
        request
                .addParam("mobile", mobile)
                .setKey("exists").post("common/user/check_mobile");
    }

    //验证验证码是否正确
    public static void verifySmsCode(String mobile, String verifyCode, DefaultHttpRequest request) {
        request
                .addParam("mobile", mobile)
                .addParam("verify_code", verifyCode)
                .post("common/sms/verify_code");
    }

    //验证token是否过期
    public static void checkToken(DefaultHttpRequest request) {
        // Sends source 24, the same value that logout and both logins send.
        request.addParam("source", "24").post("common/user/token_check.do");
    }

    //用户登出
    public static void logout(DefaultHttpRequest request) {
        request.addParam("source", "24").post("common/user/logout.do");
    }

    //获取STS上传凭证
    public static void getStsCredentials(DefaultHttpRequest request) {
        // No parameters are added, so only the endpoint identifies the call.
        request.post("common/log/sts_credentials.do");
    }

    public static void fetchRaw(String url, Observer<ResponseBody> observer) {
        // Skips DefaultHttpRequest entirely and hands the URL and the RxJava observer to
        // HttpClient.getRaw, so the reply reaches the observer as a raw ResponseBody.
        HttpClient.getRaw(url, observer);
    }

    /**
     * 发送短信验证码
     * image_code
     */
    public static void sendSmsWithImage(String mobile, String sign, String imageCode, DefaultHttpRequest request) {
        request.addParam("mobile", mobile)
                .addParam("image_code", imageCode)
                .addParam("sign", sign)
                .post("common/sms/send_with_image");
    }

    /**
     * 提交报修信息
     */
    public static void uploadRepairRequest(String lockType, String customLockType, String lockNumber, String phoneNumber, String repairComment, List<File> files, DefaultHttpRequest request) {
        // The blankj DeviceUtils is written out in full because the project's own DeviceUtils is
        // imported under the same simple name. phone_type joins manufacturer, model, SDK version
        // name and SDK version code with commas, in that order. The files go through
        // uploadMorethenFiles rather than post.
        request.addParam("lock_type", lockType)
                .addParam("lock_number", lockNumber)
                .addParam("custom_lock_type", customLockType)
                .addParam("phone_type", com.blankj.utilcode.util.DeviceUtils.getManufacturer() + "," + com.blankj.utilcode.util.DeviceUtils.getModel() + "," + com.blankj.utilcode.util.DeviceUtils.getSDKVersionName() + "," + com.blankj.utilcode.util.DeviceUtils.getSDKVersionCode())
                .addParam("phone_number",phoneNumber)
                .addParam("repair_comment", repairComment)
                .uploadMorethenFiles("lock/lock_repair_request.do", files);
    }


    //登录
    public static void loginWithImage(String account, String password, String sign, String imageCode, DefaultHttpRequest<LoginResult> callback) {
        // The plain password is replaced by the RsaUtils.encryptRsa output before it is added;
        // register and forgetPassword call it with the same key string.
        String passwordStr = RsaUtils.encryptRsa(password, "MFwwDQIFAyKFgcmNOTUBKRECZuGdHVUEDZ0B54m1bR1Nb5t4K2SwetpNvX+ENGiwIFRkWDF3Oba8mOOE7bTlMlbgmqDUQdfVXSluHBbFU+RibVo9MXRXQZONRrFDPF==");
        // A new request with the LoginResult type and the caller's loading view does the work; the
        // caller's callback only receives forwarded results, so its own fields and endpoint are
        // never used.
        new DefaultHttpRequest<LoginResult>(LoginResult.class, callback.getLoadingView()) {

            @Override
            public void onError(String code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                // Rejects a reply that lacks a token or user id with local error code 0 before
                // anything is stored.
                if ((loginResult == null) || TextUtils.isEmpty(loginResult.getAccess_token()) || TextUtils.isEmpty(loginResult.getUser_id())) {
                    callback.onError("0", "登录失败，token或userId为空");
                    return;
                }
                // The account, token and user id are saved together; when saveLoginInfo returns
                // false, the caller gets error code 0 and no login event is posted.
                if (!LockManager.saveLoginInfo(account, loginResult.getAccess_token(), loginResult.getUser_id())) {
                    callback.onError("0", "登录失败，存储数据库失败");
                    return;
                }
                // The event goes out before the caller's onSuccess runs, so listeners see the
                // login change first.
                EventBus.getDefault().post(new LoginChangeEvent(true));
                callback.onSuccess(loginResult);
            }

            @Override
            public void onStart(io.reactivex.disposables.Disposable disposable) {
                // Uses the caller's loading view, so getLoadingView must not return null for this
                // flow.
                callback.getLoadingView().showLoading("正在登录");
            }
        }
                .addHeader("phone_model", com.blankj.utilcode.util.DeviceUtils.getManufacturer() + " " + com.blankj.utilcode.util.DeviceUtils.getModel())
                .addHeader("phone_system_version", "Android" + com.blankj.utilcode.util.DeviceUtils.getSDKVersionName())
                .addHeader("gps", LocationUtils.getInstance().getGpsInfo())
                .addHeader("registration_id", JPushInterface.getRegistrationID(AppContext.getContext()))
                .addParam("phone_sn", DeviceUtils.getDeviceId(account))
                .addParam("source", "24")

                .addParam("account", account)
                .addParam("password", passwordStr)
                .addParam("sign", sign)
                .addParam("image_code", imageCode)
                .post("common/user/v2/login_with_image");
    }

    /**
     * 验证码登录
     */
    public static void loginWithMobileCode(String mobile, String verifyCode, DefaultHttpRequest<LoginResult> callback) {
        new DefaultHttpRequest<LoginResult>(LoginResult.class, callback.getLoadingView()) {

            @Override
            public void onError(String code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                if ((loginResult == null) || TextUtils.isEmpty(loginResult.getAccess_token()) || TextUtils.isEmpty(loginResult.getUser_id())) {
                    callback.onError("0", "登录失败，token或userId为空");
                    return;
                }
                // Follows the same checks and order as the image login, but stores the mobile
                // number as the account name.
                if (!LockManager.saveLoginInfo(mobile, loginResult.getAccess_token(), loginResult.getUser_id())) {
                    callback.onError("0", "登录失败，存储数据库失败");
                    return;
                }
                EventBus.getDefault().post(new LoginChangeEvent(true));
                callback.onSuccess(loginResult);
            }

            @Override
            public void onStart(io.reactivex.disposables.Disposable disposable) {
                callback.getLoadingView().showLoading("正在登录");
            }
        }
                .addHeader("phone_model", com.blankj.utilcode.util.DeviceUtils.getManufacturer() + " " + com.blankj.utilcode.util.DeviceUtils.getModel())
                .addHeader("phone_system_version", "Android" + com.blankj.utilcode.util.DeviceUtils.getSDKVersionName())
                .addHeader("gps", LocationUtils.getInstance().getGpsInfo())
                .addHeader("registration_id", JPushInterface.getRegistrationID(AppContext.getContext()))
                .addParam("phone_sn", DeviceUtils.getDeviceId(mobile))
                .addParam("source", "24")
                .addParam("mobile", mobile)
                .addParam("verify_code", verifyCode)
                .post("common/user/login_with_mobile_code");
    }


    //获取注册验证sign
    public static void getRegisterSign(DefaultHttpRequest request) {
        // The sign request sends a serial from getDeviceSn on the app context, while the logins
        // send getDeviceId of the account as phone_sn.
        request
                .addParam("phone_sn", DeviceUtils.getDeviceSn(AppContext.getContext()))
                .setKey("sign")
                .post("system/reg_sign");
    }

    //注册
    public static void register(String mobile, String verifyCode, String password, DefaultHttpRequest request) {
        // The password parameter is overwritten with its encrypted form before it is added.
        password = RsaUtils.encryptRsa(password, "MFwwDQIFAyKFgcmNOTUBKRECZuGdHVUEDZ0B54m1bR1Nb5t4K2SwetpNvX+ENGiwIFRkWDF3Oba8mOOE7bTlMlbgmqDUQdfVXSluHBbFU+RibVo9MXRXQZONRrFDPF==");

        request.addParam("mobile", mobile)
                .addParam("verify_code", verifyCode)
                .addParam("password", password)
                .post("common/user/v2/register");
    }


    //修改密码 忘记密码
    public static void forgetPassword(String mobile, String verifyCode, String password, DefaultHttpRequest request) {
        password = RsaUtils.encryptRsa(password, "MFwwDQIFAyKFgcmNOTUBKRECZuGdHVUEDZ0B54m1bR1Nb5t4K2SwetpNvX+ENGiwIFRkWDF3Oba8mOOE7bTlMlbgmqDUQdfVXSluHBbFU+RibVo9MXRXQZONRrFDPF==");
        // Uses the same RSA step and field names as register, posted to the forgot-password
        // endpoint.
        request.addParam("mobile", mobile)
                .addParam("verify_code", verifyCode)
                .addParam("password", password)
                .post("common/user/v2/forget_pwd");
    }

}
