package cn.lorbevio.locker.setting;

/**
 * The app settings under the name the start and the screens use. The values live in
 * AppSettingConstant (init, the test-unlock switches, the first-UI switch, the token interval);
 * only the delays and switches that it has no value for are added here.
 */
public class SettingConfig extends AppSettingConstant {

    /** Delay before a screen closes after its success dialog. */
    public static final int DISMISS_DELAY = 1500;
    public static final int FINISH_DELAY = 1500;
    /** Delay between a server logout and clearing the account. */
    public static final int LOGOUT_DELAY = 500;
    /** Delay before a step of the lock binding runs again after a failure. */
    public static final int ACTION_DELAY = 1000;

    /** The lock list is remembered as the launcher screen. */
    public static final boolean SHOW_LOCKER_LIST = true;
    public static boolean useLauncherAlias = false;

    /** A successful login asks to open the notification settings. */
    public static boolean openNotification = false;
}
