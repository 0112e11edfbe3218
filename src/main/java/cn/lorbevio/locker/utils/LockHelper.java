/*
 * Lock-related helpers for screens: authorization-window checks against the current clock,
 * lock-type classification, choosing a warning string resource, and routing after a lock install.
 * handleInstallResult starts AfterInstallService, then either asks the user to set up Wi-Fi for
 * certain lock types or jumps to the install-success screen. Both navigation helpers finish the
 * calling activity. The two time-window methods read the same Lock fields but differ at the edges:
 * isWithinAuthTime counts the exact start and end instants as inside, while checkAuthExpired
 * treats them as expired.
 */
package cn.lorbevio.locker.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.config.LockAuthType;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.activity.InstallLockSuccessActivity;
import cn.lorbevio.locker.mvp.ui.activity.WiFiSelectActivity;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.service.AfterInstallService;
import cn.lorbevio.locker.utils.log.Logger;

public class LockHelper {
    /**
     * 密码在有效期内
     *
     * @param lockId 锁id
     * @return 是否在有效期内
     */
    public static boolean isWithinAuthTime(String lockId) {
        // Looks the lock up by id in LockManager; an unknown id returns false.
        Lock lock = LockManager.getLockById(lockId);
        boolean isAuthTime = false;
        if (lock != null) {
            long authTimeStart = lock.getAuthTimeStart();
            long authimeEnd = lock.getAuthimeEnd();

            long timeCurrent = System.currentTimeMillis();
            // Both bounds are inclusive and compared in epoch milliseconds against the device
            // clock.
            if (timeCurrent >= authTimeStart && timeCurrent <= authimeEnd) {
                isAuthTime = true;
            }
        }
        return isAuthTime;
    }

    private static void goToInstallSuccess(final BaseActivity activity, final Lock
            lock) {
        Bundle bundle = new Bundle();
        // 跳过或者成功
        bundle.putBoolean("isSkip", true);
        bundle.putSerializable("lock", lock);
        Intent intent = new Intent(activity, InstallLockSuccessActivity.class);
        intent.putExtra("installLock", bundle);
        activity.startActivity(intent);
        // Finishing removes the calling screen from the back stack, so Back does not return to it.
        activity.finish();
    }

    private static void goToWiFiSelect(final BaseActivity activity, final Lock
            lock) {
        Bundle bundle = new Bundle();
        bundle.putString("operateWiFiSource", "SET_WIFI_FROM_INSTALL_LOCK");
        bundle.putSerializable("lock", lock);
        Intent intent_jump = new Intent();
        intent_jump.putExtra("selectWiFi", bundle);
        // CLEAR_TOP brings an existing WiFiSelectActivity in the task forward by clearing the
        // activities above it.
        intent_jump.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent_jump.setClass(activity, WiFiSelectActivity.class);

        activity.startActivity(intent_jump);
        activity.finish();
    }

    public static boolean isSimpleLock(Lock lock) {

        // A lock counts as simple if its kind is "1" or its type is 0; either test alone is
        // enough. The lock must not be null.
        return "1".equals(lock.getLockKind()) || lock.getLockType() == 0;
    }

    public static boolean isSimpleLockType(String lockKind, short lockType) {

        return "1".equals(lockKind) || lockType == 0;
    }

    public static boolean isSupportedLockType(String lockKind, short lockType) {
        // Supported means simple, or of type LOCKER_TYPE_F1. isSimpleLockType applies the same
        // rule as isSimpleLock to loose values.
        return isSimpleLockType(lockKind, lockType) || Constants.LOCKER_TYPE_F1 == lockType;
    }


    public static boolean isLockType16(Lock lock) {

        return Constants.LOCKER_TYPE_F1 == lock.getLockType();
    }


    /**
     * Returns a string resource id, or 0 when no warning applies, so callers must check for 0.
     * Owners are warned from 50 upward on LOCKER_TYPE_F1S locks and from 30 upward otherwise;
     * other auth types get the recover message from 1 upward. Example: an owner of a non-F1S lock
     * with leftNum 29 gets 0, and 30 gives lock_low_power_warning.
     */
    public static int getAuthWarningResId(Lock lock, int leftNum) {
        int messageResId = 0;

        LockAuthType ownerType = LockAuthType.OWENR;
        LockAuthType userAuthType = lock.getUserAuthType();
        if (ownerType == userAuthType) {
            if (Constants.LOCKER_TYPE_F1S == lock.getLockType()) {
                if (leftNum >= 50) {
                    messageResId = R.string.recoverable_lock_low_power_warning;
                }
            } else {
                if (leftNum >= 30) {
                    messageResId = R.string.lock_low_power_warning;
                }
            }
        } else {
            // 普通用户
            if (leftNum >= 1) {
                messageResId = R.string.lock_unconnected_recover;
            }
        }
        return messageResId;
    }


    /**
     * 检查授权是否已过期，过期且需要提示时弹出提示框
     */
    public static boolean checkAuthExpired(Context context, Lock lock, boolean warning) {
        // A null lock or an auth type of "20" counts as not expired, so no dialog is shown for
        // either.
        if (lock == null) {
            return false;
        }

        //管理员
        if ("20".equals(lock.getAuthType())) {
            Logger.debug("检查有效时间，管理员，不需要检查");
            return false;
        }
        short lockType = lock.getLockType();
        boolean isNeedCheck;
        // Only lock types 0, 1, 3, 16 and 64 are checked; every other type is reported as not
        // expired.
        switch (lockType) {
            case 0:
            case 1:
            case 3:
            case 64:
            case 16:
                isNeedCheck = true;
                break;
            default:
                isNeedCheck = false;
        }
        if (!isNeedCheck) {
            return isNeedCheck;
        }


        long authTimeStart = lock.getAuthTimeStart();
        long authimeEnd = lock.getAuthimeEnd();
        long timeCurrent = System.currentTimeMillis();
        // Both bounds are exclusive here, so a lock whose window starts or ends at exactly this
        // millisecond is treated as expired.
        boolean result = authTimeStart < timeCurrent && authimeEnd > timeCurrent;
        // 过期提示
        if (!result) {
            // The dialog appears only when the window check failed and the caller asked for a
            // warning; the return value is the same either way.
            if (warning) {
                MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(context);
                builder.setMessage(context.getString(R.string.auth_time_invalid));
                builder.build().show();
            }
        }
        // Returns true for expired, the inverse of the in-window result.
        return !result;
    }

    public static void handleInstallResult(final BaseActivity activity, final Lock
            lock,String functionPwd) {
        //启动安装后服务
        Intent intentService = new Intent(activity, AfterInstallService.class);
        intentService.putExtra("lock",lock);
        intentService.putExtra("function_pwd",functionPwd);
        // The service starts before the type check, so it runs for every lock type, with the lock
        // and function password as extras.
        activity.startService(intentService);
        activity.hideLoading();
        // Types F1, F1S, F2 and M2 get a dialog built with setCancelable(false), whose positive
        // button leads to Wi-Fi setup. All other types go straight to the success screen and the
        // activity finishes at once.
        switch (lock.getLockType()) {
            case Constants.LOCKER_TYPE_F1:
            case Constants.LOCKER_TYPE_F1S:
            case Constants.LOCKER_TYPE_F2:
            case Constants.LOCKER_TYPE_M2:
                MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(activity);
                builder.setMessage(activity.getString(R.string.connect_wiif_right_now));
                builder.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToWiFiSelect(activity, lock);
                    }
                });
                builder.setCancelable(false);
                builder.build().show();
                break;
            default:
                goToInstallSuccess(activity, lock);
                break;

        }
    }
}
