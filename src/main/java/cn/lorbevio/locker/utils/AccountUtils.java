/*
 * Account helpers: masking a phone number for display, ending the session and returning to the
 * login screen, making a window fullscreen, and deciding whether a lock needs special handling.
 * logout runs in a fixed order: it clears cached lock state, removes the push alias, finishes
 * every activity and posts a LoginChangeEvent, then opens login from the activity that was on top.
 */
package cn.lorbevio.locker.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.blankj.utilcode.util.ActivityUtils;

import org.greenrobot.eventbus.EventBus;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.event.LoginChangeEvent;
import cn.lorbevio.locker.mvp.ui.activity.LoginActivity;
import cn.lorbevio.locker.old.Constants;
import cn.jpush.android.api.JPushInterface;

public class AccountUtils {

    /**
     * For input of 11 or more characters, keeps the first three and everything from index 7, with
     * indices 3 to 6 replaced by four asterisks: "13812345678" becomes "138****5678". Null, empty
     * or shorter input is returned unchanged.
     */
    public static String maskPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
            return phoneNumber;
        }
        return phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7, phoneNumber.length());
    }

    public static void logout(String code, String msg) {
        LockManager.reset();
        LockManager.clear();
        // The sequence number passed is the current time in seconds, narrowed to int.
        JPushInterface.deleteAlias(AppContext.getInstance(), (int) (System.currentTimeMillis() / 1000L));
        // The top activity is taken before all are finished, since a finishing one is no longer
        // listed; it still starts the login screen. With none, no login screen is opened.
        Activity activity = ActivityUtils.getTopActivity();
        ActivityUtils.finishAllActivities();
        // Listeners are told of the logout even when no activity was on top and no login screen
        // follows.
        EventBus.getDefault().post(new LoginChangeEvent(false));

        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        if (!TextUtils.isEmpty(msg)) {
            // Only the code "CM0001" hands the message to LoginActivity as the "logout_msg" extra;
            // any other code shows it here as a long toast. An empty message is neither passed on
            // nor shown.
            if ("CM0001".equals(code)) {
                intent.putExtra("logout_msg", msg);
            } else {
                ToastUtils2.showLongToast(msg);
            }
        }
        activity.startActivity(intent);
    }

    /**
     * Lays content out behind the status and navigation bars and hides both, using the system-UI
     * visibility flags; with no immersive flag set, the bars return on the next user interaction.
     */
    public static void hideSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }


    // 处理特殊情况：
    // 1.不支持APP 锁的类型
    // 2.未注册设备，前台需要显示的
    public static boolean isLockUnsupported(Lock lock) {
        // A null lock counts as unsupported, so callers take the special-case path.
        if (lock == null) {
            return true;
        }
        short type = lock.getLockType();
        // These four types, including the literal 24, are unsupported whatever their status.
        if (type == Constants.LOCKER_TYPE_BLE
                || type == Constants.LOCKER_TYPE_BLE_INSIDE
                || type == 24
                || type == Constants.LOCKER_TYPE_F0) {
            return true;
        }
        if (!"00".equals(lock.getComu_status())) {
            // 非00 锁设备都认为是未注册
            return true;
        }
        return false;
    }
}
