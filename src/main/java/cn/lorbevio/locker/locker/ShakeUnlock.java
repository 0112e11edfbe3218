/*
 * Turns a phone shake into an auto-unlock request. enable registers one accelerometer listener and
 * disable removes it, with the static status flag tracking registration. The listener compares
 * readings at least 70 ms apart, turns the change into a scaled speed and, above 500 with shake
 * sound enabled and last login status 0, plays a sound and starts BleService with the auto-unlock
 * action. After a trigger, allowShake blocks further shakes for 3 s until a sleeping thread sets
 * it back.
 */
package cn.lorbevio.locker.locker;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.setting.AppSettingConstant;
import cn.lorbevio.locker.inputs.SoundPlayer;

public class ShakeUnlock {
	
	/**
	 * Minimum gap in milliseconds between two readings that are compared.
	 */
	private final static int UPTATE_INTERVAL_TIME = 70;
	/**
	 * Lockout in milliseconds after a shake has fired.
	 */
	private final static int SHAKE_INTERVAL = 3000;
	/**
	 * Compared against the scaled speed computed in onSensorChanged.
	 */
	private final static int SPEED_SHRESHOLD = 500; // 摇晃的力
	
	/**
	 * Because enable returns while this is true, repeated calls never register a second listener.
	 */
	private static boolean status = false;
	public static boolean status() {
		return status;
	}
	
	/**
	 * Shared by the listener and the reset thread.
	 */
	private static boolean allowShake = true;
	private static ShakeListener sensorEventListener = null;
	public static void enable(Context context) {
		if(status) {
			return;
		}
		// With no sensor manager nothing is registered and status stays false.
		SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		if(sensorManager != null) {
			sensorEventListener = new ShakeListener();
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			status = true;
		}
	}
	
	public static void disable(Context context) {
		if(status) {
			SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			if(sensorManager != null) {
				sensorManager.unregisterListener(sensorEventListener);
			}
		}
		// Cleared even when nothing was registered.
		status = false;
	}
	
	static class ShakeListener implements SensorEventListener {
		
		long lastUpdateTime = 0;
		boolean firstEvent = true;
		float lastX;
	    float lastY;
	    float lastZ;
	    
		@Override
		public void onSensorChanged(SensorEvent event) {
	        if( !allowShake ) {
	        	return;
	        }
			long currentUpdateTime = System.currentTimeMillis();
			// The first reading only stores a baseline, since there is nothing yet to compare it
			// with.
			if( firstEvent ) {
				lastUpdateTime = currentUpdateTime;
				lastX = event.values[0];
				lastY = event.values[1];
			 	lastZ = event.values[2];
			 	firstEvent = false;
			 	return;
			}
			long timeInterval = currentUpdateTime - lastUpdateTime;
	        // Too-close readings neither count nor move the baseline, so every delta spans at
	        // least 70 ms.
	        if( timeInterval < UPTATE_INTERVAL_TIME ) {
	        	return;
	        }
	        lastUpdateTime = currentUpdateTime;

	        float x = event.values[0];
	        float y = event.values[1];
	        float z = event.values[2];
	        
	        float deltaX = x - lastX;
	        float deltaY = y - lastY;
	        float deltaZ = z - lastZ;

	        lastX = x;
	        lastY = y;
	        lastZ = z;

			// Example: deltas 3, 4, 0 give a magnitude of 5; over 100 ms that is 5 / 100 * 10000 =
			// 500, which meets the threshold.
			double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;

			if( speed >= SPEED_SHRESHOLD && AppSettingConstant.ENABLE_SHAKE_SOUND && AccountManager.getLastLoginStatus() == 0) {
				// Cleared before the reset thread starts, so readings during the lockout return at
				// the top without updating the baseline.
				allowShake = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(SHAKE_INTERVAL);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						allowShake = true;
					}
				}).start();
				SoundPlayer.play(R.raw.shake_sound_male);
				Intent intent = new Intent();
				// BleService is named explicitly, so this action reaches only that service.
				intent.setAction("BleService.ACTION_AUTO_UNLOCK");
				intent.setClass(GoPlusApplication.getApplication(), BleService.class);
				GoPlusApplication.getApplication().startService(intent);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			LogUtils.d("onAccuracyChanged:" + accuracy);
		}
	};
}
