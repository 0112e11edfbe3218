/*
 * Measures how long repeated Bluetooth connections to one stored lock take and lists each
 * attempt's outcome. onResume binds BleService, and once the binding arrives the start button
 * becomes clickable. startTest then runs up to ten connect attempts on a worker thread, appending
 * a ConnectRecord to records after each one and stepping a progress dialog. When the loop ends,
 * the dialog closes, historyAdapter redraws the list from records, and the save menu item is
 * enabled so saveHistoryCsv can write the list to a CSV file on external storage. The back key on
 * the progress dialog can set stopRequested, which ends the loop after the current attempt.
 */
package cn.lorbevio.locker.test;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class TestConncectActivity extends BaseActivity {

	private BleService bleService = null;
	private boolean serviceBound = false;

	private String lockerId;
	private Key key;

    private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			bleService = ((BleService.LocalBinder) service).getService();
			bleService.stopScan();
			bleService.reset();
			// The start button is made clickable only after the service has been obtained, has
			// stopped scanning and has been reset.
			startButton.setClickable(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bleService = null;
		}
	};

	private View startButton;
	private EditText countInput;
	private EditText intervalInput;
	/**
	 * Set by the confirm choice of the back-key dialog and read by the worker loop after each
	 * attempt; startTest clears it before each run.
	 */
	private boolean stopRequested = false;
	private MaterialDialog progressDialog = null;

	/**
	 * One connect attempt: statusIndex indexes statusLabels, and durationMs is the wall-clock time
	 * the connect call took.
	 */
	class ConnectRecord {
		int statusIndex;
		long durationMs;	
	}

	/**
	 * Renders records in order as a three-digit number counting from 001, the status label and the
	 * duration with an ms suffix, e.g. position 4 with 850 ms shows 005 and 850ms.
	 */
	private BaseAdapter historyAdapter = new BaseAdapter() {

		public ConnectRecord getRecord(int position) {
			return records.get(position);
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return getRecord(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(TestConncectActivity.this, R.layout.activity_connect_test_item, null);
			}

			ConnectRecord connectRecord = getRecord(position);
			
			((TextView)convertView.findViewById(R.id.index)).setText(String.format("%03d", position + 1));
			((TextView)convertView.findViewById(R.id.status)).setText(statusLabels[connectRecord.statusIndex]);
			((TextView)convertView.findViewById(R.id.duration)).setText(connectRecord.durationMs + "ms");
			return convertView;
		}
	};

	/**
	 * Labels indexed by the status code that connect returns; the five entries cover codes 0 to 4.
	 */
	private String[] statusLabels = new String[] { "连接成功","无法找到设备","连接失败","初始化失败","未知错误"};
	MenuItem saveItem = null;
	
	/**
	 * Appended to by the worker thread and read by the adapter and the CSV writer; nothing here
	 * clears it, so each run adds to the rows of earlier runs.
	 */
	private ArrayList<ConnectRecord> records = new ArrayList<>();

	private void startTest() {
		// Both fields must be filled before a run starts; otherwise a hint toast is shown and
		// nothing starts.
		if (TextUtils.isEmpty(countInput.getText()) || TextUtils.isEmpty(intervalInput.getText())) {
			showToast(R.string.param_error_hint);
			return;
		}
		// The attempt count is capped at ten, e.g. an entry of 25 runs 10 attempts and an entry of
		// 3 runs 3.
		final int count = Math.min(10, Integer.valueOf(countInput.getText().toString())) ;
		showTestDialog(count);
		stopRequested = false;
		new Thread(new Runnable() {
			@Override
			public void run() {

				for (int i = 0; i < count; i++) {
					long startTime = System.currentTimeMillis();
					int statusIndex = BleInterface.connect(key.getLockerType(), bleService, key);
					ConnectRecord connectRecord = new ConnectRecord();
					connectRecord.durationMs = System.currentTimeMillis() - startTime;
					connectRecord.statusIndex = statusIndex;
					records.add(connectRecord);
					// Each attempt releases the connection before pausing, so every pass times its
					// own connect call.
					bleService.release();
					// The interval field, in seconds, is read again on each pass, e.g. 2 gives a
					// 2000 ms sleep after every attempt, including the last.
					long delayMs = Integer.valueOf(intervalInput.getText().toString()) * 1000;
					try {
						Thread.sleep(delayMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Advance the progress dialog by one step
					postDelayed(new Runnable() {
						@Override
						public void run() {
							// Skips the step once the finishing step has cleared the dialog.
							if (progressDialog != null) {
								try {
									progressDialog.incrementProgress(1);
								} catch (Exception e) {
								}
							}
						}
					}, 0);
					
					// The stop request is checked only after the pause and the progress step, so a
					// stop takes effect after the current attempt finishes.
					if (stopRequested) {
						break;
					}
				}
				// Runs once after the loop, whether it ended by count or by stop: closes the
				// dialog, redraws the list from records and enables saving.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						progressDialog = null;
						historyAdapter.notifyDataSetChanged();
						saveItem.setEnabled(true);
					}
				}, 0);
				
			}
		}).start();
	}
	
	/**
	 * Shows a non-cancelable progress dialog whose maximum is count; only a first, released
	 * back-key press is handled, and it opens a confirmation instead of closing the dialog.
	 */
	private void showTestDialog(int count) {
		DialogBuilder progressDialogBuilder = new DialogBuilder(this);
		progressDialogBuilder.setTitle("测试中...");
		progressDialogBuilder.setCancelable(false);
		progressDialogBuilder.setCanceledOnTouchOutside(false);
		progressDialogBuilder.setProgress(false, count, true);
		progressDialog = progressDialogBuilder.show();
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_UP)) {
					DialogBuilder dialogBuilder = new DialogBuilder(TestConncectActivity.this);
					dialogBuilder.setContent("是否退出测试！");
					// The positive button carries the cancel text and does nothing; the negative
					// button carries the confirm text and is the one that sets stopRequested.
					dialogBuilder.setPositiveText(R.string.cancel);
					dialogBuilder.setNegativeText(R.string.confirm);
					dialogBuilder.setNegativeCallback(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							stopRequested = true;
						}
					});
					dialogBuilder.show();
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Writes one line per record as index, label and duration, e.g. a first record with status 0
	 * and 850 ms becomes 000, then statusLabels[0], then 850ms; indexes here start at 000 while
	 * the list starts at 001.
	 */
	private void saveHistoryCsv() {
		showProgressDialogIntederminate(false);		
		// The directory is created if absent, and the file name carries the current millisecond
		// time, so each save makes a new file.
		File logDir = new File(Environment.getExternalStorageDirectory(), "examplevendor" + File.separator + "debug");
		logDir.mkdirs();
		String fileName = "连接测试_" + System.currentTimeMillis() + ".csv";
		File logFile = new File(logDir, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(logFile);
			for (int i = 0; i < records.size(); i++) {
				ConnectRecord connectRecord = records.get(i);
				String record = String.format("%03d,%s,%dms\n", i, statusLabels[connectRecord.statusIndex], connectRecord.durationMs);
				byte[] buffer = record.getBytes(Charset.forName("UTF-8"));
				fos.write(buffer);
			}
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		// The save item is disabled after the attempt whether or not the write succeeded; the next
		// finished run enables it again.
		saveItem.setEnabled(false);
		dismissProgressDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without extras only an error dialog is shown and key stays null; with them the key is
		// looked up by the passed id.
		Bundle extra = getExtra();
		if (extra == null) {
			showDialog(getString(R.string.param_error_hint));
		}else{
			lockerId = extra.getString("TestConncectActivity.PARAM_KEY_ID", null);
			key = KeyManager.getInstance().findKey(lockerId);
			setTitle(key.getLockerName());
		}
		
		// This fixed title is set after the locker name, so it is the one that remains.
		setTitle("测试连接速度");
		
		setContentView(R.layout.activity_connect_test);

		startButton = findViewById(R.id.start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTest();
			}
		});

		countInput = (EditText) findViewById(R.id.count);
		intervalInput = (EditText) findViewById(R.id.number_time_count);

		ListView listView = (ListView) findViewById(R.id.history_list);
		listView.setAdapter(historyAdapter);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.test_connect_menu, menu);
		saveItem = menu.findItem(R.id.save);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The connect callback is cleared and the service reset before unbinding.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes to the default handling; any other item saves the CSV.
		if (item.getItemId() == android.R.id.home)
			return super.onOptionsItemSelected(item);
		saveHistoryCsv();
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binds only while no service is held; serviceBound records the request so onDestroy knows
		// to unbind.
		if (bleService == null) {
			Intent intent = new Intent(TestConncectActivity.this, BleService.class);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}
}
