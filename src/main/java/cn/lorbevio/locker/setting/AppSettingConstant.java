/*
 * Holds app-wide settings and preference keys as static fields. The non-final fields are mutable
 * defaults that init overwrites from saved preferences, and the final fields are fixed constants.
 * init reads the auto-show unlock page flag, the test unlock count and the first-UI flag, and
 * always clears ENABLE_REDO_TEST. Until init runs, the field initializers below are in effect.
 */
package cn.lorbevio.locker.setting;

import cn.lorbevio.base.utils.PreferenceUtils;

public class AppSettingConstant {
	/**
	 * The string doubles as its own preference key, which init reads.
	 */
	public static String ENABLE_AUTO_SHOW_UNLOCK_PAGE_KEY = "ENABLE_AUTO_SHOW_UNLOCK_PAGE_KEY";
	public static boolean ENABLE_AUTO_SHOW_UNLOCK_PAGE = false;

	public static boolean ENABLE_SHAKE_UNLOCK = false;

	// shake
	public static boolean ENABLE_SHAKE_SOUND = true;
	public static int ANIMATION_DURATION = 250;

	/**
	 * Evaluates to 43200.
	 */
	public static int CHECK_TOKEN_INTERVAL = 3600 * 12;
	public static int CHECK_TOKEN_RETRY_INTERVAL = 300;

	public static int CONNECT_RETRY_COUNT = 3;

	/**
	 * Static final booleans, ints and strings here are compile-time constants inlined into
	 * callers, so changing one means rebuilding the code that uses it.
	 */
	public static final boolean ENABLE_CONNECT_RETRY = true;

	// 停止测试模式
	public static boolean ENABLE_REDO_TEST = false;
	public static int REDO_TEST_UNLOCK_COUNT = 300;

	public static int RESEND_CMD_COUNT = 0;
	public static final int SEND_RETRY_COUNT = 1;

	public static final boolean ENABLE_SAVE_UNLOCK_TEST_HISTORY = true;
	public static final boolean INSTALL_LOCKER_SHOW_INSTALLED = false;
	public static final boolean NEW_BROADCAST_VERSION = true;

	public static final String PARAM_LOCKER_ID = "PARAM_LOCKER_ID";
	public static final String PARAM_KEY_ID = "PARAM_KEY_ID";
	public static final String PARAM_NORMAL_MODE = "PARAM_NORMAL_MODE";
	public static final String PARAM_TEST_UNLOCK_COUNT = "AppSettingConstant.PARAM_TEST_UNLOCK_COUNT";
	public static final String PARAM_TEST_UNLOCK_STATUS = "AppSettingConstant.PARAM_TEST_UNLOCK_STATUS";

	public static final String PARAM_FREQUENTLY_USED_LOCKER = "PARAM_FREQUENTLY_USED_LOCKER";

	public static final boolean ENABLE_SET_BROADCAST_RETRY = true;
	public static final int SET_BROADCAST_RETRY_COUNT = 3;

	public static boolean ENABLE_PRECONNECT_WHEN_UNLOCK = false;
	public static final int PRECONNECT_SCAN_PERIOD = 1500;

	public static final boolean ENABLE_UPLOAD_POWER_WHEN_UNLOCK = true;
	public static final boolean INIT_SECRET_WHEN_DELETE_LOCKER = false;

	public static final int UNLOCK_INTERVAL = 7000;

	public static final String MAX_END_TIME = "2050-01-01 00:00:00";
	// 蓝牙锁无感相关配置
	public static boolean ENABLE_PRECONNECT = false;

	// 新版首页
	public static boolean USE_GOPLUS_FIRST_UI = false;
	public static String PARAM_USE_GOPLUS_FIRST_UI_SETTING = "PARAM_USE_GOPLUS_FIRST_UI_SETTING";

	public static void init() {
		ENABLE_AUTO_SHOW_UNLOCK_PAGE = PreferenceUtils.getBoolean(
				ENABLE_AUTO_SHOW_UNLOCK_PAGE_KEY, false);
		// Reset on every call whatever was saved, so init always leaves test mode off.
		ENABLE_REDO_TEST = false;

		// The default of 300 matches the field initializer, so a missing preference leaves the
		// count unchanged.
		REDO_TEST_UNLOCK_COUNT = PreferenceUtils.getInt(
				AppSettingConstant.PARAM_TEST_UNLOCK_COUNT, 300);
		USE_GOPLUS_FIRST_UI = PreferenceUtils.getBoolean(
				PARAM_USE_GOPLUS_FIRST_UI_SETTING, false);
	}
}
