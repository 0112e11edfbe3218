/*
 * Fetches a lock command from an HTTP server and sends its raw bytes to the chosen lock over
 * Bluetooth. Each of the two buttons blocks itself for one second, then downloads a file into the
 * cache directory under its own name. readCommand turns the file into a byte array, and a new
 * thread hands it to sendDeleteCommand. That method connects through the bound BleService, and on
 * a status of 0 sends the bytes, waits up to 30 seconds and resets the service; it then closes the
 * progress dialog opened before the download. onResume binds the service, and onDestroy resets and
 * unbinds it.
 */
package cn.lorbevio.locker.test;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TestDeletePWActivity extends BaseActivity {

	private String lockerId;
	private Key key;
	private BleService bleService = null;
	private boolean serviceBound = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// On connect the service stops scanning and is reset before any command is sent.
			bleService = ((BleService.LocalBinder) service).getService();
			bleService.stopScan();
			bleService.reset();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bleService = null;
		}
	};

	private void uploadSetPassword() {
		showProgressDialogIntederminate(false);		

		// Uses a 30-second timeout, and the result is written to a cache file named setpw.
		HttpUtils httpUtils = new HttpUtils(30000, "ble-lock-app-android");
		httpUtils.download("http://192.168.1.208/setpw", new File(getCacheDir(), "setpw").getPath(), new RequestCallBack<File>() {

			@Override
			public void onFailure(HttpException e, String strMsg) {
				dismissProgressDialog();
				Toast.makeText(TestDeletePWActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				LogUtils.log("" + responseInfo.result);
				try {
					// The downloaded file holds the raw command bytes
					final byte[] data = readCommand(responseInfo.result);
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendDeleteCommand(bleService, key, data);
							
						}
					}).start();
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				dismissProgressDialog();
			}


		});

	}


	/**
	 * Same flow as uploadSetPassword with the delpw file, but the service and key come from the
	 * caller instead of the fields.
	 */
	public void downloadDeletePassword(final BleService bleService, final Key key) {
		showProgressDialogIntederminate(false);		

		HttpUtils httpUtils = new HttpUtils(30000, "ble-lock-app-android");
		httpUtils.download("http://192.168.1.208/delpw", new File(getCacheDir(), "delpw").getPath(), new RequestCallBack<File>() {

			@Override
			public void onFailure(HttpException e, String strMsg) {
				dismissProgressDialog();
				Toast.makeText(TestDeletePWActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				LogUtils.log("" + responseInfo.result);
				try {
					final byte[] data = readCommand(responseInfo.result);
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendDeleteCommand(bleService, key, data);
						}
					}).start();
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				dismissProgressDialog();
			}


		});

	}

	/** The command bytes of a downloaded file, at most 1024; an empty file is an error. */
	private static byte[] readCommand(File file) throws IOException {
		// One read call fills the buffer, and whatever it returns, e.g. 20 bytes for a 20-byte
		// file, is copied into an array of exactly that length.
		byte[] buffer = new byte[1024];
		FileInputStream in = new FileInputStream(file);
		int length;
		try {
			length = in.read(buffer);
		} finally {
			// The stream is closed in finally, so a failed read does not leave it open.
			in.close();
		}
		// read returns -1 only at end of stream, which here means the file was empty.
		if (length < 0) {
			throw new IOException("Empty command file");
		}
		final byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, length);
		return data;
	}

	public void sendDeleteCommand(final BleService bleService, final Key key, byte[] delpw) {
		// The lock type comes from the activity's key field while the key parameter is passed to
		// connect; a status of 0 is the only case that sends.
		int status = BleInterface.connect(this.key.getLockerType(), bleService, key);
		if(status==0){
			// Stores this key's encoded lock number in BleCmd before the bytes are sent.
			BleCmd.setLockerNo(DateUtils.encodeLockerNo(key.getLockerNo()));
			final SyncWaiter syncWaiter = new SyncWaiter();
			syncWaiter.reset();
			// The callback only logs the status parsed from the lock's reply.
			BleInterface.send(bleService, delpw, new BleCallback() {
				@Override
				public void onDataReceived(String rawData, byte[] data) {
					LogUtils.log("ack status:" + BleCmd.parseResponse(TestDeletePWActivity.this.key.getLockerType(), data).getStatus());
				}
			});

			// Blocks this worker thread for up to 30000 ms before the service is reset.
			syncWaiter.await(30000);
			this.bleService.reset();
		}
		// Runs on every path, so the dialog opened before the download closes whether or not the
		// connection succeeded.
		dismissProgressDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_delete_pw);
		Bundle extra = getExtra();
		// The key is looked up once under this extra name; both buttons and the name and address
		// views use it.
		lockerId = extra.getString("SyncTimeActivity.PARAM_KEY_ID", null);
		key = KeyManager.getInstance().findKey(lockerId);
		findViewById(R.id.delpw).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Each button disables itself for 1000 ms, so repeated taps within a second start
				// no extra download.
				v.setClickable(false);
				postDelayed(new Runnable() {
					public void run() {
						v.setClickable(true);
					};
				}, 1000);
				downloadDeletePassword(bleService, key);
			}
		});
		findViewById(R.id.setpw).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				v.setClickable(false);
				postDelayed(new Runnable() {
					public void run() {
						v.setClickable(true);
					};
				}, 1000);
				uploadSetPassword();
			}
		});
		((TextView) findViewById(R.id.lock_name)).setText(key.getLockerName());
		((TextView) findViewById(R.id.lock_address)).setText(key.getAddress());
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bleService != null) {
			bleService.setConnectCallback(null);
			bleService.reset();
		}
		if (serviceBound) {
			serviceBound = false;
			unbindService(serviceConnection);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bleService == null) {
			Intent intent = new Intent(this, BleService.class);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}
}
