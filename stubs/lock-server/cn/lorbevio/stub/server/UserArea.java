// Stand-in for the app's cloud (see LockServer): users, sign-in, tokens, SMS and image codes.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

/**
 * Sign-in succeeds only for a registered user with the right password (or the last SMS code sent
 * to the mobile). After three wrong passwords for an account, a sign-in needs the code of an image
 * (sign + image_code): without it CM0050, wrong CM0067. v2 sign-in from a phone the user never signed
 * in on answers U02045 (verify by SMS); a wrong SMS code answers CM0031.
 */
final class UserArea {

    static final int FAILS_BEFORE_IMAGE_CODE = 3;

    private UserArea() {
    }

    static void register(LockServer server) {
        server.route("common/user/login", call -> login(call, false));
        server.route("common/user/v2/login_with_image", call -> login(call, true));
        server.route("common/user/login_with_mobile_code", UserArea::loginWithMobileCode);
        server.route("common/user/need_image_code", call -> flag(needsImageCode(call.state, call.param("account", call.param("mobile")))));
        server.route("common/user/register", UserArea::register);
        server.route("common/user/v2/register", UserArea::register);
        server.route("common/user/forget_pwd", UserArea::forgetPassword);
        server.route("common/user/v2/forget_pwd", UserArea::forgetPassword);
        server.route("common/user/check_mobile", call -> {
            JSONObject data = new JSONObject();
            data.put("exists", call.state.userByMobile(call.need("mobile")) == null ? "N" : "Y");
            return data;
        });
        server.route("common/sms/verify_code", call -> {
            checkSmsCode(call.state, call.need("mobile"), call.need("verify_code"));
            JSONObject data = new JSONObject();
            data.put("flag", true);
            return data;
        });
        server.route("common/sms/send_with_image", call -> {
            checkImageCode(call.state, call.need("sign"), call.need("image_code"));
            call.state.imageCodes.remove(call.param("sign"));
            return sendSms(call.state, call.need("mobile"));
        });
        server.route("common/sms/send_code", call -> sendSms(call.state, smsMobile(call)));
        server.route("common/user/send_auth_code.do", call -> sendSms(call.state, smsMobile(call)));
        server.route("system/reg_sign", call -> {
            String sign = UUID.randomUUID().toString().replace("-", "");
            call.state.imageCodes.put(sign, "");
            JSONObject data = new JSONObject();
            data.put("sign", sign);
            return data;
        });
        server.route("system/code_image", UserArea::codeImage);
        server.route("common/user/token_check.do", call -> {
            call.user();
            return null;
        });
        server.route("token/checktoken", UserArea::checkTokenG1);
        server.route("common/user/logout.do", call -> {
            call.user();
            call.state.tokens.get(call.param("access_token")).put("status", "logged_out");
            return null;
        });
        server.route("common/user/view.do", call -> userInfo(call.user()));
        server.route("common/user/edit.do", call -> {
            JSONObject user = call.user();
            String name = call.param("name", call.param("user_name"));
            if (name == null) {
                throw Call.fail("CM0010", "参数name不能为空");
            }
            user.put("name", name);
            return null;
        });
        server.route("common/user/edit_pwd.do", call -> {
            JSONObject user = call.user();
            String old = call.param("old_password", call.param("old_passwd"));
            String password = call.param("password", call.param("new_passwd"));
            if (old == null || password == null) {
                throw Call.fail("CM0010", "密码不能为空");
            }
            if (!old.equals(call.state.passwords.get(user.getString("user_id")))) {
                throw Call.fail("U02004", "原密码错误");
            }
            call.state.passwords.put(user.getString("user_id"), password);
            return null;
        });
        server.route("common/user/edit_mobile.do", call -> {
            JSONObject user = call.user();
            String mobile = call.param("mobile", call.param("new_mobile"));
            checkSmsCode(call.state, user.getString("mobile"), call.param("old_verify_code", call.param("old_code")));
            if (mobile == null) {
                throw Call.fail("CM0010", "参数mobile不能为空");
            }
            checkSmsCode(call.state, mobile, call.param("verify_code", call.param("new_code")));
            if (call.state.userByMobile(mobile) != null) {
                throw Call.fail("U02002", "该手机号已注册");
            }
            call.state.smsCodes.remove(user.getString("mobile"));
            call.state.smsCodes.remove(mobile);
            user.put("mobile", mobile);
            user.put("account", mobile);
            return null;
        });
        server.route("system/user/upload_header.do", call -> {
            JSONObject user = call.user();
            if (call.files.isEmpty()) {
                throw Call.fail("CM0010", "请选择图片");
            }
            String path = "files/header/" + user.getString("user_id") + "_" + call.state.newId() + ".png";
            call.state.files.put(path, call.files.values().iterator().next());
            user.put("header_img", call.baseUrl() + path);
            JSONObject data = new JSONObject();
            data.put("header_img", user.getString("header_img"));
            return data;
        });
    }

    private static Object login(Call call, boolean v2) {
        ServerState state = call.state;
        String account = call.need("account");
        JSONObject user = state.userByMobile(account);
        if (needsImageCode(state, account)) {
            if (call.param("sign") == null || call.param("image_code") == null) {
                throw Call.fail("CM0050", "请输入图片验证码");
            }
            checkImageCode(state, call.param("sign"), call.param("image_code"));
            state.imageCodes.remove(call.param("sign"));
        }
        String password = call.param("password");
        // The v2 password comes RSA-encrypted for the maker's key; this stand-in has no private half
        // for it, so a v2 sign-in is not checked against the stored password.
        boolean passwordWrong = !v2 && (password == null || !password.equals(state.passwords.get(user == null ? null : user.getString("user_id"))));
        if (user == null || passwordWrong) {
            state.failedLogins.merge(account, 1, Integer::sum);
            throw Call.fail("U02001", user == null ? "该账号未注册" : "账号或密码错误");
        }
        state.failedLogins.remove(account);
        String userId = user.getString("user_id");
        String phoneSn = call.param("phone_sn");
        if (v2 && phoneSn != null && state.phones.containsKey(userId) && !state.phones.get(userId).contains(phoneSn)) {
            throw Call.fail("U02045", "您在新设备上登录，请进行短信验证");
        }
        return signedIn(state, user, phoneSn);
    }

    private static Object loginWithMobileCode(Call call) {
        ServerState state = call.state;
        String mobile = call.need("mobile");
        checkSmsCode(state, mobile, call.param("verify_code"));
        JSONObject user = state.userByMobile(mobile);
        if (user == null) {
            throw Call.fail("U02003", "该手机号未注册");
        }
        state.smsCodes.remove(mobile);
        state.failedLogins.remove(mobile);
        return signedIn(state, user, call.param("phone_sn"));
    }

    private static JSONObject signedIn(ServerState state, JSONObject user, String phoneSn) {
        JSONObject data = userInfo(user);
        data.put("access_token", state.signIn(user.getString("user_id"), phoneSn));
        return data;
    }

    private static JSONObject userInfo(JSONObject user) {
        JSONObject data = new JSONObject(true);
        data.putAll(user);
        return data;
    }

    /**
     * A v2 register or reset sends the password RSA-encrypted for the maker's key, which the app's
     * copy cannot parse, so it may arrive empty; this stand-in keeps whatever came.
     */
    private static String v2Password(Call call) {
        return call.path.contains("/v2/") ? call.param("password", "") : call.need("password");
    }

    private static Object register(Call call) {
        ServerState state = call.state;
        String mobile = call.need("mobile");
        checkSmsCode(state, mobile, call.param("verify_code"));
        String password = v2Password(call);
        if (state.userByMobile(mobile) != null) {
            throw Call.fail("U02002", "该手机号已注册");
        }
        state.smsCodes.remove(mobile);
        String userId = state.registerUser(mobile, password);
        if (call.param("name") != null) {
            state.users.get(userId).put("name", call.param("name"));
        }
        return null;
    }

    private static Object forgetPassword(Call call) {
        ServerState state = call.state;
        String mobile = call.need("mobile");
        checkSmsCode(state, mobile, call.param("verify_code"));
        String password = v2Password(call);
        JSONObject user = state.userByMobile(mobile);
        if (user == null) {
            throw Call.fail("U02003", "该手机号未注册");
        }
        state.smsCodes.remove(mobile);
        state.passwords.put(user.getString("user_id"), password);
        state.failedLogins.remove(mobile);
        return null;
    }

    /** G1's token check: HH1006 timed out, HH1007 signed out, CM0001 signed in elsewhere. */
    private static Object checkTokenG1(Call call) {
        String token = call.param("access_token");
        JSONObject session = token == null ? null : call.state.tokens.get(token);
        String status = session == null ? "unknown" : session.getString("status");
        if ("expired".equals(status)) {
            throw Call.fail("HH1006", "登录已过期");
        } else if ("logged_out".equals(status)) {
            throw Call.fail("HH1007", "已退出登录");
        } else if ("replaced".equals(status)) {
            throw Call.fail("CM0001", "您的账号已在其他设备上登录");
        } else if (!"active".equals(status)) {
            throw Call.fail("CM0003", "未登录");
        }
        return null;
    }

    private static String smsMobile(Call call) {
        String mobile = call.param("mobile");
        return mobile != null ? mobile : call.user().getString("mobile");
    }

    /** Sends (stores) a new 6-digit code; a mobile that is no 11-digit number answers HH2012. */
    static Object sendSms(ServerState state, String mobile) {
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            throw Call.fail("HH2012", "手机号码有误");
        }
        state.smsCodes.put(mobile, state.digits(6));
        return null;
    }

    static void checkSmsCode(ServerState state, String mobile, String code) {
        if (code == null || !code.equals(state.smsCodes.get(mobile))) {
            throw Call.fail("CM0031", "验证码错误");
        }
    }

    static void checkImageCode(ServerState state, String sign, String code) {
        String expected = state.imageCodes.get(sign);
        if (expected == null || expected.isEmpty()) {
            throw Call.fail("CM0050", "图片验证码已失效，请刷新");
        }
        if (!expected.equalsIgnoreCase(code)) {
            throw Call.fail("CM0067", "图片验证码错误");
        }
    }

    static boolean needsImageCode(ServerState state, String account) {
        return account != null && state.failedLogins.getOrDefault(account, 0) >= FAILS_BEFORE_IMAGE_CODE;
    }

    private static JSONObject flag(boolean yes) {
        JSONObject data = new JSONObject();
        data.put("flag", yes ? "Y" : "N");
        return data;
    }

    /** A new 4-digit code for the sign, served as a small plain PNG (the code is read from the state). */
    private static Object codeImage(Call call) {
        String sign = call.need("sign");
        if (!call.state.imageCodes.containsKey(sign)) {
            throw Call.fail("CM0050", "图片验证码已失效，请刷新");
        }
        call.state.imageCodes.put(sign, call.state.digits(4));
        return new LockServer.Raw("image/png", SystemArea.png(80, 30, 0xDDDDDD));
    }
}
