// Stand-in for the JPush SDK (cn.jpush.android.api, not on Maven Central): JPushInterface records what the app asks; JPushService delivers pushes.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/** No push service runs here: each call records its request in JPushService for a run or test to see. */
public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    public static void setDebugMode(boolean debug) {
    }

    /** Gives this install a registration id on the first call. */
    public static void init(Context context) {
        if (JPushService.registrationId == null) {
            JPushService.registrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
        }
        JPushService.initialized = true;
    }

    /** "" until init has run. */
    public static String getRegistrationID(Context context) {
        return JPushService.registrationId == null ? "" : JPushService.registrationId;
    }

    public static boolean isPushStopped(Context context) {
        return JPushService.stopped;
    }

    public static void stopPush(Context context) {
        JPushService.stopped = true;
    }

    public static void resumePush(Context context) {
        JPushService.stopped = false;
    }

    /** Records the alias and reports success (0) to the callback on the main looper. */
    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        JPushService.alias = alias;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, alias, null);
                }
            });
        }
    }

    public static void deleteAlias(Context context, int sequence) {
        JPushService.alias = null;
    }

    public static void reportNotificationOpened(Context context, String msgId) {
        JPushService.openedMessageIds.add(msgId);
    }

    public static void clearAllNotifications(Context context) {
        JPushService.clearCount++;
    }
}
