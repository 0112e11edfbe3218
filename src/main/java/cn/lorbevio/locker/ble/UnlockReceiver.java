/*
 * Reacts to screen broadcasts. With shake unlock enabled, shake detection is turned on when the
 * screen lights and off when it goes dark. Without it, screen-on instead asks BleService, through
 * a start intent with a custom action, to scan for the lock.
 */
package cn.lorbevio.locker.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.locker.ShakeUnlock;
import cn.lorbevio.locker.setting.AppSettingConstant;

public class UnlockReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.d("UnlockReceiver:" + action);
        
        // 如果是亮屏，则开启摇一摇开锁或扫描附近设备
		if (Intent.ACTION_SCREEN_ON.equalsIgnoreCase(action)) {
        	if(AppSettingConstant.ENABLE_SHAKE_UNLOCK) {
        		ShakeUnlock.enable(context);
        	} else {
	            Intent bleIntent = new Intent();
	            bleIntent.setClass(context, BleService.class);
	            bleIntent.setAction("ACTION_START_SCAN_LOCK");
	            context.startService(bleIntent);
        	}
		} else if (Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(action)) {// 灭屏时关闭摇一摇开锁
			// Without shake unlock, screen-off does nothing here; any scan started at screen-on is
			// not stopped by this receiver.
			if(AppSettingConstant.ENABLE_SHAKE_UNLOCK) {
				ShakeUnlock.disable(context);
			}
        }
	}
}
