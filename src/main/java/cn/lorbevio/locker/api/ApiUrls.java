/*
 * Collects the lock server endpoints as full address strings, each built by appending a relative
 * path to one base. Many constants are alternative names for the same path, so callers written
 * against different names reach the same server call. Sections group account, lock, command,
 * password, member, card and fingerprint, sound and push, and gateway calls. The last two
 * constants take their base from ServerHost.host instead of HOST.
 */
package cn.lorbevio.locker.api;

import cn.lorbevio.locker.BuildConfig;
import cn.lorbevio.locker.network.ServerHost;

/**
 * The lock server addresses of the api.* layer: BuildConfig.HOST (the host setting "lock.server"
 * applies) followed by the paths of the same calls in network/Urls and net/api.
 */
public class ApiUrls {
    /**
     * Each path below is appended with no separator, so HOST must end in "/". A path such as
     * "lock/view.do" joins it as HOST + "lock/view.do". HttpClient.call also prepends this value
     * to any url that lacks a scheme.
     */
    public static final String HOST = BuildConfig.HOST;

    // 广告 / 账号
    public static final String AD_ENTRY_URL = HOST + "system/app/ad_list";
    /**
     * Not every path ends in ".do": this one and the system/ paths have no suffix, so copy each
     * path exactly.
     */
    public static final String CAPTCHA_CHECK_URL = HOST + "common/user/need_image_code";
    /**
     * Three names for one path. Changing the path means changing every alias.
     */
    public static final String CAPTCHA_SIGN_URL = HOST + "system/reg_sign";
    public static final String IMAGE_CODE_SIGN_URL = HOST + "system/reg_sign";
    public static final String IMAGE_CODE_SIGN = HOST + "system/reg_sign";
    /**
     * Three names for the image-code path.
     */
    public static final String CAPTCHA_IMAGE_URL = HOST + "system/code_image";
    public static final String CAPTCHA_URL = HOST + "system/code_image";
    public static final String IMAGE_CODE = HOST + "system/code_image";
    /**
     * Five names use send_with_image, while the next three use send_code. NEW_MOBILE_SMS_CODE and
     * OLD_MOBILE_SMS_CODE therefore reach different endpoints.
     */
    public static final String REQUEST_SMS_CODE_URL = HOST + "common/sms/send_with_image";
    public static final String SMS_CODE_URL = HOST + "common/sms/send_with_image";
    public static final String SMS_CODE = HOST + "common/sms/send_with_image";
    public static final String FETCH_SMS_CODE = HOST + "common/sms/send_with_image";
    public static final String NEW_MOBILE_SMS_CODE = HOST + "common/sms/send_with_image";
    public static final String SEND_SMS_CODE = HOST + "common/sms/send_code";
    public static final String sendSmsCode = HOST + "common/sms/send_code";
    public static final String OLD_MOBILE_SMS_CODE = HOST + "common/sms/send_code";
    /**
     * Checks a mobile number under common/user, separate from the SMS paths.
     */
    public static final String CHECK_MOBILE = HOST + "common/user/check_mobile";
    public static final String VERIFY_SMS_CODE = HOST + "common/sms/verify_code";
    /**
     * Registration and the password reset below share the common/user prefix without ".do". The
     * logged-in user calls further down have it.
     */
    public static final String REGISTER_URL = HOST + "common/user/register";
    public static final String RESET_PASSWORD = HOST + "common/user/forget_pwd";
    public static final String RESET_PASSWORD_URL = HOST + "common/user/forget_pwd";
    public static final String LOGOUT = HOST + "common/user/logout.do";
    public static final String LOGOUT_URL = HOST + "common/user/logout.do";
    /**
     * SETTINGS fetches the same user view as USER_INFO.
     */
    public static final String USER_INFO = HOST + "common/user/view.do";
    public static final String USER_INFO_URL = HOST + "common/user/view.do";
    public static final String SETTINGS = HOST + "common/user/view.do";
    /**
     * Name, password and mobile changes each have their own path.
     */
    public static final String CHANGE_USER_NAME = HOST + "common/user/edit.do";
    public static final String CHANGE_PASSWORD = HOST + "common/user/edit_pwd.do";
    public static final String CHANGE_MOBILE = HOST + "common/user/edit_mobile.do";
    /**
     * This is the app version check. The lock firmware version has its own path,
     * lock_latest_version, below.
     */
    public static final String CHECK_VERSION = HOST + "system/app/latest_version";
    /**
     * Three names for the server timestamp call.
     */
    public static final String SERVER_TIME = HOST + "common/server/timestamp.do";
    public static final String SYNC_TIME_URL = HOST + "common/server/timestamp.do";
    public static final String VERIFY_SYNC_TIME = HOST + "common/server/timestamp.do";

    // 页面
    public static final String SHARE_IMAGE_URL = HOST + "flm/share/app_logo.png";
    /**
     * A lowercase alias of the share image path. It names a png file, not a call.
     */
    public static final String shareImageUrl = HOST + "flm/share/app_logo.png";
    /**
     * This help page sits directly under qa/, while the other two are under flm/qa/.
     */
    public static final String HELP_URL_16 = HOST + "qa/flock.html";
    public static final String HELP_URL_64 = HOST + "flm/qa/block.html";
    /**
     * The default help page is the same page as HELP_URL_64.
     */
    public static final String HELP_URL_DEFAULT = HOST + "flm/qa/block.html";

    // 锁
    public static final String ADD_LOCKER = HOST + "lock/add.do";
    /**
     * Binding and adding a lock use one path.
     */
    public static final String BIND_LOCKER = HOST + "lock/add.do";
    public static final String SEARCH_LOCKER_URL = HOST + "lock/list.do";
    public static final String LOCKER_SEARCH = HOST + "lock/list.do";
    /**
     * Three names for setting the frequently used lock.
     */
    public static final String FREQUENTLY_USED_URL = HOST + "lock/fav_lock_set.do";
    public static final String SET_FREQUENTLY_USED_LOCKER = HOST + "lock/fav_lock_set.do";
    public static final String SET_FREQUENT_LOCKER = HOST + "lock/fav_lock_set.do";
    /**
     * Three names for leaving a lock.
     */
    public static final String OUT_LOCK = HOST + "lock/exit_lock.do";
    public static final String QUIT_LOCK = HOST + "lock/exit_lock.do";
    public static final String QUIT_LOCK_URL = HOST + "lock/exit_lock.do";
    /**
     * delete.do and the later remove.do are different paths. DELETE_LOCKER and LOCK_REMOVE are not
     * interchangeable.
     */
    public static final String DELETE_LOCKER = HOST + "lock/delete.do";
    public static final String UNBIND_LOCK = HOST + "lock/delete.do";
    /**
     * Six names, including FIRMWARE_INFO, fetch the same lock view.
     */
    public static final String LOCK_INFO = HOST + "lock/view.do";
    public static final String LOCKER_INFO = HOST + "lock/view.do";
    public static final String GET_LOCK_INFO = HOST + "lock/view.do";
    public static final String FIRMWARE_INFO = HOST + "lock/view.do";
    public static final String LOCK_DETAIL = HOST + "lock/view.do";
    public static final String GET_LOCKER_DETAIL = HOST + "lock/view.do";
    /**
     * Ten names share lock/edit.do. ApiService.uploadLockInfo picks its edit by sending op_type 2,
     * so the operation comes from the parameters, not from which name is used.
     */
    public static final String LOCK_SETTING_URL = HOST + "lock/edit.do";
    public static final String LOCK_UPDATE_URL = HOST + "lock/edit.do";
    public static final String UPDATE_LOCKER_REMARK_URL = HOST + "lock/edit.do";
    public static final String UPDATE_LOCK_NAME = HOST + "lock/edit.do";
    public static final String LOCK_REMARK_NAME = HOST + "lock/edit.do";
    public static final String LOCK_ADDRESS = HOST + "lock/edit.do";
    public static final String MODIFY_LOCK = HOST + "lock/edit.do";
    public static final String REPORT_UPDATE = HOST + "lock/edit.do";
    public static final String REPORT_FIRMWARE_UPDATE = HOST + "lock/edit.do";
    public static final String UPGRADE_PERMISSION = HOST + "lock/edit.do";
    /**
     * Three names for the latest lock firmware version.
     */
    public static final String LATEST_FIRMWARE = HOST + "system/app/lock_latest_version";
    public static final String GET_LATEST_FIRMWARE = HOST + "system/app/lock_latest_version";
    public static final String FIRMWARE_UPGRADE = HOST + "system/app/lock_latest_version";
    /**
     * Two names for the lock installation status query.
     */
    public static final String LOCKER_INSTALLED_STATUS = HOST + "lock/qry_status.do";
    public static final String lockInstallStatus = HOST + "lock/qry_status.do";
    /**
     * Three names for uploading a new lock key through reset.do.
     */
    public static final String NEW_LOCK_KEY_URL = HOST + "lock/reset.do";
    public static final String UPLOAD_LOCK_KEY = HOST + "lock/reset.do";
    public static final String UPLOAD_LOCK_KEY_URL = HOST + "lock/reset.do";
    /**
     * UNLOCK_RECORD has its own path. Upload and listing of open-lock history use the two paths
     * after it.
     */
    public static final String UNLOCK_RECORD = HOST + "lock/unlock_record.do";
    public static final String UPLOAD_HISTORY_URL = HOST + "lock/open_lock_his_upload.do";
    public static final String OPEN_HISTORY_URL = HOST + "lock/open_lock_his_upload.do";
    public static final String UNLOCK_HISTORY = HOST + "lock/open_lock_his_list.do";
    public static final String QUERY_RECORDS_URL = HOST + "lock/open_lock_his_list.do";
    /**
     * HISTORY_URL lists push messages, not unlock history.
     */
    public static final String NOTIFICATION_HISTORY = HOST + "lock/push_msg_list.do";
    public static final String QUERY_NOTIFICATION_HISTORY = HOST + "lock/push_msg_list.do";
    public static final String HISTORY_URL = HOST + "lock/push_msg_list.do";
    public static final String LOCK_REMOVE = HOST + "lock/remove.do";
    public static final String URL_LOCKER_REMOVE = HOST + "lock/remove.do";

    // 命令
    public static final String FETCH_RESET_COMMAND = HOST + "command/get_command.do";
    /**
     * Most command names below reach the single get_command.do path. The request's parameters, not
     * the name, decide which command comes back.
     */
    public static final String RESET_KEY_CMD = HOST + "command/get_command.do";
    public static final String RESET_KEY_URL = HOST + "command/get_command.do";
    public static final String RESET_CMD_URL = HOST + "command/get_command.do";
    public static final String GET_RESET_KEY_COMMAND = HOST + "command/get_command.do";
    public static final String RESET_LOCK_URL = HOST + "command/get_command.do";
    public static final String ADD_CARD_AUTH = HOST + "command/get_command.do";
    public static final String ADD_DOOR_CARD_AUTH = HOST + "command/get_command.do";
    public static final String AUTH_COMMAND = HOST + "command/get_command.do";
    public static final String AUTH_QUERY = HOST + "command/get_command.do";
    public static final String OPERATION_ORDER = HOST + "command/get_command.do";
    public static final String REQUEST_AUTH_COMMAND = HOST + "command/get_command.do";
    public static final String fingerCommandUrl = HOST + "command/get_command.do";
    public static final String DOOR_CARD_OP_COMMAND = HOST + "command/get_command.do";
    /**
     * Unlike GET_FINGER_COMMAND, this name and the other two finger names at the end of this
     * section point to lock/auth_finger.do.
     */
    public static final String FINGER_OPERATION_COMMAND = HOST + "lock/auth_finger.do";
    public static final String GET_CARD_COMMAND = HOST + "command/get_command.do";
    public static final String GET_FINGER_COMMAND = HOST + "command/get_command.do";
    public static final String GET_DOOR_CARD_DELETE_URL = HOST + "command/get_command.do";
    public static final String GET_FINGER_DELETE_URL = HOST + "lock/auth_finger.do";
    public static final String F2_FINGER_COMMAND = HOST + "lock/auth_finger.do";

    // 密码
    public static final String LOCK_PASSWORD = HOST + "pwd/edit.do";
    /**
     * Twelve names post to pwd/edit.do. Editing through EDIT_PWD and its aliases uses
     * multiple_edit.do instead.
     */
    public static final String SET_FUNCTION_PASSWORD = HOST + "pwd/edit.do";
    public static final String SET_FUNCTION_PASSWORD_URL = HOST + "pwd/edit.do";
    public static final String CUSTOM_PASSWORD_COMMAND = HOST + "pwd/edit.do";
    public static final String FETCH_CUSTOM_PW_CMD_URL = HOST + "pwd/edit.do";
    public static final String SET_PASSWORD = HOST + "pwd/edit.do";
    public static final String DISTRIBUTE_PASSWORD = HOST + "pwd/edit.do";
    public static final String FETCH_ONE_PASSWORD = HOST + "pwd/edit.do";
    public static final String FETCH_SMS_PASSWORD = HOST + "pwd/edit.do";
    public static final String SEND_PWD = HOST + "pwd/edit.do";
    public static final String SEND_PWD_URL = HOST + "pwd/edit.do";
    public static final String TEMP_PWD_CREATE_URL = HOST + "pwd/edit.do";
    public static final String F2_ADD_PWD = HOST + "pwd/edit.do";
    /**
     * Four names read the password view.
     */
    public static final String GET_FUNCTION_PASSWORD = HOST + "pwd/view.do";
    public static final String LOCKER_PASSWORD = HOST + "pwd/view.do";
    public static final String PASSWORD_STATUS = HOST + "pwd/view.do";
    public static final String PASSWORD_STATUS_URL = HOST + "pwd/view.do";
    /**
     * Two names fetch the password number text.
     */
    public static final String SHOW_PWD = HOST + "pwd/pwd_no.do";
    public static final String PWD_TEXT_URL = HOST + "pwd/pwd_no.do";
    /**
     * Six names, including NOTIFY_PASSWORD_SET_URL, post to the delete-failure path
     * fk_del_fail.do.
     */
    public static final String NOTIFY_PASSWORD_FAILED = HOST + "pwd/fk_del_fail.do";
    public static final String NOTIFY_PASSWORD_SET_URL = HOST + "pwd/fk_del_fail.do";
    public static final String CUSTOM_PASSWORD_STATE = HOST + "pwd/fk_del_fail.do";
    public static final String UPDATE_PASSWORD_STATUS_URL = HOST + "pwd/fk_del_fail.do";
    public static final String PASSWORD_NO_STATUS = HOST + "pwd/fk_del_fail.do";
    public static final String F2_PWD_FAILED = HOST + "pwd/fk_del_fail.do";
    /**
     * Four names list passwords through multiple_list.do.
     */
    public static final String PWD_LIST = HOST + "pwd/multiple_list.do";
    public static final String PWD_LIST_URL = HOST + "pwd/multiple_list.do";
    public static final String QUERY_PWD_LIST = HOST + "pwd/multiple_list.do";
    public static final String searchPwdUrl = HOST + "pwd/multiple_list.do";
    /**
     * Two names list once-only passwords and their history.
     */
    public static final String ONE_PASSWORD_LIST = HOST + "pwd/once_his_list.do";
    public static final String PASSWORD_LIST = HOST + "pwd/once_his_list.do";
    public static final String EDIT_ONE_PWD = HOST + "pwd/multiple_edit.do";
    public static final String EDIT_PWD = HOST + "pwd/multiple_edit.do";
    public static final String UPDATE_PWD_NAME_URL = HOST + "pwd/multiple_edit.do";
    public static final String UPDATE_PWD_URL = HOST + "pwd/multiple_edit.do";
    /**
     * Disabling a password and reporting a successful delete (fk_del_success.do) are two separate
     * calls.
     */
    public static final String DELETE_PWD_URL = HOST + "pwd/disable.do";
    public static final String DELETE_LOCK_PWD = HOST + "pwd/disable.do";
    public static final String DELETE_PWD_IDS_URL = HOST + "pwd/fk_del_success.do";
    public static final String REPORT_PWD_DELETED = HOST + "pwd/fk_del_success.do";
    /**
     * Three names fetch the list of password deletions.
     */
    public static final String PWD_COMMANDS_URL = HOST + "pwd/del_list.do";
    public static final String GET_PWD_COMMANDS = HOST + "pwd/del_list.do";
    public static final String GET_PWD_COMMANDS_URL = HOST + "pwd/del_list.do";

    // 成员
    public static final String ADD_MEMBER = HOST + "lock/auth.do";
    /**
     * Adding and deleting members share lock/auth.do, so a name such as DELETE_MEMBER does not by
     * itself choose the operation.
     */
    public static final String DISTRIBUTE_KEY = HOST + "lock/auth.do";
    public static final String MEMBER_OPERATE = HOST + "lock/auth.do";
    public static final String DELETE_MEMBER = HOST + "lock/auth.do";
    public static final String DELETE_MEMBER_URL = HOST + "lock/auth.do";
    public static final String USER_DELETE = HOST + "lock/auth.do";
    public static final String URL_AUTH_OPERATION = HOST + "lock/auth.do";
    public static final String memberOpUrl = HOST + "lock/auth.do";
    /**
     * Five names list a lock's authorised users.
     */
    public static final String MEMBER_LIST = HOST + "lock/auth_user.do";
    public static final String USER_LIST = HOST + "lock/auth_user.do";
    public static final String AUTH_MEMBER_LIST = HOST + "lock/auth_user.do";
    public static final String URL_AUTH_MEMBER_LIST = HOST + "lock/auth_user.do";
    public static final String memberListUrl = HOST + "lock/auth_user.do";
    /**
     * Editing a member's authorisation and reading it use two different paths.
     */
    public static final String UPDATE_AUTH_MEMBER = HOST + "lock/auth_edit.do";
    public static final String UPDATE_AUTH_USER = HOST + "lock/auth_edit.do";
    public static final String GET_AUTH_INFO = HOST + "lock/auth_info.do";
    public static final String GET_MEMBER_AUTH_URL = HOST + "lock/auth_info.do";
    /**
     * Member nicknames go to lock/nick_edit.do. The account name change uses common/user/edit.do
     * above.
     */
    public static final String UPDATE_NICKNAME = HOST + "lock/nick_edit.do";
    public static final String UPDATE_NAME_URL = HOST + "lock/nick_edit.do";
    public static final String SET_NICKNAME = HOST + "lock/nick_edit.do";
    public static final String updateNicknameUrl = HOST + "lock/nick_edit.do";
    /**
     * Two names clear expired users.
     */
    public static final String CLEAR_EXPIRED_USERS = HOST + "lock/clear_expired_user.do";
    public static final String URL_CLEAR_EXPIRED_USER = HOST + "lock/clear_expired_user.do";

    // 门卡 / 指纹
    public static final String ADD_CARD = HOST + "lock/auth_device.do";
    /**
     * Adding cards and DELETE_DOOR both use auth_device.do. DELETE_DOOR_CARD reports a completed
     * delete through fk_device_del_success.do instead.
     */
    public static final String ADD_DOOR_CARD = HOST + "lock/auth_device.do";
    public static final String ADD_DOOR_CARD_STATUS = HOST + "lock/auth_device.do";
    public static final String DOOR_CARD_OPERATE = HOST + "lock/auth_device.do";
    public static final String DELETE_FROM_LOCK = HOST + "lock/auth_device.do";
    public static final String DELETE_DOOR = HOST + "lock/auth_device.do";
    /**
     * Seven names here, and DELETE_FINGER below, share the device-delete success path for both
     * cards and fingerprints.
     */
    public static final String DELETE_CARD = HOST + "lock/fk_device_del_success.do";
    public static final String DELETE_DEVICE = HOST + "lock/fk_device_del_success.do";
    public static final String DELETE_DOOR_CARD = HOST + "lock/fk_device_del_success.do";
    public static final String DELETE_DOOR_STATUS = HOST + "lock/fk_device_del_success.do";
    public static final String REPORT_DELETE_CARD = HOST + "lock/fk_device_del_success.do";
    public static final String REPORT_DEVICE_DELETED = HOST + "lock/fk_device_del_success.do";
    public static final String REPORT_DEVICE_DELETE_URL = HOST + "lock/fk_device_del_success.do";
    /**
     * Cards and fingerprints are listed through different paths.
     */
    public static final String DOOR_CARD_LIST = HOST + "lock/device_list.do";
    public static final String FINGER_LIST = HOST + "lock/get_fingers.do";
    /**
     * ADD_FINGERPRINT asks auth_finger.do. The result goes to add_finger.do on the next line.
     */
    public static final String ADD_FINGERPRINT = HOST + "lock/auth_finger.do";
    public static final String fingerResultUrl = HOST + "lock/add_finger.do";
    public static final String DELETE_FINGER = HOST + "lock/fk_device_del_success.do";
    /**
     * Renaming a fingerprint or a card and saving a comment all use edit_device.do.
     */
    public static final String MODIFY_FINGER_NAME = HOST + "lock/edit_device.do";
    public static final String RENAME_FINGERPRINT = HOST + "lock/edit_device.do";
    public static final String UPDATE_DOOR_CARD_NAME = HOST + "lock/edit_device.do";
    public static final String SAVE_COMMENT = HOST + "lock/edit_device.do";

    // 提示音 / 推送
    public static final String LOCK_SOUND_QUERY_URL = HOST + "lock/lock_voice_config_list.do";
    /**
     * Three names each for reading and for saving the lock voice config.
     */
    public static final String LOCK_VOICE_CONFIG_QUERY = HOST + "lock/lock_voice_config_list.do";
    public static final String VOICE_CONFIG_QUERY = HOST + "lock/lock_voice_config_list.do";
    public static final String LOCK_SOUND_UPDATE_URL = HOST + "lock/lock_voice_config_edit.do";
    public static final String LOCK_VOICE_CONFIG_UPDATE = HOST + "lock/lock_voice_config_edit.do";
    public static final String VOICE_CONFIG_SAVE = HOST + "lock/lock_voice_config_edit.do";
    /**
     * Push config has one name each for reading and for saving.
     */
    public static final String NOTIFY_QUERY_URL = HOST + "lock/lock_push_config_list.do";
    public static final String NOTIFY_UPDATE_URL = HOST + "lock/lock_push_config_edit.do";

    // 网关 / 工单
    public static final String GATEWAY_NODE_LIST = HOST + "gateway/node_list.do";
    /**
     * Gateway node delete and node remove are two separate paths.
     */
    public static final String addGatewayUrl = HOST + "gateway/node_add.do";
    public static final String NODE_DETAIL = HOST + "gateway/node_view.do";
    public static final String SAVE_NODE = HOST + "gateway/node_edit.do";
    public static final String DELETE_NODE = HOST + "gateway/node_delete.do";
    public static final String NODE_STATUS_URL = HOST + "gateway/node_status.do";
    public static final String GATEWAY_REMOVE = HOST + "gateway/node_remove.do";
    /**
     * Two names for the organisation list, and three for the work order view.
     */
    public static final String ORG_LIST = HOST + "common/org/list.do";
    public static final String URL_ORG_LIST = HOST + "common/org/list.do";
    public static final String URL_WORK_INFO = HOST + "work/view.do";
    public static final String WORK_INFO_BY_SEND_NO = HOST + "work/view.do";
    public static final String WORK_VIEW = HOST + "work/view.do";

    // 安装人员 (局域网)
    public static final String CHECK_INSTALLER_ID = ServerHost.host("http://192.168.1.49/") + "GET_INSTALL_ID_INFO.txt";
    /**
     * Both names are one URL, built from ServerHost.host given a fixed literal address instead of
     * from HOST, and naming a .txt file.
     */
    public static final String INSTALL_LOCKER = ServerHost.host("http://192.168.1.49/") + "GET_INSTALL_ID_INFO.txt";
}
