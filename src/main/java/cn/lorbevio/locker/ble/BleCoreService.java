/*
 * Drives a single Bluetooth LE lock link, from adapter checks and scanning through connecting,
 * GATT setup, sending and receiving. Scan results pass through a device validator and become
 * BleDevice objects for a BleScanCallback. A connection runs in steps: connect starts connectGatt
 * on a worker thread, onConnectionStateChange starts service discovery, onServicesDiscovered
 * caches one characteristic, and a notification thread writes its descriptor and reports onInited.
 * Sends need that cached characteristic; they split data into 20-byte writes, and two SyncWaiters
 * let worker threads block until the GATT callback reports each write. mBluetoothGatt, the cached
 * characteristics and the mConnecting and mSending flags are shared between caller threads, worker
 * threads and the GATT callback.
 */
package cn.lorbevio.locker.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.ble.contants.BleUuids;
import cn.lorbevio.locker.utils.DataUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;

public class BleCoreService {

	/**
	 * Wait limit for each descriptor write while enabling notifications; kept separate from
	 * BleConstants even though the value matches.
	 */
	private static final int RECV_TIME_OUT_MIDDLE = 2000;

	/**
	 * Result codes handed to BleCallback.onSendFinish by send.
	 */
	public static final int SEND_FAILED = -1;
	public static final int SEND_SUCC = 0;
	public static final int SEND_TIMEOUT = 1;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattService mGattService;
	/**
	 * In onServicesDiscovered both characteristic fields are set to the same characteristic, and
	 * both are cleared by disconnect.
	 */
	private BluetoothGattCharacteristic mGattCharacteristic;
	private BluetoothGattCharacteristic mReadGattCharacteristic;

	public static final int ERROR_NO = 0; // 正常。

	/**
	 * 当前设备不支持BLE功能。
	 */
	public static final int ERROR_CODE_NOT_SUPPORT_BLE = 1;

	/**
	 * 初始化蓝牙功能出错。
	 */
	public static final int ERROR_CODE_BT_INIT_FAILED = 2;

	/**
	 * 获取蓝牙设配器出错。
	 */
	public static final int ERROR_CODE_OBTAIN_ADAPTER_FAILED = 3;

	/**
	 * 蓝牙设置为禁用状态。
	 */
	public static final int ERROR_CODE_BT_DISABLE = 4;

	/**
	 * Outgoing data is cut into packets of this size; 45 bytes become packets of 20, 20 and 5.
	 */
	private static final int MAX_BYTE_NUM_PER_PACKAGE = 20;// 一个蓝牙数据包的最大字节数目

	/**
	 * Set by startScan and cleared by stopScan; while it is null, valid scan results are dropped.
	 */
	private BleScanCallback mScanCallback = null;
	private DeviceValidationInterface mDefaultDeviceValidator = DeviceValidationInterface
			.makeDefault();

	/**
	 * Runs the checks in order and returns the code of the first one that fails. The manager and
	 * adapter are cached after the first successful lookup. On any non-zero code it asks for
	 * Bluetooth to be enabled, but that request does nothing while no adapter has been obtained.
	 */
	public int initialize(Context context) {

		int rslt = ERROR_NO;

		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			rslt = ERROR_CODE_NOT_SUPPORT_BLE;
		} else {
			// 获取蓝牙管理设配器
			if (mBluetoothManager == null) {
				mBluetoothManager = (BluetoothManager) context
						.getSystemService(Context.BLUETOOTH_SERVICE);
			}

			if (mBluetoothManager == null) {
				LogUtils.e("Unable to initialize BluetoothManager.");
				rslt = ERROR_CODE_BT_INIT_FAILED;
			} else {
				// 获取蓝牙适配器
				if (mBluetoothAdapter == null) {
					mBluetoothAdapter = mBluetoothManager.getAdapter();
				}

				if (mBluetoothAdapter == null) {
					LogUtils.e("Unable to obtain a BluetoothAdapter.");
					rslt = ERROR_CODE_OBTAIN_ADAPTER_FAILED;
				} else if (!mBluetoothAdapter.isEnabled()) {
					LogUtils.d("Bluetooth is disabled.");
					rslt = ERROR_CODE_BT_DISABLE;
				}
			}
		}

		if (rslt != ERROR_NO) {
			enableBluetooth();
		}

		return (rslt);
	}

	/**
	 * Returns true only for ERROR_NO, using the application context. Because it calls initialize,
	 * it may also ask the system to enable Bluetooth.
	 */
	public boolean checkBleStatus() {
		boolean rslt = false;

		int iRet = initialize(GoPlusApplication.getApplication());
		switch (iRet) {
		case BleCoreService.ERROR_NO:// 正常。
			rslt = true;
			break;
		default:
			break;
		}

		return (rslt);
	}

	public void enableBluetooth() {
		if (mBluetoothAdapter != null) {
			// Returns at once; the adapter is switched on asynchronously, so a scan started right
			// after can still fail the check.
			mBluetoothAdapter.enable();
		}
	}

	/**
	 * The validator's LockerInfo is read without a null check, so validation must return an object
	 * for every advertisement. Only devices whose locker number passes DataUtils.isValidLockerId
	 * are reported.
	 */
	private LeScanCallback mLeScanCallback = new LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			DeviceValidationInterface.LockerInfo info = null;
			info = mDefaultDeviceValidator.validation(device, rssi, scanRecord);
			String lockerNo = info.lockerNo;
			if (DataUtils.isValidLockerId(lockerNo)) {
				BleUtil.printDeviceInfo(device);
				LogUtils.d("onLeScan:" + device.getAddress() + " " + rssi + " "
						+ lockerNo);

				// 将执行结果传给回调接口
				BleDevice bleDevice = new BleDevice(device, rssi, lockerNo);
				bleDevice.setHwVersion(info.hwVersion);
				bleDevice.setSwVersion(info.swVersion);
				bleDevice.setLockerType(info.lockerType);
				// stopScan can null the callback while results are still arriving.
				if (mScanCallback != null) {
					mScanCallback.onLeScan(device, rssi, bleDevice);
				}
			}
		}
	};

	/**
	 * The callback is stored only when the BLE check passes. Otherwise no scan starts and an
	 * enable request is made instead.
	 */
	public void startScan(BleScanCallback callBack) {

		if (checkBleStatus() == true) {
			mScanCallback = callBack;

			LogUtils.d("core 开始扫描:" + mScanCallback + ", " + mLeScanCallback);
			// The same mLeScanCallback instance is passed to stopLeScan, which is how the platform
			// matches the scan to stop.
			mBluetoothAdapter.startLeScan(mLeScanCallback);

		} else {
			enableBluetooth();
		}
	}

	/**
	 * 停止扫描
	 */
	public void stopScan() {
		if (mBluetoothAdapter != null) {
			LogUtils.d("core 停止扫描:" + mScanCallback + ", " + mLeScanCallback);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		mScanCallback = null;
	}

	/**
	 * Synchronized teardown. It also stops any scan. Because the characteristics are cleared,
	 * sends fail with SEND_FAILED until a new service discovery finishes.
	 */
	public synchronized void disconnect() {
		stopScan();

		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}

		mGattService = null;
		mGattCharacteristic = null;
		mReadGattCharacteristic = null;
	}

	/**
	 * Returns a BluetoothProfile state constant. The result is STATE_DISCONNECTED when there is no
	 * GATT or when its address does not match mac exactly; the match is case-sensitive.
	 */
	public int isConnected(String mac) {
		int state = BluetoothGatt.STATE_DISCONNECTED;
		if (mBluetoothGatt != null) {
			BluetoothDevice device = mBluetoothGatt.getDevice();
			if ((device != null) && (device.getAddress().equals(mac))) {
				state = mBluetoothManager.getConnectionState(device,
						BluetoothProfile.GATT);
			}
		}
		LogUtils.d("连接状态：" + state);

		return (state);
	}

	/**
	 * Blocks overlapping connect calls. It is set before the connect thread starts and cleared
	 * when connectGatt returns or when any final connection state arrives.
	 */
	private boolean mConnecting = false;

	/**
	 * Returns false with onConnectFailed for an empty mac or while a connect is pending. Returns
	 * true when the current GATT already serves mac and is bonded, when its reconnect starts, or
	 * when a fresh connect thread is launched. The mac comparison here ignores case.
	 */
	public boolean connect(String mac) {
		boolean rslt = false;

		if (TextUtils.isEmpty(mac)) {
			mBleCallback.onConnectFailed("mac is null!");
			return rslt;
		}

		if (mConnecting == true) {
			LogUtils.d("In Connecting, quit!");
			mBleCallback.onConnectFailed("in connecting!");
			return rslt;
		}

		LogUtils.d("core 开始连接到 " + mac);

		if (mBluetoothGatt != null
				&& (mBluetoothGatt.getDevice().getAddress()
						.equalsIgnoreCase(mac) == true)) {
			mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);

			if (mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
				return (true);
			} else { // 断开重新连接。
				LogUtils.d("core 断开了，重新连接！");
				boolean bConn = mBluetoothGatt.connect();
				if (bConn) {
					return (true);
				}
			}
			rslt = false;
			// 需要执行下面的re-connect代码
		} else {
			// A different device is requested, so the old GATT is closed before the new attempt.
			if (mBluetoothGatt != null) {
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
			}
			mBluetoothGatt = null;
		}

		// Set on the caller's thread so that a second connect inside the thread's 200 ms delay is
		// rejected.
		mConnecting = true;
		_connect(mac);
		rslt = true;

		return (rslt);
	}

	/**
	 * The GATT returned here becomes mBluetoothGatt, which the disconnect handler compares against
	 * to ignore events from older connections.
	 */
	private void _connect(final String mac) {
		// 获取远端设备
		new Thread() {
			public void run() {
				// Already set by connect() before this thread starts.
				mConnecting = true;

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					// 连接到gatt服务器
					LogUtils.d("开始连接：" + mac + ", "
							+ GoPlusApplication.getApplication());
					// autoConnect false requests a direct connection; exceptions are logged
					// and reported through onConnectFailed.
					mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(mac)
							.connectGatt(GoPlusApplication.getApplication(),
									false, mGattCallback);
				} catch (Exception e) {
					LogUtils.d("core 连接异常：" + e);
					mBleCallback.onConnectFailed("connect exception!");
				}

				// Cleared once the request has been issued, not when the link is up; the state
				// callback clears it too.
				mConnecting = false;
			}
		}.start();
	}

	/**
	 * Starts non-null so connect and the GATT callbacks can call it without checks; only send
	 * checks for null, so setting it to null would make the other calls throw.
	 */
	private BleCallback mBleCallback = new BleCallback() {
	};

	public void setBleCallback(BleCallback listener) {
		this.mBleCallback = listener;
	}

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			final String mac = gatt.getDevice().getAddress();
			// Initialization continues in onServicesDiscovered after discoverServices completes.
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				LogUtils.d("回调：" + mac + " 连接成功！");

				mBleCallback.onConnected(mac);

				// 连接成功后，获取服务列表
				gatt.discoverServices();
			} else if ((newState == BluetoothGatt.STATE_DISCONNECTED)
					&& (gatt == mBluetoothGatt)) {
				LogUtils.d(mac + " 断开连接！");

				mBleCallback.onDisconnected(mac);

				// Closes and clears mBluetoothGatt and the cached characteristics, and also stops
				// scanning.
				disconnect();

				// The device is sent with RSSI 0 and no lock number, and BC_PARAM_STATUS is true.
				sendBroadcast(BleConstants.BC_DEVICE_DISCONNECT, new BleDevice(
						gatt.getDevice(), 0, null), true);
			}

			// Any state other than CONNECTING ends the pending-connect guard.
			if (newState != BluetoothGatt.STATE_CONNECTING) {
				mConnecting = false;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			final String mac = gatt.getDevice().getAddress();
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogUtils.d(" 获取service成功！");

				// Reads from the callback's gatt, which stays set even if the link was dropped.
				BluetoothGattService service = gatt
						.getService(BleUuids.SERVICE_UUID);
				// A missing service or a missing characteristic both end initialization with
				// onInited(mac, false).
				BluetoothGattCharacteristic characteristic = (service == null) ? null
						: service.getCharacteristic(BleUuids.CHARACTERISTIC_UUID);
				if (characteristic == null) {
					mBleCallback.onInited(mac, false);
					return;
				}
				// One characteristic serves both writes and notifications, and its write type is
				// set to no-response.
				mGattService = service;
				mGattCharacteristic = characteristic;
				mReadGattCharacteristic = characteristic;
				mReadGattCharacteristic
						.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

				// Runs on its own thread so the wait for onDescriptorWrite does not block this
				// callback.
				setCharacteristicNotification(gatt,
						mReadGattCharacteristic, true);

			} else {
				LogUtils.d(" 获取service失败！" + status);

				mBleCallback.onInited(mac, false);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			String mac = gatt.getDevice().getAddress();
			byte[] recvData = characteristic.getValue();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			final String mac = gatt.getDevice().getAddress();
			// Each notification is passed on as one raw chunk; no reassembly happens here.
			final byte[] data = characteristic.getValue();
			LogUtils.d("收到数据:" + mac + ", " + data.length);
			LogUtils.d("收到数据:" + DataUtils.byteArrayToHex(data));

			mBleCallback.onDataReceived(mac, data);
		}

		// Wakes the send thread waiting in sendRunnable. The signal is true only for a successful
		// write to the expected characteristic.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			LogUtils.d("发送数据:" + status + ", " + characteristic.getUuid());
			if ((characteristic.getUuid()
					.equals(BleUuids.CHARACTERISTIC_UUID) == true)) {
				sendEvent.setSignal(status == BluetoothGatt.GATT_SUCCESS);
			} else {
				sendEvent.setSignal(false);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			String mac = gatt.getDevice().getAddress();
			LogUtils.d("初始化成功：" + status);
			// Signals for any descriptor; only the notification thread waits on it.
			setBroadcastEvent.setSignal(status == BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			String mac = gatt.getDevice().getAddress();
		}
	};

	/**
	 * Shared between onDescriptorWrite and the notification thread, and re-armed before each
	 * write.
	 */
	SyncWaiter setBroadcastEvent = new SyncWaiter();

	/**
	 * Makes up to three attempts, each waiting up to 2000 ms, with 200 ms pauses after the first
	 * and second failures. Worst case is 3 × 2000 + 2 × 200 = 6400 ms when every write is
	 * accepted. Afterward it reports onInited with the result, or with a null mac and false when
	 * gatt or characteristic is null.
	 */
	private void setCharacteristicNotification(final BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic,
			final boolean enable) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean rslt = false;
				String mac = null;
				if ((gatt != null) && (characteristic != null)) {
					mac = gatt.getDevice().getAddress();
					rslt = gatt.setCharacteristicNotification(characteristic,
							enable);

					LogUtils.d("setCharacteristicNotification:" + rslt);

					if (rslt) {
						BluetoothGattDescriptor descriptor = characteristic
								.getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG);

						byte[] value = null;

						if (enable) {
							value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
						} else {
							value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
						}

						final int retry = 3;
						int count = 0;
						do {
							// A missing config descriptor fails at once without retrying.
							if (descriptor == null) {
								rslt = false;
								break;
							}

							descriptor.setValue(value);

							// Re-armed before the write so that a signal left from an earlier
							// attempt is not taken as this attempt's answer.
							setBroadcastEvent.init();

							rslt = gatt.writeDescriptor(descriptor);
							LogUtils.d("writeDescriptor:" + rslt + ", "
									+ System.currentTimeMillis());

							if (rslt) {
								int result = setBroadcastEvent
										.waitSignal(RECV_TIME_OUT_MIDDLE);
								// Result 0 is treated as success; any other value counts as a
								// failed attempt.
								if (result == 0) {
									LogUtils.d("设置广播模式成功。");

									try {
										// After success it pauses 400 ms before reporting that
										// initialization finished.
										Thread.sleep(400);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									break;
								} else {
									rslt = false;
									LogUtils.d("设置广播模式超时！");
								}
							}

							count++;
							if (count < retry) {
								LogUtils.d("设置广播模式：retry.");
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

						} while (count < retry);
					}
				}

				// Skipped if the link was dropped and disconnect cleared mBluetoothGatt while
				// setup ran.
				if (mBluetoothGatt != null) {
					mBleCallback.onInited(mac, rslt);
				}

			}
		}).start();
	}

	/**
	 * Only one send runs at a time. tryStartSending checks and sets the flag as one synchronized
	 * step, so a concurrent send returns SEND_FAILED at once.
	 */
	private volatile boolean mSending = false;
	private SyncWaiter sendEvent = new SyncWaiter();

	private synchronized boolean tryStartSending() {
		if (mSending) {
			return false;
		}
		mSending = true;
		return true;
	}

	/**
	 * Writes each packet and waits up to 500 ms for its write callback, stopping at the first
	 * failure. Since retry is 1, the loop makes a single attempt. Empty data makes zero packets
	 * and returns SEND_SUCC. Null data returns SEND_FAILED with the "In Sending" log.
	 */
	private int sendRunnable(byte[] data) {
		int rslt = SEND_SUCC;
		if ((data != null) && tryStartSending()) {
			if ((mBluetoothGatt != null) && (mGattCharacteristic != null)) {
				final int retry = 1;
				int count = 0;

				do {
					mSending = true;

					int i = 0;
					// Ceiling division: 45 bytes give 2 full packets plus 1 for the 5 leftover
					// bytes, so 3 packets.
					int nCount = data.length / (MAX_BYTE_NUM_PER_PACKAGE); // 待发包个数。
					nCount += ((data.length % (MAX_BYTE_NUM_PER_PACKAGE)) != 0) ? 1
							: 0;
					byte[] temp;
					for (i = 0; i < nCount; i++) {
						sendEvent.init();

						if (i + 1 != nCount) {
							// A full packet; 20 matches MAX_BYTE_NUM_PER_PACKAGE.
							temp = new byte[20];
						} else {
							temp = new byte[data.length
									- (i * MAX_BYTE_NUM_PER_PACKAGE)];
						}
						for (int i1 = 0; i1 < temp.length; i1++) {
							temp[i1] = data[i * (MAX_BYTE_NUM_PER_PACKAGE) + i1];
						}

						LogUtils.d("--send:" + DataUtils.byteArrayToHex(temp));

						// Checked again for each packet because the disconnect callback can clear
						// these fields mid-send.
						if ((mBluetoothGatt == null)
								|| (mGattCharacteristic == null)) {
							rslt = SEND_FAILED;
							LogUtils.d("Send 出错！");
							break;
						}

						mGattCharacteristic.setValue(temp);

						if (mBluetoothGatt.writeCharacteristic(mGattCharacteristic) == false) {
							rslt = SEND_FAILED;
							LogUtils.d("--send:" + rslt);
							break;
						} else {
							LogUtils.d("--send:" + rslt);

							// A wait result of 1 is treated as a timeout and 2 as an error; any
							// other value lets the next packet go.
							int iRslt = sendEvent.waitSignal(500);
							if (1 == iRslt) {
								rslt = SEND_TIMEOUT;
								LogUtils.d("Send 超时！");
								break;
							} else if (iRslt == 2) {
								rslt = SEND_FAILED;
								LogUtils.d("Send 错误！");
								break;
							}
						}

					}

					// Released before the retry decision, so that path frees the flag on every
					// outcome.
					mSending = false;

					if (rslt == SEND_SUCC) {
						break;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					LogUtils.d("发送失败：需要重试，" + count);
					count++;

				} while (retry > count);
			} else {
				rslt = SEND_FAILED;
				mSending = false;
			}

		} else {
			LogUtils.d("In Sending! do nothing!");
			rslt = SEND_FAILED;
		}

		// 设置结果。
		return rslt;
	}

	/**
	 * Returns immediately; the SEND_* result arrives later through onSendFinish on the worker
	 * thread.
	 */
	public void send(final byte[] data) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				LogUtils.d("Send:" + DataUtils.byteArrayToHex(data));

				int rslt = sendRunnable(data);

				LogUtils.d("Send succ:" + rslt);
				if (mBleCallback != null) {
					mBleCallback.onSendFinish(rslt);
				}
			}
		}).start();
	}

	/**
	 * Broadcasts through the application context; the BleDevice travels as a Parcelable extra.
	 */
	private void sendBroadcast(String action, BleDevice bleDevice,
			boolean connected) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra(BleConstants.BC_PARAM_DEVICE, bleDevice);
		intent.putExtra(BleConstants.BC_PARAM_STATUS, connected);
		GoPlusApplication.getApplication().sendBroadcast(intent);
	}
}
