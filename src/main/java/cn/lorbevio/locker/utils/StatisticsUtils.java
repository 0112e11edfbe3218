/*
 * Holds six-digit statistics event codes as strings. The first two digits give an area: 01 request
 * results, 02 navigation, 03 unlock and time sync, 04 bottom bar, 05 personal info, and 06 to 08
 * the older lock screens. The middle two give the action and the last two the outcome or event.
 * The fields are public static and not final, so any code can reassign a value and every later
 * reader sees the change.
 */
package cn.lorbevio.locker.utils;

/**
 * 该类是进行统计的代码
 */
public class StatisticsUtils {
    /**
     *  用户登陆相关的code
     */
    public static String login = "010101"; //用户登陆成功

    /**
     * Same first four digits as login, 0101, with last pair 02 for the exception outcome; every
     * block in area 01 uses 01 for success, 02 for exception and 03 for failure.
     */
    public static String login_exception = "010102"; //用户登陆异常；

    /**
     * The failure code 010103 closes the login triple, so grouping by the first four digits puts
     * all three login results together.
     */
    public static String login_err = "010103"; //用户登陆失败；

    /**
     *  添加的锁相关的code
     */
    public static String locker_ok = "010201"; //用户添加锁成功

    /**
     * Middle pair 02 marks adding a locker, giving the triple 010201 to 010203.
     */
    public static String locker_exception = "010202"; //用户添加锁异常；

    public static String locker_err = "010203"; //用户添加锁失败

    /**
     *  短信相关的code
     */
    public static String msm_code_ok = "010301"; //用户获取短信成功

    public static String msm_code_exception = "010302"; //用户获取短信异常；

    /**
     * getMsm_code_err holds the 03 failure value of this triple although its name does not start
     * with msm_code_ like its two siblings; callers must use that exact name.
     */
    public static String getMsm_code_err = "010303"; //用户获取短信失败

    /**
     *  注册相关的code
     */
    public static String register_ok = "010401"; //用户注册成功

    /**
     * Registration takes middle pair 04, one above the SMS block.
     */
    public static String register_exception = "010402"; //用户注册异常；

    public static String register_err = "010403"; //用户注册失败

    /**
     *  忘记密码相关的code
     */
    public static String forget_passwd_ok = "010501"; //用户忘记密码成功

    /**
     * Middle pair 05 carries the triple 010501 to 010503.
     */
    public static String forget_passwd_exception = "010502"; //用户忘记密码异常；

    public static String forget_passwd_err = "010503"; //用户忘记密码失败

    /**
     *  获取用户列表相关的code
     */
    public static String get_user_list_ok = "010601"; //获取用户列表成功

    /**
     * Middle pair 06 is for fetching the user list.
     */
    public static String get_user_list_exception = "010602"; //获取用户列表异常；

    public static String get_user_list_err = "010603"; //获取用户列表失败

    /**
     *  分发钥匙相关的code
     */
    public static String distribute_ok = "010701"; //分发钥匙成功

    /**
     * Key distribution uses middle pair 07.
     */
    public static String distribute_exception = "010702"; //分发钥匙异常；

    public static String distribute_err = "010703"; //分发钥匙失败

    /**
     *  删除成员相关的code
     */
    public static String delete_ok = "010801"; //删除成员成功

    /**
     * Deleting a member uses middle pair 08.
     */
    public static String delete_exception = "010802"; //删除成员异常；

    public static String delete_err = "010803"; //删除成员失败

    /**
     *  获取锁列表相关的code
     */
    public static String get_locker_list_ok = "010901"; //获得锁列表成功

    /**
     * Fetching the locker list uses middle pair 09.
     */
    public static String get_locker_list_exception = "010902"; //获得锁列表异常；

    public static String get_locker_list_err = "010903"; //获得锁列表失败

    /**
     *  获取一型锁密码相关的code
     */
    public static String get_one_passwd_ok = "011001"; //获得一型锁密码成功

    /**
     * The action number passes 09 into 10 while the code stays six digits, so the codes still sort
     * correctly as text.
     */
    public static String get_one_passwd_exception = "011002"; //获得一型锁密码异常；

    public static String get_one_passwd_err = "011003"; //获得一型锁密码失败

    /**
     *  版本升级相关的code
     */
    public static String version_update_ok = "011101"; //版本升级成功

    /**
     * version_update_excepion here is 011102, an area 01 request result; version_update at 050501
     * is a separate code in the personal info area.
     */
    public static String version_update_excepion = "011102"; //版本升级异常；

    public static String version_update_err = "011103"; //版本升级失败

    /**
     *  获取钥匙详情相关的code
     */
    public static String key_details_ok = "011201"; // 获取钥匙详情成功

    /**
     * Middle pair 12 is for key details.
     */
    public static String key_details_exception = "011202"; // 获取钥匙详情异常；

    public static String key_details_err = "011203"; // 获取钥匙详情失败

    /**
     *  上传电量相关的code
     */
    public static String upload_power_ok = "011301"; // 上传电量成功

    /**
     * Middle pair 13 covers power uploads, and its exception code is reached through the name
     * upload_power_excepiton.
     */
    public static String upload_power_excepiton = "011302"; // 上传电量异常

    public static String upload_power_err = "011303"; // 上传电量失败

    /**
     *  获取验证token相关的code
     */
    public static String verification_token_ok = "011401"; // 获取验证token成功

    /**
     * Middle pair 14 is for the verification token triple.
     */
    public static String verification_token_exception = "011402"; // 获取验证token异常

    public static String verification_token_err = "011403"; // 获取验证token失败

    /**
     *  获取锁详情相关的code
     */
    public static String get_locker_details_ok = "011501"; // 获取锁详情成功

    /**
     * Middle pair 15 is for locker details, apart from key details at 12.
     */
    public static String get_locker_details_exception = "011502"; // 获取锁详情异常

    public static String get_locker_details_err = "011503"; // 获取锁详情失败

    /**
     *  获取锁说明书相关的code
     */
    public static String get_locker_instructions_ok = "011601"; // 获取锁说明书成功

    /**
     * Middle pair 16 is for locker instructions.
     */
    public static String get_locker_instructions_exception = "011602"; // 获取锁说明书异常

    public static String get_locker_instructions_err = "011603"; // 获取锁说明书失败

    /**
     *  修改密码相关的code
     */
    public static String change_passwd_ok = "011701"; // 修改密码成功

    /**
     * Middle pair 17 holds password-change results; the button tap itself is
     * click_change_passwd_bt at 050801.
     */
    public static String change_passwd_exception = "011702"; // 修改密码异常

    public static String change_passwd_err = "011703"; // 修改密码失败

    /**
     *  修改昵称相关的code
     */
    public static String change_name_ok = "011801"; // 修改昵称成功

    /**
     * Middle pair 18 is for nickname changes.
     */
    public static String change_name_exception = "011802"; // 修改昵称异常

    public static String change_name_err = "011803"; // 修改昵称失败

    /**
     *  修改用户信息相关的code
     */
    public static String change_user_ok = "011901"; // 修改用户信息成功

    /**
     * Middle pair 19 is for user info changes.
     */
    public static String change_user_exception = "011902"; // 修改用户信息异常

    public static String change_user_err = "011903"; // 修改用户信息失败

    /**
     *  获取设置密码相关的code
     */
    public static String get_function_password_ok = "012001"; // 获取设置密码成功

    /**
     * Middle pair 20 is for fetching the setting password.
     */
    public static String get_function_password_exception = "012002"; // 获取设置密码异常

    public static String get_function_password_err = "012003"; // 获取设置密码失败

    /**
     *  修改设置密码相关的code
     */
    public static String update_function_passwd_ok = "012101"; // 修改设置密码成功

    /**
     * The value 012102 puts this in the exception slot of the middle pair 21 triple.
     */
    public static String update_function_passwd_exception = "012102"; // 修改设置密码

    /**
     * The value 012103 puts this in the failure slot; 0121 is the last action in area 01.
     */
    public static String update_function_passwd_err = "012103"; // 修改设置密码

    /********************************************************导航界面*******************************************************/
    public static String into_user_center = "020101"; // 跳转用户中心

    /**
     * Navigation codes in area 02 give each target its own middle pair, 01 to 07, and each ends in
     * 01.
     */
    public static String into_locker_list= "020201"; // 跳转查看我的设备

    public static String into_key_distribute= "020301"; // 跳转我要配给界面

    public static String into_add_locker= "020401"; // 跳转添加设备页面

    public static String into_notification_information= "020501"; // 跳转通知信息页面

    public static String into_help= "020601"; // 点击帮助按钮

    /**
     * add_top_locker (020701) and into_add_locker (020401) are separate codes.
     */
    public static String add_top_locker= "020701"; // 点击添加设备

    /*******************************************************我的设备开锁信息********************************************/

    public static String open_lock = "030101"; //开锁点击事件

    /**
     * In area 03, middle pair 01 is the unlock tap, 02 the failures and 03 the success; the last
     * pair separates the failure reasons, starting at 00.
     */
    public static String not_locker_side = "030200"; //不是锁端

    /**
     * Failure reasons count up from 00 to 04 under the same 0302 prefix, so all unlock failures
     * share the first four digits.
     */
    public static String not_connect_locker = "030201"; //密码不正确连接锁失败：

    public static String locker_setting_notice = "030202"; //锁端提示(此功能请在锁端进行操作)

    public static String send_command_err = "030203"; //重新请求token失败

    public static String open_lock_command_err = "030204"; //解锁失败

    /**
     * Success moves to middle pair 03, so 0303 counts successes apart from the 0302 failures.
     */
    public static String open_lock_ok = "030301"; //解锁成功

    /********************************************************同步时间*********************************************************/
    public static String click_syncTime = "030401"; //点击同步时间的点击事件

    /**
     * The sync block repeats the unlock layout three middle pairs higher: tap 04, failures 05 with
     * reasons 00 to 04, success 06, so 030200 matches 030500.
     */
    public static String syncTime_not_side = "030500"; //不是锁端

    public static String syncTime_not_connect_locker = "030501"; //密码不正确连接锁失败：

    public static String syncTime_locker_setting_notice = "030502"; //锁端提示(此功能请在锁端进行操作)

    public static String syncTime_send_command_err = "030503"; //重新请求token失败

    /**
     * Its value 030504 is failure reason 04 of the time-sync block, matching open_lock_command_err
     * at 030204.
     */
    public static String syncTime_open_lock_command_err = "030504"; //解锁失败

    /**
     * Value 030601 is the time-sync success slot, matching open_lock_ok at 030301.
     */
    public static String click_syncTime_ok = "030601"; //解锁成功

    /*******************************************************底部导航条******************************************************/
    public static String click_lock_list = "040101"; // 点击底部导航条我的设备

    /**
     * Area 04 holds the bottom-bar taps, one middle pair per button from 01 to 05, each ending in
     * 01.
     */
    public static String click_lock_details = "040201"; // 点击锁详情按钮

    public static String click_send_passwd = "040301"; // 点击发送密码按钮

    public static String click_key_list= "040401"; // 点击钥匙列表按钮

    public static String click_distribute= "040501"; // 点击一型锁发送密码按钮

    /***********************************我的信息************************************************************************/
    public static String click_personal_center = "050101"; // 点击个人中心按钮

    /**
     * Area 05 holds the personal-info taps, middle pairs 01 to 09, each ending in 01.
     */
    public static String click_personal_setting = "050201"; // 点击设置

    public static String personal_more_setting = "050301"; // 点击更多设置

    public static String click_personal_change_passwd = "050401"; // 点击修改密码

    /**
     * 050501 is the upgrade tap, separate from the 0111 request results in area 01.
     */
    public static String version_update = "050501"; // 对版本进行升级

    public static String top_logout = "050601"; // 点击退出

    public static String click_personal_save_bt = "050701"; // 点击保存按钮

    public static String click_change_passwd_bt = "050801"; // 点击修改密码按钮

    /**
     * Middle pair 09 is the last one used in area 05.
     */
    public static String click_system_close_gesture_pwd = "050901"; // 关闭手势密码

    /*********************************** 蓝牙锁（old 门锁首页与设置） ***********************************/
    /**
     * The old lock screens' clicks: area 06 for simple BLE locks, 07 for F1 locks, 08 for the
     * device list, one middle pair per action, ending in 01.
     */
    public static String click_ble_add_user = "060101";
    /**
     * Middle pairs in area 06 follow the names in alphabetical order, 01 to 29; codes already
     * reported keep their meaning only while the existing values stay unchanged.
     */
    public static String click_ble_add_user_entrance = "060201";
    public static String click_ble_battery = "060301";
    public static String click_ble_clear_outdate_user = "060401";
    public static String click_ble_delete_user = "060501";
    public static String click_ble_lock_address = "060601";
    public static String click_ble_lock_name = "060701";
    public static String click_ble_member_manage = "060801";
    public static String click_ble_message_record = "060901";
    public static String click_ble_open_record = "061001";
    public static String click_ble_outdate_user = "061101";
    public static String click_ble_see_user_details = "061201";
    public static String click_ble_send_expired_pwd = "061301";
    public static String click_ble_send_one_pwd = "061401";
    public static String click_ble_send_pwd_entrance = "061501";
    /**
     * Names starting with click_ble_setting_ take the run 16 to 26.
     */
    public static String click_ble_setting_copy_wx = "061601";
    public static String click_ble_setting_delete_lock = "061701";
    public static String click_ble_setting_delete_pwd = "061801";
    public static String click_ble_setting_doc = "061901";
    public static String click_ble_setting_help = "062001";
    public static String click_ble_setting_house_no = "062101";
    public static String click_ble_setting_lock_update = "062201";
    public static String click_ble_setting_pwd = "062301";
    public static String click_ble_setting_quit_lock = "062401";
    public static String click_ble_setting_sync_time = "062501";
    public static String click_ble_setting_tel = "062601";
    public static String click_ble_term_pwd = "062701";
    public static String click_ble_unlock = "062801";
    /**
     * Pair 29 is the last one used in area 06.
     */
    public static String click_ble_wifi = "062901";

    /*********************************** F1 锁（old 门锁首页、成员与设置） ***********************************/
    public static String click_f1_home_battery = "070101";
    /**
     * Area 07 also follows alphabetical name order: home taps 01 to 06, manager taps 07 to 10,
     * setting taps 11 to 33.
     */
    public static String click_f1_home_lock_pic = "070201";
    public static String click_f1_home_member = "070301";
    public static String click_f1_home_message_record = "070401";
    public static String click_f1_home_open_record = "070501";
    public static String click_f1_home_wifi = "070601";
    /**
     * Manager taps start at 07, right after the last home tap.
     */
    public static String click_f1_manager_add_card = "070701";
    public static String click_f1_manager_add_member = "070801";
    public static String click_f1_manager_delete_card = "070901";
    public static String click_f1_manager_delete_member = "071001";
    public static String click_f1_setting_all_notify = "071101";
    public static String click_f1_setting_audio = "071201";
    public static String click_f1_setting_audio_switch = "071301";
    public static String click_f1_setting_copy_wx = "071401";
    public static String click_f1_setting_delete_lock = "071501";
    public static String click_f1_setting_delete_pwd = "071601";
    public static String click_f1_setting_doc = "071701";
    public static String click_f1_setting_help = "071801";
    public static String click_f1_setting_lock_address = "071901";
    public static String click_f1_setting_lock_name = "072001";
    public static String click_f1_setting_lock_update = "072101";
    public static String click_f1_setting_notify = "072201";
    /**
     * The notify sub-options run 23 to 26, directly after the general notify code 072201.
     */
    public static String click_f1_setting_notify_long_time = "072301";
    public static String click_f1_setting_notify_not_lock = "072401";
    public static String click_f1_setting_notify_unlock_by_key = "072501";
    public static String click_f1_setting_notify_wifi_disconnect = "072601";
    public static String click_f1_setting_pwd = "072701";
    public static String click_f1_setting_pwd_one = "072801";
    public static String click_f1_setting_quit_lock = "072901";
    public static String click_f1_setting_sync_time = "073001";
    public static String click_f1_setting_tel = "073101";
    public static String click_f1_setting_wifi = "073201";
    /**
     * Pair 33 is the last one used in area 07; the wifi dialog has its own code, apart from the
     * wifi setting tap at 32.
     */
    public static String click_f1_setting_wifi_dialog = "073301";

    /*********************************** 设备列表 ***********************************/
    public static String click_device_quit_lock = "080101";
}
