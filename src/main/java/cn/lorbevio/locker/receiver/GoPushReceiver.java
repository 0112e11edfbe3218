/*
 * Handles JPush broadcasts. onReceive logs every intent with its flattened extras, sends
 * notification-received and notification-opened intents to two handlers, and only logs the other
 * actions. Both handlers parse the JSON in EXTRA_EXTRA and branch on its "action" code;
 * getLockIndex parses the same JSON again for "locker_index". A received notification can post
 * IdleEvent or TagEvent on the default EventBus, show a MessageDialog over the top activity, or
 * log the user out, depending on the login token and on whether the lock id matches LockManager's
 * current lock. An opened notification brings up MainActivity, starts SplashActivity when the app
 * is in the background, or posts a LockEvent.
 */
package cn.lorbevio.locker.receiver;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.event.IdleEvent;
import cn.lorbevio.locker.event.LockEvent;
import cn.lorbevio.locker.event.TagEvent;
import cn.lorbevio.locker.mvp.ui.activity.MainActivity;
import cn.lorbevio.locker.mvp.ui.activity.SplashActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.AccountUtils;
import cn.lorbevio.locker.utils.log.Logger;
import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class GoPushReceiver extends BroadcastReceiver {

    /**
     * Starts SplashActivity only when AppUtils reports that the named package is not in the
     * foreground. If the app is already visible, nothing is launched.
     */
    private void launchSplashIfNeeded(Context context, JSONObject jsonObject) {
        boolean isMainAlive = AppUtils.isAppForeground("cn.lorbevio.locker");
        if (isMainAlive) {
            return;
        }
        Intent i = new Intent(context, SplashActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an Activity, and
        // startActivity from such a context throws without it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Any exception is caught, logged and returns early: a missing "action" key, bad JSON, or a
     * failed activity start. The early returns in the "10" branch also exit. In all these cases
     * the open is never reported to JPush and notifications stay in the tray, so reporting and
     * clearing happen only after a branch ends with break.
     */
    private void handleNotificationOpened(Context context, Bundle bundle) {
        try {
            JSONObject jsonObject = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
            // getString throws JSONException when "action" is absent, and control goes straight to
            // the catch below.
            String action = jsonObject.getString("action");
            Intent intent;
            switch (action) {
                case "07":
                    intent = new Intent(context, MainActivity.class);
                    // With CLEAR_TOP, if MainActivity is already in the task, the activities above
                    // it are finished and it comes to the front instead of being stacked again.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
                case "15":
                    intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
                case "10":
                    // Without a stored token the method returns here, so this open is neither
                    // reported nor cleared.
                    if (TextUtils.isEmpty(LockManager.getToken())) {
                        // 未登录时忽略
                        return;
                    }
                    String lockIndex = getLockIndex(bundle);
                    // The lock id is "" when the payload has no "locker_index". A lock that
                    // LockManager doesn't know ends handling without reporting.
                    Lock lock = LockManager.getLockById(lockIndex);
                    if (lock == null) {
                        return;
                    }
                    // For locks whose type is one of these three constants, the app is only
                    // brought up. Any other type is handed to subscribers as a LockEvent.
                    if (lock.getLockType() == Constants.LOCKER_TYPE_BLE || lock.getLockType() == Constants.LOCKER_TYPE_BLE_INSIDE || lock.getLockType() == Constants.LOCKER_TYPE_F0) {
                        launchSplashIfNeeded(context, jsonObject);
                        break;
                    }
                    EventBus.getDefault().post(new LockEvent(lock));
                    break;
                default:
                    launchSplashIfNeeded(context, jsonObject);
                    break;
            }
        } catch (Exception e) {
            Log.e("BleJPushReceiver", "Get message extra JSON error!");
            return;
        }
        // Reached only after the switch finishes normally. It reports the message id back to JPush
        // and then removes every notification this app shows.
        JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
        JPushInterface.clearAllNotifications(context);
    }

    /**
     * The dialog builder exists only when there is a live top activity. Without one, the "07" and
     * "15" branches fall back to posting IdleEvent instead of showing a dialog. Exceptions are
     * only printed, so one bad payload drops that notification silently.
     */
    private void handleNotificationReceived(Context context, Bundle bundle) {
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
        Logger.error("======" + extra);
        try {
            JSONObject jsonObject = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
            String action = jsonObject.getString("action");
            // lockIndex is "" when the key is missing. The equals checks below then fail unless
            // the current lock's id is also "".
            String lockIndex = getLockIndex(bundle);
            String message = bundle.getString(JPushInterface.EXTRA_ALERT);
            Activity topActivity = ActivityUtils.getTopActivity();
            MessageDialog.MessageDialogBuilder builder = null;
            // Showing a dialog on a destroyed or finishing activity fails because its window is
            // gone, so the builder is left null in that case.
            if (topActivity != null && !topActivity.isDestroyed() && !topActivity.isFinishing()) {
                builder = new MessageDialog.MessageDialogBuilder(topActivity);
                builder.setMessage(message);
            }
            switch (action) {
                case "07":
                    if (TextUtils.isEmpty(LockManager.getToken())) {
                        // 未登录时忽略
                        return;
                    }
                    // Example: the current lock id is "A" and the push carries "B", so IdleEvent
                    // is posted. If both are "A" and an activity is alive, the dialog is shown
                    // instead.
                    if (LockManager.getCurrentLock() == null || !lockIndex.equals(LockManager.getCurrentLock().getLockId())) {
                        EventBus.getDefault().post(new IdleEvent());
                    } else if (builder != null) {
                        // 当前锁的推送：弹窗提示，点击后回到主页
                        builder.setPositiveListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        });
                        Dialog dialog = builder.build();
                        dialog.show();
                    } else {
                        EventBus.getDefault().post(new IdleEvent());
                    }
                    break;
                case "10":
                    if (TextUtils.isEmpty(LockManager.getToken())) {
                        // 未登录时忽略
                        return;
                    }
                    // Only a push for the current lock produces a TagEvent. A push with no current
                    // lock or with a different id is dropped.
                    if (LockManager.getCurrentLock() == null) {
                        return;
                    } else if (!lockIndex.equals(LockManager.getCurrentLock().getLockId())) {
                        return;
                    } else {
                        EventBus.getDefault().post(new TagEvent(lockIndex));
                    }
                    break;
                // This code skips both the login check and the current-lock check. It posts a
                // TagEvent with whatever id was parsed, then an IdleEvent.
                case "13":
                    EventBus.getDefault().post(new TagEvent(lockIndex));
                    EventBus.getDefault().post(new IdleEvent());
                    break;
                case "15":
                    if (TextUtils.isEmpty(LockManager.getToken())) {
                        // 未登录时忽略
                        return;
                    }
                    if (LockManager.getCurrentLock() == null || !lockIndex.equals(LockManager.getCurrentLock().getLockId())) {
                        EventBus.getDefault().post(new IdleEvent());
                    } else if (builder != null) {
                        // 当前锁的推送：弹窗提示，点击后回到主页
                        builder.setPositiveListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        });
                        Dialog dialog = builder.build();
                        dialog.show();
                    } else {
                        EventBus.getDefault().post(new IdleEvent());
                    }
                    break;
                case "17":
                    // An empty alert text skips the logout entirely.
                    if (TextUtils.isEmpty(message)) {
                        return;
                    }
                    // The fixed code and the alert text are passed to AccountUtils.logout.
                    AccountUtils.logout("CM0001", message);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses EXTRA_EXTRA again on each call. It never returns null: bad JSON or a missing
     * "locker_index" leaves the initial "".
     */
    private String getLockIndex(Bundle bundle) {
        String extraStr = bundle.getString(JPushInterface.EXTRA_EXTRA);
        String lockIndex = "";
        try {
            JSONObject jsonObject = new JSONObject(extraStr);
            if (jsonObject.has("locker_index")) {
                lockIndex = jsonObject.getString("locker_index");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lockIndex;
    }

    // 拼接所有的 intent extra 数据
    private static String describeExtras(Bundle bundle) {
        if (null == bundle) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            switch (key) {
                case JPushInterface.EXTRA_NOTIFICATION_ID:
                    sb.append("\nkey:").append(key).append(", value:").append(bundle.getInt(key));
                    break;
                case JPushInterface.EXTRA_CONNECTION_CHANGE:
                    sb.append("\nkey:").append(key).append(", value:").append(bundle.getBoolean(key));
                    break;
                case JPushInterface.EXTRA_EXTRA:
                    if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
                        Log.i("BleJPushReceiver", "This message has no Extra data");
                        // continue skips the empty extra without adding a line; the loop goes on
                        // with the next key.
                        continue;
                    }
                    try {
                        JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                        Iterator<String> it = json.keys();
                        while (it.hasNext()) {
                            String jsonKey = it.next();
                            sb.append("\nkey:").append(key).append(", value: [")
                                    .append(jsonKey).append(" - ").append(json.optString(jsonKey))
                                    .append("]");
                        }
                    } catch (JSONException e) {
                        // A malformed extra only logs; the lines already appended and the
                        // remaining keys are kept.
                        Log.e("BleJPushReceiver", "Get message extra JSON error!");
                    }
                    break;
                default:
                    sb.append("\nkey:").append(key).append(", value:").append(bundle.getString(key));
                    break;
            }
        }
        return sb.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Intents without extras are ignored before any logging.
        if (bundle == null) {
            return;
        }
        Log.d("BleJPushReceiver", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + describeExtras(bundle));
        Log.d("BleJPushReceiver", "[MyReceiver] Registration Id : " + JPushInterface.getRegistrationID(context));
        // The branches that only build a message fall through to the single log call at the end.
        // The branches that handle or log on their own return early.
        String message = "";
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            message = "[MyReceiver] 接收Registration Id : " +
                    bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            message = "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d("BleJPushReceiver", "[MyReceiver] 接收到推送下来的通知");
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d("BleJPushReceiver", "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
            // Hands off to the handler and returns, so the closing log line is not reached.
            handleNotificationReceived(context, intent.getExtras());
            return;
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d("BleJPushReceiver", "[MyReceiver] 用户点击打开了通知");
            handleNotificationOpened(context, intent.getExtras());
            return;
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            message = "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA);
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // The connection state defaults to false when the extra is absent.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w("BleJPushReceiver", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            return;
        } else {
            message = "[MyReceiver] Unhandled intent - " + intent.getAction();
        }
        Log.d("BleJPushReceiver", message);
    }
}
