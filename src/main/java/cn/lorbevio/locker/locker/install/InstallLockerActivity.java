/*
 * Scans for nearby BLE locks for about thirty seconds while a ring shows progress, asks the server
 * which of the scanned lock numbers are already installed, and lists them with uninstalled ones
 * first. Binding BleService in onResume leads to initViews, which wires the views and starts the
 * first scan. Scan results go into lockerMap and pendingLockerNos; scanRefreshTask polls every
 * three seconds and moves pending numbers to queryingLockerNos, then into installedStatus and
 * displayedLockers, which the adapter shows. Tapping an uninstalled lock stops the scan and
 * installs it, first checking or setting a project password over BLE for some lock types.
 */
package cn.lorbevio.locker.locker.install;

import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.QueryProjectPwdAck;
import cn.lorbevio.locker.ble.cmd.ack.SetLockInstallPwdAck;
import cn.lorbevio.locker.first.wifi.LockerWifiPageActivity;
import cn.lorbevio.locker.inputs.ConfirmDialog;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.locker.manager.LockerManager;
import cn.lorbevio.locker.widget.RoundProgressBar;

/**
 * 
 * ClassName:InstallLockerActivity<br/>
 * Function: 一键扫描安装门锁.<br/>
 * 
 */
public class InstallLockerActivity extends BaseActivity {

	private Button scanButton;
	private TextView scanLockerText;
	/**
	 * Shown on the scan button only while stopped; initViews sets its bounds because
	 * setCompoundDrawables draws a drawable at its own bounds.
	 */
	Drawable scanIcon;

	private RoundProgressBar progressBar;
	private TextView progressPercentText;
	private ListView lockerListView;

	/**
	 * True from startScan until stopScan; the button click toggles on it, and scanRefreshTask
	 * keeps rescheduling while it is true.
	 */
	private boolean scanning = false;

	/**
	 * Null until onServiceConnected runs; every BLE call here goes through it.
	 */
	private BleService bleService = null;
	/**
	 * Set when bindService is called so onDestroy unbinds only once.
	 */
	private boolean serviceBound = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Views are wired only once the service exists, because initViews starts a scan that
			// needs bleService.
			bleService = ((BleService.LocalBinder) service).getService();

			initViews();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bleService.setConnectCallback(null);
			bleService = null;
		}
	};

	/**
	 * Written by the BLE ack callback in checkProjectPwd and read by the same worker thread after
	 * the waiter returns.
	 */
	private boolean hasProjectPwd = false;

	/**
	 * F2 keys go to the success screen with their key id and close this screen and both earlier
	 * install screens; every other type is asked for a comment first. Both paths store 1 under the
	 * list screen's update preference.
	 */
	private LockerManager.LockerManagerCallback installCallback = new LockerManager.LockerManagerCallback() {
		@Override
		public void onSucc(Key key) {
			if (key.getLockerType() == Constants.LOCKER_TYPE_F2) {
				Bundle bundle = new Bundle();
				bundle.putString("BUNDLE_KEY_ID", key.getKeyId());
				ActivityUtils.startActivity(InstallLockerActivity.this, InstallLockSuccessActivity.class, bundle);

				InstallLockerActivity.this.finish();
				ActivityUtils.finishActivity(QrCodeScanningInstallLockerActivity.class);
				ActivityUtils.finishActivity(InstallLockerHintActivity.class);
			} else {
				InstallLockerActivity.this.showSetCommentDialog(key);
			}
			PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
		}

		@Override
		public void onFailed(String error) {
			// The service is reset before the retry dialog, so a later attempt starts from a clean
			// BLE state.
			bleService.reset();
			InstallLockerActivity.this.showRetryDialog(error);
		}
	};

	/**
	 * Runs on the activity's poster but hands the server lookup to a new thread. While scanning or
	 * while numbers are still pending it removes any queued copy of itself before reposting, so
	 * only one copy is queued at a time.
	 */
	private Runnable scanRefreshTask = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					queryInstalledStatus();
				}
			}).start();
			synchronized (scanRefreshTask) {
				if (scanning || pendingLockerNos.size() > 0) {
					removeDelayed(scanRefreshTask);
					postDelayed(scanRefreshTask, 3000);
				}
			}
		}
	};
	/**
	 * Lock number to scanned device; the server response looks devices up here by the lock number
	 * it returns.
	 */
	private HashMap<String, BleDevice> lockerMap = new HashMap<String, BleDevice>();
	/**
	 * Lock number to installed flag; a missing key means the server has not answered for that
	 * lock, and only such numbers are sent in a query.
	 */
	private HashMap<String, Boolean> installedStatus = new HashMap<String, Boolean>();

	/**
	 * Backing list of the adapter, filled only from server responses, never straight from scan
	 * results.
	 */
	private ArrayList<BleDevice> displayedLockers = new ArrayList<BleDevice>();
	/**
	 * Numbers seen by the scan and not yet sent; guarded by its own monitor because the main
	 * thread adds to it while query threads copy and trim it.
	 */
	private ArrayList<String> pendingLockerNos = new ArrayList<String>();
	/**
	 * Numbers in an outstanding request; each request removes only the numbers it captured.
	 */
	private ArrayList<String> queryingLockerNos = new ArrayList<String>();

	// 30秒完成进度
	private int maxProgress = 360;
	/**
	 * 30000 ms over 360 steps gives 83.33 ms, cast to an 83 ms sleep, so a full run takes about
	 * 29.9 s plus update time.
	 */
	private float scanDurationMs = 30 * 1000;
	private int progressIntervalMs = (int) (scanDurationMs / maxProgress);
	private LockerListAdapter lockerAdapter = new LockerListAdapter();

	/**
	 * Integer lock numbers already handled; nothing here clears it, so a lock seen once is not
	 * re-added by a later scan.
	 */
	private HashSet<Integer> seenDevices = new HashSet<Integer>();

	/**
	 * Called for each scan result. Only the first sighting of a lock number posts work to register
	 * it, but the count toast below runs on every call.
	 */
	private BleScanCallback leScanCallback = new BleScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, final BleDevice bleDevice) {
			if (bleDevice == null) {
				return;
			}
			int deviceId = bleDevice.getLockNoInt();

			if (!seenDevices.contains(deviceId)) {
				seenDevices.add(deviceId);

				postDelayed(new Runnable() {
					@Override
					public void run() {
						// Devices of type 160 are dropped here after already being marked seen, so
						// they are never reconsidered.
						if (bleDevice.getLockerType() == 160) {
							return;
						}

						lockerMap.put(bleDevice.getLockNo(), bleDevice);
						synchronized (pendingLockerNos) {
							// Adding to pending is what gets this lock into the next server query.
							pendingLockerNos.add(bleDevice.getLockNo());
						}
						lockerAdapter.notifyDataSetChanged();
					}
				});
			}

			ToastUtils.show("(扫描里面)设备列表的大小是" + displayedLockers.size());

		}
	};
	DialogBuilder2 progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_install_lock);
	}

	/**
	 * Called from onServiceConnected rather than onCreate, because it ends by starting a scan that
	 * needs bleService.
	 */
	private void initViews() {
		// 扫描蓝牙
		scanLockerText = (TextView) findViewById(R.id.scan_locker_text);
		scanButton = (Button) findViewById(R.id.scan_locker_btn);
		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (scanning) {
					stopScan();
				} else {
					startScan();
				}
			}
		});
		scanIcon = getResources().getDrawable(R.drawable.f1s_setting_wifi_scan);
		scanIcon.setBounds(0, 0, scanIcon.getMinimumWidth(), scanIcon.getMinimumHeight());

		progressBar = (RoundProgressBar) findViewById(R.id.progress);
		progressBar.setMax(maxProgress);
		progressPercentText = (TextView) findViewById(R.id.progress_percent);

		// 锁列表
		lockerListView = (ListView) findViewById(R.id.locker_list);
		lockerListView.setAdapter(lockerAdapter);

		lockerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!NetworkUtils.isNetworkAvailable(InstallLockerActivity.this)) {
					showDialog(getString(R.string.key_detail_name_error_network_exception));
					return;
				}

				// The id equals the position because getItemId returns the position.
				final BleDevice lock = lockerAdapter.getLockerAt((int) id);
				// Only locks not marked installed react to a tap; tapping an installed row does
				// nothing.
				if (true != installedStatus.get(lock.getLockNo())) {
					// 单独处理固件版本大于3.1.0的锁
					stopScan();
					setSwipeBackEnable(false);
					// F1S locks with software version 311 or higher, and all F2 locks, go through
					// the project password check. Others install straight away on a new thread,
					// since installLocker does its UI work through runOnUiThread.
					if ((lock.getLockerType() == Constants.LOCKER_TYPE_F1S && ((lock.getSwVersion() >= 311))) || lock.getLockerType() == Constants.LOCKER_TYPE_F2) {
						checkProjectPwd(lock);
					} else {
						new Thread(new Runnable() {
							@Override
							public void run() {
								installLocker(lock);
							}
						}).start();
					}
					// 单独处理固件版本大于3.1.0的锁----------end
				}
			}
		});

		// Starts scanning as soon as the service is bound, without a tap.
		startScan();
		// 扫描开始后短暂禁用扫描按钮
		scanButton.setClickable(false);
		// Re-enables the button 1500 ms later, so a fast tap cannot stop the scan that just
		// started.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				scanButton.setClickable(true);
			}
		}, 1500);
	}

	/**
	 * Called from ScanThread. The ring is set directly and the percent text is posted. With
	 * maxProgress 360, progress 180 gives 18000 / 360 = 50; integer division gives 0 for progress
	 * 1 and 100 only at 360.
	 */
	private void updateProgress(final int progress) {
		progressBar.setProgress(progress);
		postDelayed(new Runnable() {

			@Override
			public void run() {
				progressPercentText.setText((progress * 100 / maxProgress) + "");
			}
		});
	}

	/**
	 * Runs off the main thread. It shows a non-cancelable progress dialog, hands the lock to
	 * LockerManager with installCallback for the result, and posts the dismissal once that call
	 * returns.
	 */
	private void installLocker(final BleDevice device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = new DialogBuilder2(InstallLockerActivity.this);
				progressDialog.setCustomView(R.layout.install_locker_progress_dialog_content);
				progressDialog.setCancelable(false);
				progressDialog.setShowProgress(true);
				progressDialog.show();
			}
		});

		LockerManager.installLocker(device.getLockerType(), bleService, device, installCallback);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Shows an indeterminate progress dialog, then connects on a worker thread. A connect result
	 * of 0 sends the install-password command and waits; 1 reports that the lock was not found;
	 * any other value reports an init failure. Each branch dismisses the progress dialog before
	 * showing its error.
	 */
	private void setInstallPassword(final BleDevice device, final String installPwd) {
		this.showProgressDialogIntederminate(false);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = BleInterface.connect(device.getLockerType(), bleService, device);
				if (result == 0) {
					final SyncWaiter waiter = new SyncWaiter();
					waiter.prepare();
					// The command sequence number is derived from the lock number and must be set
					// before the command bytes are built.
					short sequenceNo = DateUtils.getSequenceNo(device.getLockNo());
					BleCmd.setSequenceNo(sequenceNo);
					// The byte length, not the character count, goes into the command.
					byte[] installPwdByte = installPwd.getBytes();
					byte[] data = BleCmd.setLockInstallPwd(installPwdByte.length, installPwdByte);
					BleInterface.send(bleService, data, new BleCallback() {

						@Override
						public void onDataReceived(String address, byte[] data) {
							// Acks are parsed with the mapped protocol type, so F0, F1S and F2
							// replies are read as F1.
							BleCmdAck ack = BleCmd.parseAck(mapProtocolType(device), data);

							if (ack instanceof SetLockInstallPwdAck) {
								// Only status 0 reports success to the waiter; other ack types are
								// ignored.
								waiter.notifyResult(ack.getStatus() == 0);
							}
						}
					});

					// Blocks this worker for up to 5000 ms; a result of 0 goes on to install, and
					// any other result is shown as a wrong password.
					int waitResult = waiter.waitFor(5000);
					InstallLockerActivity.this.dismissProgressDialog();
					if (waitResult == 0) {
						installLocker(device);
					} else {
						LogUtils.d("设置门锁安装码 - 密码错误");
						InstallLockerActivity.this.showErrorDialog(getString(R.string.input_project_pwd_error));
					}
				} else if (result == 1) {
					InstallLockerActivity.this.dismissProgressDialog();
					InstallLockerActivity.this.showErrorDialog(getString(R.string.ble_error_not_found_device));
					LogUtils.d("设置门锁安装码 - 无法找到该门锁");
				} else {
					InstallLockerActivity.this.dismissProgressDialog();
					InstallLockerActivity.this.showErrorDialog(getString(R.string.ble_error_init_failed));
					LogUtils.d("设置门锁安装码 - 其它异常");
				}

			}
		}).start();
	}

	@Override
	protected boolean setToolbarBGToPrimary() {
		return false;
	}

	/**
	 * Posted to the main thread because installCallback may arrive elsewhere. The comment box
	 * hints the lock number, and an empty entry falls back to it. After saving, F1 and F1S keys go
	 * to the Wi-Fi page and other types reopen the lock list; on failure a toast appears and the
	 * dialog's progress bar is hidden.
	 */
	private void showSetCommentDialog(final Key lockerKey) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				final DialogBuilder2 builder = new DialogBuilder2(InstallLockerActivity.this);
				builder.setCustomView(R.layout.install_locker_set_comment_dialog_content);
				builder.setPositiveText(R.string.save);
				final Dialog dialog = builder.build();

				final TextView commentView = (TextView) dialog.findViewById(R.id.locker_comment);
				commentView.setHint(lockerKey.getLockerNo());

				builder.setOnPositiveClickListener(new DialogBuilder2.DialogClickListener() {
					@Override
					public boolean onClick(@NonNull final Dialog currentDialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
						if (commentView != null) {
							String comment = commentView.getText().toString();
							if (comment.isEmpty()) {
								comment = lockerKey.getLockerNo();
							}

							// After the fallback, this fails only when the lock number itself is
							// null or empty.
							if (!TextUtils.isEmpty(comment)) {
								LockerManager.setLockerComment(lockerKey, comment, new LockerManager.LockerManagerCallback() {
									@Override
									public void onSucc(Key key) {
										currentDialog.dismiss();
										if (key.getLockerType() == Constants.LOCKER_TYPE_F1
												|| key.getLockerType() == Constants.LOCKER_TYPE_F1S) {
											Bundle bundle = new Bundle();
											bundle.putString("LockerWifiPageActivity.PARAM_KEY_ID", key.getKeyId());
											bundle.putInt("LockerWifiPageActivity.PARAM_KEY_TYPE", key.getLockerType());
											ActivityUtils.startActivity(InstallLockerActivity.this, LockerWifiPageActivity.class,
													bundle);
											ActivityUtils.finishActivity(QrCodeScanningInstallLockerActivity.class);
											ActivityUtils.finishActivity(InstallLockerHintActivity.class);
										} else {
											ActivityUtils.finishActivity(LockerListActivity.class);
											ActivityUtils.startActivity(InstallLockerActivity.this, LockerListActivity.class);
										}
										PreferenceUtils.putInt("KEY_LISTS", 1);
										InstallLockerActivity.this.finish();
									}

									@Override
									public void onFailed(String error) {
										showToast("设置门锁备注失败：" + error);
										currentDialog.findViewById(R.id.progressBar).setVisibility(View.GONE);
									}
								});
							} else {
								showToast("门锁备注不能为空！");
							}
						}
						return false;
					}
				});

				// A dialog is not shown on a finishing activity, which would have no window to
				// attach to.
				if (!InstallLockerActivity.this.isFinishing()) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * Callable from worker threads: it posts with no delay and drops any exception showDialog
	 * throws.
	 */
	protected void showErrorDialog(final String message) {

		postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					InstallLockerActivity.this.showDialog(message);
				} catch (Exception e) {
				}
			}
		}, 0);
	}

	/**
	 * Runs on the thread started by scanRefreshTask. Pending numbers are copied under their lock,
	 * and those without a status are joined with commas. For a snapshot [A, B] where A is known
	 * this builds "B,", and substring trims it to "B". If every number already has a status, no
	 * request is sent and the numbers stay pending.
	 */
	private void queryInstalledStatus() {
		Log.d("haha", "getLockerInstalledStatus:" + pendingLockerNos.size());
		if (pendingLockerNos.size() > 0) {
			String queryUrl = ApiUrls.LOCKER_INSTALLED_STATUS;
			RequestParams requestParams = new RequestParams(queryUrl);
			String lockerNoParmas = "";
			ArrayList<String> snapshotNos;
			synchronized (pendingLockerNos) {
				snapshotNos = new ArrayList<String>(pendingLockerNos);
			}
			for (String name : snapshotNos) {
				if (!installedStatus.containsKey(name)) {
					lockerNoParmas = lockerNoParmas + name + (",");
				}
			}

			if (!TextUtils.isEmpty(lockerNoParmas)) {
				// 更新待查询的门锁列表
				queryingLockerNos.addAll(snapshotNos);
				synchronized (pendingLockerNos) {
					pendingLockerNos.removeAll(snapshotNos);
				}

				// This request's own copy, so its callbacks remove only the numbers it sent.
				final ArrayList<String> curQueryingLockerNos = new ArrayList<String>();
				curQueryingLockerNos.addAll(queryingLockerNos);

				requestParams.addBodyParameter("lock_nos",
						lockerNoParmas.substring(0, lockerNoParmas.length() - 1));
				HttpClient.request(requestParams, new HttpCallback() {

					@Override
					public void onSuccess(String response) {
						ApiResponse apiResponse = new ApiResponse(response);

						// Entries are read only when the response code equals this literal. Status
						// 00 or 99 means not installed and any other status means installed.
						// Uninstalled locks are inserted at the front and installed ones appended;
						// parse errors are dropped.
						if ("HH0000".equals(apiResponse.getCode())) {
							try {
								JSONObject jsonObject = apiResponse.getJson();
								JSONArray jsonArray = jsonObject.getJSONArray("data");
								for (int i = 0; i < jsonArray.size(); i++) {
									jsonObject = jsonArray.getJSONObject(i);
									String lockNo = jsonObject.getString("lock_no");
									String status = jsonObject.getString("status");
									boolean installed = true;
									if ("00".equals(status) || "99".equals(status)) {
										// 状态为00或99时视为未安装
										installed = false;
									}
									if (installed) {
										// 已安装门锁放在末端
										displayedLockers.add(lockerMap.get(lockNo));
									} else if (!installed) {
										// 未安装门锁放在前面
										displayedLockers.add(0, lockerMap.get(lockNo));
									} else {
										displayedLockers.add(lockerMap.get(lockNo));
									}

									installedStatus.put(lockNo, installed);
								}
							} catch (Exception e) {

							}
						}
						queryingLockerNos.removeAll(curQueryingLockerNos);

						// The data set changes here, but the notify is posted to the adapter's
						// thread.
						postDelayed(new Runnable() {
							@Override
							public void run() {
								lockerAdapter.notifyDataSetChanged();
							}
						});
					}

					@Override
					public void onFinished(String response) {
						queryingLockerNos.removeAll(curQueryingLockerNos);
						synchronized (pendingLockerNos) {
							for (String lockNo : curQueryingLockerNos) {
								if (!installedStatus.containsKey(lockNo)) {
									pendingLockerNos.add(lockNo);
								}
							}
						}
						curQueryingLockerNos.clear();
					}
				});
			}
		}
	}

	/**
	 * Same connect pattern as setInstallPassword. It queries the project password: status 1 means
	 * one is set and the user is asked for it, status 0 means none and installation goes ahead on
	 * this worker. Other statuses never release the waiter, so after 5000 ms the query error is
	 * shown.
	 */
	private void checkProjectPwd(final BleDevice device) {
		this.showProgressDialogIntederminate(false);

		new Thread(new Runnable() {
			@Override
			public void run() {
				int result = BleInterface.connect(device.getLockerType(), bleService, device);
				if (result == 0) {
					final SyncWaiter waiter = new SyncWaiter();
					waiter.prepare();
					short sequenceNo = DateUtils.getSequenceNo(device.getLockNo());
					BleCmd.setSequenceNo(sequenceNo);

					byte[] data = BleCmd.queryProjectPwd();
					BleInterface.send(bleService, data, new BleCallback() {

						@Override
						public void onDataReceived(String address, byte[] data) {
							BleCmdAck ack = BleCmd.parseAck(mapProtocolType(device), data);

							if (ack instanceof QueryProjectPwdAck) {
								if (ack.getStatus() == 1) {
									hasProjectPwd = true;
								} else if (ack.getStatus() == 0) {
									hasProjectPwd = false;
								}
								waiter.notifyResult(ack.getStatus() == 0 || ack.getStatus() == 1);
							}
						}
					});

					int waitResult = waiter.waitFor(5000);
					InstallLockerActivity.this.dismissProgressDialog();
					if (waitResult == 0) {
						if (hasProjectPwd) {
							InstallLockerActivity.this.showProjectPwdDialog(device);
						} else {
							installLocker(device);
						}
					} else {
						LogUtils.d("检查F1S 工程密码 - 查询门锁工程密码错误");
						InstallLockerActivity.this.showErrorDialog(getString(R.string.get_project_pwd_error));
					}
				} else if (result == 1) {
					InstallLockerActivity.this.dismissProgressDialog();
					InstallLockerActivity.this.showErrorDialog(getString(R.string.ble_error_not_found_device));
					LogUtils.d("检查F1S 工程密码 - 无法找到该门锁");
				} else {
					InstallLockerActivity.this.dismissProgressDialog();
					InstallLockerActivity.this.showErrorDialog(getString(R.string.ble_error_init_failed));
					LogUtils.d("检查F1S 工程密码 - 其它异常");
				}
			}
		}).start();
	}

	/**
	 * Shows only the message and a retry label; no click listener is attached here.
	 */
	private void showRetryDialog(final String message) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				DialogBuilder2 builder = new DialogBuilder2(InstallLockerActivity.this);
				builder.setCancelable(true);
				builder.setContent(message);
				builder.setPositiveText(R.string.add_locker_retry);
				builder.show();
			}
		});
	}

	/**
	 * UI text is posted. Any running ScanThread is asked to stop before a new one starts, so only
	 * one thread advances the ring. The first refresh runs after 1000 ms, and scanning is set only
	 * after the BLE scan request.
	 */
	private void startScan() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				scanButton.setText(R.string.stop_scan_locker);
				scanButton.setCompoundDrawables(null, null, null, null);
				scanLockerText.setText(R.string.scanning_locker);
			}
		});

		if (scanThread != null)
			scanThread.requestStop();

		scanThread = new ScanThread();
		scanThread.start();

		postDelayed(scanRefreshTask, 1000);

		if (bleService != null) {
			bleService.startScan(leScanCallback);
		}

		scanning = true;
		setSwipeBackEnable(false);
	}

	/**
	 * The password must be exactly 6 characters. Anything else shows the error dialog; a valid one
	 * goes to setInstallPassword. The dialog is dismissed first in both cases.
	 */
	private void showProjectPwdDialog(final BleDevice device) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				final DialogBuilder2 builder = new DialogBuilder2(InstallLockerActivity.this);
				builder.setCustomView(R.layout.install_locker_set_project_pwd_dialog_content);
				builder.setPositiveText(R.string.ok);
				builder.setNegativeText(R.string.cancel);
				final Dialog dialog = builder.build();

				final TextView pwdText = (TextView) dialog.findViewById(R.id.locker_pwd);

				builder.setOnPositiveClickListener(new DialogBuilder2.DialogClickListener() {
					@Override
					public boolean onClick(@NonNull Dialog currentDialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
						dialog.dismiss();
						if (pwdText != null) {
							String pwd = pwdText.getText().toString();
							if (StringUtils.isEmpty(pwd) || pwd.length() != 6) {
								InstallLockerActivity.this.showDialog(getString(R.string.input_project_pwd_error));
							} else {
								InstallLockerActivity.this.setInstallPassword(device, pwd);
							}
						}
						return false;
					}
				});

				if (!InstallLockerActivity.this.isFinishing()) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * F0, F1S and F2 map to F1 for ack parsing, and every other type is returned as is; for
	 * example F2 gives F1, while F1 stays F1.
	 */
	private short mapProtocolType(BleDevice device) {
		short protocolType = device.getLockerType();
		if (protocolType == Constants.LOCKER_TYPE_F0
				|| protocolType == Constants.LOCKER_TYPE_F1S
				|| protocolType == Constants.LOCKER_TYPE_F2) {
			protocolType = Constants.LOCKER_TYPE_F1;
		}
		return protocolType;
	}

	/**
	 * Expects startScan to have run, since it calls scanThread directly. Removing the refresh task
	 * means pending numbers are not queried again until the next scan.
	 */
	private void stopScan() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				scanButton.setText(R.string.restart_scan_locker);
				scanButton.setCompoundDrawables(scanIcon, null, null, null);
				scanLockerText.setText(R.string.stop_scan_locker);
			}
		});
		scanThread.requestStop();
		scanning = false;

		if (bleService != null) {
			bleService.stopScan();
		}
		setSwipeBackEnable(true);
		removeDelayed(scanRefreshTask);
	}

	private ScanThread scanThread;

	/**
	 * After the normal back handling, any open QR scanning screen is finished and a fresh one
	 * started, so back returns to a new QR scan.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		ActivityUtils.finishActivity(QrCodeScanningInstallLockerActivity.class);

		ActivityUtils.startActivity(InstallLockerActivity.this, QrCodeScanningInstallLockerActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binds only while no service is held; the later connection callback then runs initViews.
		if (bleService == null) {
			bindService(new Intent(this, BleService.class), serviceConnection, Service.BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the start-install hint screen whenever this activity pauses.
		ActivityUtils.finishActivity(StartInstallLockerHintActivity.class);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the connect callback before unbinding.
		if (bleService != null) {
			bleService.setConnectCallback(null);
		}
		if (serviceBound) {
			serviceBound = false;
			unbindService(serviceConnection);
		}
	}

	/**
	 * Runs one scan's progress: it resets the ring, then advances one step per interval. It exits
	 * on a stop request, or at maxProgress after showing the count toast and, when the list is
	 * empty, the no-lock-found dialog.
	 */
	class ScanThread extends Thread {
		private boolean stopRequested = false;

		public void requestStop() {
			stopRequested = true;
		}

		public void run() {
			progressBar.reset();
			int progress = 0;
			// Advances one step per interval until stopped or maxProgress is reached. Reaching
			// maxProgress ends with stopScan; a requested stop was already handled by the caller.
			while (!stopRequested) {
				progress++;
				updateProgress(progress);
				if (progress == maxProgress || stopRequested) {
					// 设备列表的大小
					ToastUtils.show("设备列表的大小是" + displayedLockers.size());

					// 扫描停止后设备列表的数量为0,则弹出提升界面
					if (lockerAdapter.getCount() == 0) {
						// The dialog is built on a new thread that prepares its own Looper and
						// loops until the confirm click quits it, which ends that thread.
						new Thread() {
							@Override
							public void run() {
								super.run();
								Looper.prepare();
								try {
									final ConfirmDialog confirmDialog =  new ConfirmDialog(
											InstallLockerActivity.this);
									confirmDialog
											.setTitleText(R.string.hint)
											.setHeading(R.string.not_search_lock_title)
											.setFirstText(getString(R.string.not_search_lock_text_1))
											.setSecondText(getString(R.string.not_search_lock_text_2))
											.setThirdText(getString(R.string.not_search_lock_text_3))
											.setConfirmText(R.string.ok)
											.setConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
												@Override
												public boolean onClick(@NonNull Dialog fatherDialog,
																		@NonNull com.afollestad.materialdialogs.DialogAction action) {
													confirmDialog.dismiss();
													Looper.myLooper().quit();
													return false;
												}
											})
											.show();
								} catch (Exception e) {
								}

								Looper.loop();
							}
						}.start();
					}
					break;
				}

				try {
					Thread.sleep(progressIntervalMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!stopRequested) {
				stopScan();
			}
		}
	}

	/**
	 * Backs the list with displayedLockers; getLockerAt returns null for a position outside the
	 * list.
	 */
	class LockerListAdapter extends BaseAdapter {
		public BleDevice getLockerAt(int position) {
			if (position >= 0 && position < getCount()) {
				return displayedLockers.get(position);
			}
			return null;
		}

		@Override
		public int getCount() {
			return displayedLockers.size();
		}

		@Override
		public Object getItem(int position) {
			return getLockerAt(position);
		}

		@Override
		public long getItemId(int position) {
			// The click handler relies on this id being the position.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 获取当前位置的门锁
			final BleDevice locker = getLockerAt(position);

			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// Rows are inflated with the application context and reuse their ViewHolder
				// through the view tag.
				convertView = View.inflate(GoPlusApplication.getContext(), R.layout.scan_locker_list_item, null);
				viewHolder.lockerNo = (TextView) convertView.findViewById(R.id.locker_no);
				viewHolder.installedStatus = (TextView) convertView.findViewById(R.id.installed_status);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (locker != null) {
				viewHolder.lockerNo.setText(locker.getLockNo());
				// Installed locks get the installed label in grey; others get the add label in
				// black, since rows are recycled and both colors must be reset.
				if (true == installedStatus.get(locker.getLockNo())) {
					viewHolder.installedStatus.setText("已安装");
					viewHolder.installedStatus.setTextColor(ResourceUtils.getColor(R.color.hint_text_grey));
					viewHolder.lockerNo.setTextColor(ResourceUtils.getColor(R.color.hint_text_grey));
				} else {
					viewHolder.installedStatus.setText("添加");
					viewHolder.installedStatus.setTextColor(ResourceUtils.getColor(R.color.common_text_black));
					viewHolder.lockerNo.setTextColor(ResourceUtils.getColor(R.color.common_text_black));
				}

			}
			return convertView;
		}
	}

	private class ViewHolder {
		TextView lockerNo;
		TextView installedStatus;
	}

}
