/*
 * Stores the gesture-unlock settings in preferences and decides when a gesture check must be
 * shown. The password is kept per user under the current LockManager user id, while the on/off
 * switch and the last-success timestamp use shared keys. The gesture counts as on only when the
 * switch is set and a password exists for that user. The check methods start GestureActivity and
 * return false when a check is needed, otherwise they return true so the caller can go on.
 */
package cn.lorbevio.locker.old.locker.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.base.BaseFragment;
import cn.lorbevio.locker.setting.gesture.GestureActivity;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;

public class SecuritySetting {
	/**
	 * Minutes a successful check stays valid; the checks compare elapsed time against this value
	 * times 60000 ms, so 5 gives 300000 ms. At 0, any time at all after the last success needs a
	 * new check.
	 */
	public static int	GESTURE_VERIFY_REUSE_INTERVAL	= 0;
	
	private static final String	GESTURE_PASSWORD						= "SecuritySetting.GESTURE_PASSWORD";
	private static final String	GESTURE_SETTING							= "SecuritySetting.GESTURE_SETTING";
	private static final String	GESTURE_VERIFY_SUCC_LAST_TIMESTAMP		= "SecuritySetting.GESTURE_VERIFY_SUCC_LAST_TIMESTAMP";

	public static void enableGesture(boolean status) {
		PreferenceUtils.setBoolean(GESTURE_SETTING, status);

	}

	public static String getGesture() {
		// The key is userId + "." + GESTURE_PASSWORD, so a different user reads a different
		// password; null means no password is set.
		return PreferenceUtils.getString(LockManager.getInstance().getUserId() + "." + GESTURE_PASSWORD, null);
	}

	public static boolean getGestureState() {
		String unlockCode = getGesture();
		// A switch turned on with no stored password still reports false, so no check is ever
		// prompted.
		return PreferenceUtils.getBoolean(GESTURE_SETTING, false) && !TextUtils.isEmpty(unlockCode);
	}

	public static long getLastSuccGestureVerify() {
		return PreferenceUtils.getLong(GESTURE_VERIFY_SUCC_LAST_TIMESTAMP, 0);
	}

	public static boolean loginGesture(Activity activity, int loginType) {
		boolean isGestureOn = getGestureState();
		long timestamp = System.currentTimeMillis();
		// Example: with an interval of 2 and the last success 150000 ms ago, 150000 > 120000, so
		// GestureActivity opens in MODE_LOGIN with loginType passed through.
		if (isGestureOn && (timestamp - getLastSuccGestureVerify() > GESTURE_VERIFY_REUSE_INTERVAL * 60 * 1000)) {
			Bundle bundle = new Bundle();
			bundle.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_LOGIN");
			bundle.putInt("LOGIN_TYPE", loginType);
			// 触发验证
			PlatformUtils.startActivity(activity, GestureActivity.class, bundle);
			return false;
		} else {
			return true;
		}
	}

	public static void setGesture(String password) {
		PreferenceUtils.setString(LockManager.getInstance().getUserId() + "." + GESTURE_PASSWORD, password);

	}

	/**
	 * Records the current time as the last success; both interval checks measure elapsed time from
	 * this value.
	 */
	public static void setLastSuccGestureVerify() {
		PreferenceUtils.setLong(GESTURE_VERIFY_SUCC_LAST_TIMESTAMP, System.currentTimeMillis());
	}

	public static boolean verfiyGesture(Activity activity, int reqCode) {
		boolean isGestureOn = getGestureState();
		long timestamp = System.currentTimeMillis();
		if (isGestureOn && (timestamp - getLastSuccGestureVerify() > GESTURE_VERIFY_REUSE_INTERVAL * 60 * 1000)) {
			Bundle bundle = new Bundle();
			bundle.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_VERIFY");
			// 触发验证
			PlatformUtils.startActivityForResult(activity, GestureActivity.class, bundle, reqCode);
			return false;
		} else {
			return true;
		}
	}

	public static boolean verfiyGesture(BaseFragment ctx, int reqCode) {
		boolean isGestureOn = getGestureState();
		System.currentTimeMillis();
		// the reuse interval is not applied here: verification is always required
		if (isGestureOn) {
			getLastSuccGestureVerify();
			Bundle bundle = new Bundle();
			bundle.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_VERIFY");
			// 触发验证
			Intent intent = new Intent();
			// If the fragment is not attached to an activity, the intent is sent without a target
			// class.
			if(ctx.getActivity() != null){
				intent.setClass(ctx.getActivity(), GestureActivity.class);
			}
			intent.putExtra("extra", bundle);
			// Starting from the fragment routes the result to the fragment's own onActivityResult
			// rather than the activity's.
			ctx.startActivityForResult(intent, reqCode);
			return false;
		} else {
			return true;
		}
	}

}
