/*
 * Holds the server endpoint URLs the app calls, each built once at class load by appending a path
 * to a shared host string, plus the request parameter names sent with them. A static table maps
 * some of those URLs to four-digit event ids, and toEventId looks a URL up by its exact string.
 * The table is filled from the field values during class initialization, so a URL field reassigned
 * later no longer matches any entry.
 */
package cn.lorbevio.locker.network;

import java.util.HashMap;

public class Urls {
    /**
     * Must stay declared before every URL field: static fields initialize in textual order, so a
     * field placed above this line would concatenate a null host. The host is computed once, and
     * each URL below copies the resulting string at load time.
     */
    private static String HOST = ServerHost.host("http://locker-api.example/");
    // 登录
    public static String LOGIN = HOST + "common/user/login";
    //退出登陆
    public static String LOGOUT = HOST + "common/user/logout.do";
    //添加锁
    public static String ADD_LOCKER = HOST + "lock/add.do";
    // 获取验证码
    public static String FETCH_SMS_CODE = HOST + "common/sms/send_code";
    /**
     * Separate from FETCH_SMS_CODE and not in the event table, so toEventId returns null for it.
     */
    public static String FETCH_USER_SMS_CODE = HOST + "common/user/send_auth_code.do";
    // 注册
    public static String REGISTER = HOST + "common/user/register";
    // 忘记密码
    public static String FORGET_PASSWORD = HOST + "common/user/forget_pwd";
    // 钥匙列表
    public static String FETCH_KEY_LIST = HOST + "lock/list.do";
    // 钥匙分发
    public static String DISTRIBUTION_KEY = HOST + "lock/auth.do";
    // 钥匙删除
    public static String DELETE_KEY = HOST + "lock/auth.do";
    // 钥匙被分发的列表
    public static String LIST_KEY = HOST + "lock/auth_user.do";
    // 密码操作命令
    public static String PASSWORD_CMD = HOST + "pwd/edit.do";
    // 密码列表
    public static String PWD_LIST = HOST + "pwd/multiple_list.do";
    // 密码编辑分配
    public static String PWD_EDIT_ALLOCATE = HOST + "pwd/multiple_edit.do";
    // 帮助
    public static String HELP_F1 = HOST + "qa/flock.html";
    /**
     * HELP_F0, HELP_BLE and USER_HELP hold the same page string, so they compare equal.
     */
    public static String HELP_F0 = HOST + "flm/qa/block.html";
    public static String HELP_BLE = HOST + "flm/qa/block.html";
    /**
     * Not registered in the event table, so toEventId returns null for it.
     */
    public static String SET_PASSWORD_FAILED_NOTIFICATION = HOST + "pwd/fk_del_fail.do";
    // 检测新版本
    public static String UPDATE_VERSION = HOST + "system/app/latest_version";
    // 获取服务器当前时间
    public static String CURENT_TIME = HOST + "common/server/timestamp.do";
    // 修改手机号
    public static String UPDATE_MOBILE = HOST + "common/user/edit_mobile.do";
    // 上传头像
    public static String UPDATE_HEADER = HOST + "system/user/upload_header.do";
    // 分享图标
    public static String SHARE_IOCN = HOST + "flm/share/app_logo.png";
    /**
     * 使用说明
     */
    public static String USER_HELP = HOST + "flm/qa/block.html";
    /**
     * 修改锁的用户自定义名称及锁的名字
     */
    public static String UPDATE_LOCK_INFO = HOST + "lock/edit.do";
    /**
     * 删锁
     */
    public static String DELETE_LOCK = HOST + "lock/delete.do";
    //查询锁的状态
    public static String QUERY_LOCKER_STATUS = HOST + "lock/qry_status.do";
    //获取我的锁信息
    public static String MY_KEY_INFO = HOST + "lock/view.do";
    //上传电量上报历史
    public static String UPLOAD_LOCKER_POWER = HOST + "lock/power_his_upload.do";
    //检查Token
    public static String CHECK_TOKEN = HOST + "token/checktoken";
    //获取锁详情
    public static String GET_KEY_DETAIL = HOST + "lock/view.do";
    //获取初始化密码的命令
    public static String GET_COMMAND = HOST + "command/get_command.do";
    //修改密码
    public static String UPDATE_PASSWD = HOST + "common/user/edit_pwd.do";
    //修改用户名
    public static String UPDATE_NAME = HOST + "common/user/edit.do";
    //获取用户信息
    public static String GET_USER = HOST + "common/user/view.do";
    //获取锁设置命令
    public static String GET_SET_LOCKER_PASSWD_COMMAND = HOST + "getfuncpwcommand.do";
    //修改锁密码
    public static String UPDATE_LOCKER_PASSWD = HOST + "changefunctionpasswd.do";
    //获取自定义密码命令
    public static String GET_SET_CUSTOMIZE_PASSWD_COMMAND = HOST + "getselfpasswdcommand.do";
    //设置自定义密码
    public static String UPDATE_CUSTOMIZE_PASSWD = HOST + "saveselfpasswd.do";
    //重置锁的密码
    public static String RESET_SECRET_COMMAND = HOST + "lock/reset.do";
    //查看密码
    public static String VIEW_PASSWORD = HOST + "pwd/view.do";
    //删除命令发送成功后上报给服务器
    public static String DELETE_CMD = HOST + "pwd/del_list.do";
    //删除成功反馈
    public static String DELETE_CMD_FEEDBACK = HOST + "pwd/fk_del_success.do";
    //智能锁：查看当前固件版本
    public static String FIRMWARE_CHECK_UPDATE = HOST + "system/app/lock_last_version";
    //智能锁：更新固件包
    public static String FIRMWARE_UPDATE = HOST + "system/app/lock_latest_version";
    //锁芯无感校准
    public static String UDDATE_SECRET = HOST + "lock/update_command.do";
    //帮助信息
    public static String HELP_URL = HOST + "qa/flock.html";
    //锁芯命名
    public static String NIKE_NAME = HOST + "lock/nick_edit.do";
    //获取开锁记录history
    public static String GET_UNLOCK_HISTORY = HOST + "lock/open_lock_his_list.do";
    //获取推送消息
    public static String GET_NOTFICATION_HISTORY = HOST + "lock/push_msg_list.do";
    //开锁时上报历史
    public static String UPLOAD_UNLOCK_HISTORY = HOST + "lock/open_lock_his_upload.do";
    // 获取安装锁的ID信息
    public static String GET_INSTALL_ID_INFO = ServerHost.host("http://192.168.1.49/") + "GET_INSTALL_ID_INFO.txt";
    // 安装门锁
    public static String INSTALL_LOCKER = ServerHost.host("http://192.168.1.49/") + "GET_INSTALL_ID_INFO.txt";
    //门禁管理，列表查询
    public static String DOOR_MANAGER = HOST + "lock/auth_device.do";
    //我的门禁列表
    public static String DOOR_GET_LIST = HOST + "lock/device_list.do";
    //设置门禁备注
    public static String DOOR_NICK_EDIT = HOST + "lock/nick_edit.do";
    //删除门禁成功反馈
    public static String DELETE_DOOR_OK_BACK = HOST + "lock/fk_device_del_success.do";
    //开锁提示音设置
    public static String LOCK_GET_VOICE_CONFIG_EDIT = HOST + "lock/lock_voice_config_list.do";
    public static String LOCK_VOICE_CONFIG_EDIT = HOST + "lock/lock_voice_config_edit.do";
    //设置常用锁
    public static String SETTING_COMMON_LOCK = HOST + "lock/fav_lock_set.do";
    //推送设置获取
    public static String LOCK_PUSH_CONFIG_LOCK = HOST + "lock/lock_push_config_list.do";
    //推送设置修改
    public static String LOCK_PUSH_CHANGE_CONFIG_LOCK = HOST + "lock/lock_push_config_edit.do";
    //解绑
    public static String LOCK_EXIT = HOST + "lock/exit_lock.do";

    // the old lock screens (old/) call these too
    public static String AUTH_EDIT = HOST + "lock/auth_edit.do";
    public static String EDIT_ALINE_TIME_STATUS = HOST + "lock/edit_aline_time_status.do";
    public static String EDIT_DEVICE = HOST + "lock/edit_device.do";
    public static String LOCK_CLEAR = HOST + "lock/clear_expired_user.do";
    public static String LOCK_TRANSFER = HOST + "lock/transfer.do";
    public static String ORG_LIST = HOST + "common/org/list.do";
    public static String WORK_VIEW = HOST + "work/view.do";
    public static String PWD_DISABLE = HOST + "pwd/disable.do";
    public static String PWD_NO = HOST + "pwd/pwd_no.do";
    // 临时密码操作发送结果记录
    public static String once_pwd_GET_LIST = HOST + "pwd/once_his_list.do";
    /**
     * These are request parameter names, not URLs. As static final String constants they are
     * inlined into callers at compile time, so changing one means rebuilding its callers.
     */
    public static final String PARAM_TOKEN = "access_token";
    public static final String PARAM_USERID = "user_id";
    public static final String PARAM_MOBILE = "mobile";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_LOCKER_ID = "lock_id";
    public static final String PARAM_LOCKER_INDEX = "lock_index";
    public static final String PARAM_LOCKER_NO = "lock_no";
    public static final String PARAM_PHONE_ID = "phone_sn";
    public static final String PARAM_OP_TYPE = "op_type";
    public static final String PARAM_KEY_ID = "key_id";
    public static final String PARAM_SMS_CODE = "verify_code";
    /**
     * Same value as PARAM_MOBILE, so either name produces the same parameter key.
     */
    public static final String MOBILE = "mobile";
    public static final String NAME_NAME = "name";
    public static final String USER_NAME = "account";
    public static final String HEADLE_IMG = "header_img";

    /**
     * Keyed by the full URL string as it was at class load, so a lookup needs an exact match of
     * both host and path.
     */
    private static final HashMap<String, String> _eventMap = new HashMap<String, String>();

    static {
        // Runs after every URL field above has been set, because this static block follows them in
        // the source.
        _eventMap.put(LOGIN, "0101");
        _eventMap.put(ADD_LOCKER, "0102");
        _eventMap.put(FETCH_SMS_CODE, "0103");
        _eventMap.put(REGISTER, "0104");
        _eventMap.put(FORGET_PASSWORD, "0105");
        _eventMap.put(FETCH_KEY_LIST, "0106");
        // DISTRIBUTION_KEY and DELETE_KEY hold the same string, so the put on the next line
        // replaces this one and toEventId returns 0108 for both.
        _eventMap.put(DISTRIBUTION_KEY, "0107");
        _eventMap.put(DELETE_KEY, "0108");
        _eventMap.put(LIST_KEY, "0109");
        _eventMap.put(PASSWORD_CMD, "0110");
        _eventMap.put(UPDATE_VERSION, "0111");
        // MY_KEY_INFO and GET_KEY_DETAIL hold the same string, so the later put of 0115 wins and
        // both look up as 0115.
        _eventMap.put(MY_KEY_INFO, "0112");
        _eventMap.put(UPLOAD_LOCKER_POWER, "0113");
        _eventMap.put(CHECK_TOKEN, "0114");
        _eventMap.put(GET_KEY_DETAIL, "0115");
        _eventMap.put(GET_COMMAND, "0116");
        _eventMap.put(UPDATE_PASSWD, "0117");
        _eventMap.put(UPDATE_NAME, "0118");
        _eventMap.put(GET_USER, "0119");
        _eventMap.put(GET_SET_LOCKER_PASSWD_COMMAND, "0120");
        _eventMap.put(UPDATE_LOCKER_PASSWD, "0121");
    }

    /**
     * Returns the event id for an exact URL match. It returns null for a URL not registered above,
     * for example LOGOUT, and also for a null argument, because HashMap accepts null keys.
     */
    public static String toEventId(String url) {
        String retval = null;
        try {
            retval = _eventMap.get(url);
        } catch (Exception e) {
        }
        return retval;
    }
}
