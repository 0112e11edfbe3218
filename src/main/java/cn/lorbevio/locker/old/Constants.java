/*
 * Shared constants for screens and lock handling: bundle keys, input length limits, search timing,
 * user role and lock model codes, SMS timing keys, and an APP_ID chosen once at class load from
 * AppVersion.isValid(). A 15-second search split into 3-second rounds gives five rounds. Several
 * fields are non-final and can be reassigned at runtime.
 */
package cn.lorbevio.locker.old;

import cn.lorbevio.locker.utils.AppVersion;

public class Constants {
    /**
     * Bytes 33 ('!') and 126 ('~') bound the visible ASCII characters, with space excluded.
     */
    public static final byte CONSTANT_ASCII_126 = 126;

    public static final byte CONSTANT_ASCII_33 = 33;

    /**
     * 1000 * 2 * 60 = 120000 ms, which is two minutes; the field is non-final, so it can be
     * changed at runtime.
     */
    public static long CONSTANT_SMS_TWO_MINUTES = 1000 * 2 * 60;

    public static final String BUNDLE_KEY_ID = "BUNDLE_KEY_ID";

    public static final String BUNDLE_KEY_TYPE = "BUNDLE_KEY_TYPE";

    public static final String BUNDLE_USER_ID = "BUNDLE_USER_ID";

    public static final String BUNDLE_PHONE = "BUNDLE_PHONE";

    public static final String BUNDLE_PICTURE_CODE = "BUNDLE_PICTURE_CODE";

    public static final String BUNDLE_SMS_CODE = "BUNDLE_SMS_CODE";

    public static final String BUNDLE_IS_SET_PWD = "BUNDLE_IS_SET_PWD";

    public static final String BUNDLE_FINGER_PRINT_ID = "BUNDLE_FINGER_PRINT_ID";

    public static final String BUNDLE_DOOR_CARD_ID = "BUNDLE_DOOR_CARD_ID";

    public static final String BUNDLE_SIGN = "BUNDLE_SIGN";

    public static final String BUNDLE_WIFI_LIST = "BUNDLE_WIFI_LIST";

    public static final String BUNDLE_SELECT_WIFI = "BUNDLE_SELECT_WIFI";

    public static final String BUNDLE_SET_WIFI_FROM_WHO = "BUNDLE_SET_WIFI_FROM_WHO";

    public static final String BUNDLE_SET_WIFI_FIRST_TIME = "BUNDLE_SET_WIFI_FIRST_TIME";

    public static final String BUNDLE_SSID_INFO = "BUNDLE_SSID_INFO";

    public static final String BUNDLE_SSID = "BUNDLE_SSID";

    public static final String CONSTANT_SET_WIFI_FROM_LOCK_SETTING = "CONSTANT_SET_WIFI_FROM_LOCK_SETTING";

    public static final String CONSTANT_SET_WIFI_FROM_INSTALL_LOCK = "CONSTANT_SET_WIFI_FROM_INSTALL_LOCK";

    public static final String WIFI_TAG_LOCKER_LIST = "WIFI_TAG_LOCKER_LIST";

    public static final String BUNDLE_IS_SELF = "BUNDLE_IS_SELF";


    public static final String BUNDLE_IS_SKIP_TO_EDIT_NAME = "BUNDLE_IS_SKIP_TO_EDIT_NAME";

    // 微信appID
    public static String APP_ID = AppVersion.isValid() ? "YOUR_WECHAT_APP_ID_A" : "YOUR_WECHAT_APP_ID_B";

    // 长度
    public static final int NAME_LIMIT_10 = 10;
    /**
     * Name and password limits share the value 16 but are separate constants, so changing one
     * leaves the other alone.
     */
    public static final int NAME_LIMIT_16 = 16;
    public static final int PASSWORD_LIMIT = 16;
    public static final int SMS_CODE_LIMIT = 6;

    public static final int PICTURE_CODE_LIMIT = 4;

    /**
     * Phone numbers allow eleven characters, while SMS and picture codes allow 6 and 4.
     */
    public static final int PHONE_NO_LIMIT = 11;

    /**
     * Yes and no flags are the one-letter strings "Y" and "N", compared as strings.
     */
    public static final String FLAG_YES = "Y";

    public static final String FLAG_NO = "N";

    public static final int POWER_WARNING_LIMIT = 40;

    // 搜索总时长
    public static final int CONSTANT_SEARCH_TOTAL_TIME = 1000 * 15;

    // 每次搜索时长
    public static final int CONSTANT_SEARCH_INTERVAL_TIME = 1000 * 3;

    // type类型
    public static final int TYPE_OWNER = 1;
    /**
     * These role codes run 1 to 3, while AccountManager numbers manager as 3, so the two sets must
     * not be mixed.
     */
    public static final int TYPE_MANAGER = 2;
    public static final int TYPE_NORMAL = 3;


    // 锁的型号
    public static final int LOCKER_TYPE_F1 = 16;
    /**
     * Model codes are not contiguous (1, 3, 16, 21, 22, 23, 64), so test each by exact value;
     * LOCKER_TYPE_F1 equals AccountManager.FONE.
     */
    public static final int LOCKER_TYPE_BLE = 1;
    public static final int LOCKER_TYPE_BLE_INSIDE = 3;
    public static final int LOCKER_TYPE_F0 = 64;

    public static final int LOCKER_TYPE_F1S = 21;
    public static final int LOCKER_TYPE_F2 = 22;
    public static final int LOCKER_TYPE_M2 = 23;

    //发送验证码时间
    public static String CONSTANT_SEND_SMS_TIME_REGISTER = "CONSTANT_SEND_SMS_TIME_REGISTER";
    //发送验证码时间
    public static String CONSTANT_SEND_SMS_TIME_RETRIEVE_PWD = "CONSTANT_SEND_SMS_TIME_RETRIEVE_PWD";
    //发送验证码时间
    public static String CONSTANT_SEND_SMS_TIME_CHANGE_PHONE = "CONSTANT_SEND_SMS_TIME_CHANGE_PHONE";


}
