package cn.lorbevio.locker.inputs;

/**
 * Preference keys and times of the SMS codes the account screens ask for.
 */
public class AppConstants {

    /** When the last code for changing the phone was sent (ms). */
    public static final String KEY_SMS_TIME = "KEY_SMS_TIME";

    /** When the last register code was sent (ms). */
    public static final String REGISTER_SMS_SENT_TIME = "REGISTER_SMS_SENT_TIME";

    /** When the last reset-password code was sent (ms). */
    public static final String RETRIEVE_SMS_SENT_TIME = "RETRIEVE_SMS_SENT_TIME";

    /** A sent code stays valid, and no new one is asked for, this long (ms). */
    public static final long SMS_VALID_DURATION = 60 * 1000L;

    /** The wait before another code may be asked for (ms). */
    public static final long SMS_INTERVAL = 60 * 1000L;
}
