// Stand-in for the JPush push service (not on Maven Central): what the app asked of JPushInterface, and delivery of pushes to the app's receiver.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A run or test delivers a push with these methods: each broadcasts the JPush action with its
 * extras to the app's own package, as the push service does, so the receiver the manifest
 * registers for that action gets it.
 */
public final class JPushService {

    static volatile String registrationId;
    static volatile boolean initialized;
    static volatile boolean stopped;
    static volatile String alias;
    static final List<String> openedMessageIds = Collections.synchronizedList(new ArrayList<String>());
    static volatile int clearCount;
    private static int nextNotificationId = 1;

    private JPushService() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** The alias last set, or null after deleteAlias or before any setAlias. */
    public static String getAlias() {
        return alias;
    }

    /** Message ids the app reported as opened, in order. */
    public static List<String> getOpenedMessageIds() {
        return new ArrayList<String>(openedMessageIds);
    }

    /** How often the app cleared all notifications. */
    public static int getClearCount() {
        return clearCount;
    }

    /** A notification arrives: alert is its text, extras its JSON extras. Nothing arrives while push is stopped. */
    public static void deliverNotificationReceived(Context context, String msgId, String alert, String extras) {
        if (stopped) {
            return;
        }
        Intent intent = intent(context, JPushInterface.ACTION_NOTIFICATION_RECEIVED, msgId, extras);
        intent.putExtra(JPushInterface.EXTRA_ALERT, alert);
        intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, nextNotificationId++);
        context.sendBroadcast(intent);
    }

    /** The user taps a notification that carried alert and the JSON extras. */
    public static void deliverNotificationOpened(Context context, String msgId, String alert, String extras) {
        Intent intent = intent(context, JPushInterface.ACTION_NOTIFICATION_OPENED, msgId, extras);
        intent.putExtra(JPushInterface.EXTRA_ALERT, alert);
        context.sendBroadcast(intent);
    }

    /** A custom (not shown) message arrives. Nothing arrives while push is stopped. */
    public static void deliverMessage(Context context, String msgId, String message, String extras) {
        if (stopped) {
            return;
        }
        Intent intent = intent(context, JPushInterface.ACTION_MESSAGE_RECEIVED, msgId, extras);
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    private static Intent intent(Context context, String action, String msgId, String extras) {
        Intent intent = new Intent(action);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_MSG_ID, msgId);
        if (extras != null) {
            intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
        }
        return intent;
    }
}
