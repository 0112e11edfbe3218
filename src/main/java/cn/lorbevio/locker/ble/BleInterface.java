/*
 * Connects the app to a single BLE lock through a BleService, blocking the calling thread while it
 * may scan for the lock's MAC, retries the link, and waits for the lock's initialization callback.
 * Both connect overloads pair two SyncWaiter objects with callbacks installed on the service: one
 * tracks the link and the other the init result, and a wait that returns 0 counts as success.
 * Locks of type LOCKER_TYPE_F1 then run a two-step key exchange over the same service. send and
 * the key exchange install their own callback with setConnectCallback, so calling them mid-connect
 * would replace the callbacks connect is waiting on.
 */
package cn.lorbevio.locker.ble;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.setting.AppSettingConstant;
import cn.lorbevio.locker.utils.DataUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;

public class BleInterface {
    // 连接状态
    public static final int CONNECT_STATUS_SUCC = 0;// 连接成功
    public static final int CONNECT_STATUS_NOT_FOUND_DEVICE = 1;// 没有找到设备
    public static final int CONNECT_STATUS_CONNECT_FAILED = 2;// 服务连接失败
    public static final int CONNECT_STATUS_INIT_FAILED = 3;// 初始化失败
    /**
     * Starting result of the device overload, so it is what that overload returns when
     * checkStatus() is false.
     */
    public static final int CONNECT_STATUS_FAILED = 4;// 连接失败 
    /**
     * Only the key overload returns this, when the service reports the MAC as already connecting.
     * That path also skips the final reset, so the pending link is left alone.
     */
    public static final int CONNECT_STATUS_CONNECTING = 5;// 正在连接 
    
    /**
     * Overwritten by every connect call with its type argument, and shared by all callers because
     * it is static.
     */
    public static short mType;
    // 该实例当前所连接的锁ID
    public static String mLockDeviceID = null;
	private static final long INIT_RETRY_INTERVAL = 100;
	/**
	 * Pause between failed attempts, used only by the key overload; it is passed to Thread.sleep,
	 * so it is in milliseconds.
	 */
	private static final long CONNECT_RETRY_INTERVAL = 100;
	
    /**
     * Connects to a lock described by a BleDevice and returns a CONNECT_STATUS_ code. If the
     * device has no MAC, it first scans for a matching lock number. It then tries to connect up to
     * CONNECT_RETRY_COUNT times and, once linked, waits once for initialization without retrying.
     * Any result other than success resets the service and sleeps ANIMATION_DURATION before
     * returning.
     */
    public static int connect(short type, final BleService mBleService, final BleDevice device) {
        // 与每一把单锁连接时候必须做以下工作：
        // 1、扫描蓝牙单锁，将其锁号及MAC地址初始化此实例中
        // 2、与单锁进行连接
        // 3、等待门锁初始化完成
    	
		int ret_value = CONNECT_STATUS_FAILED;
    	mType = type;
    	// Recorded even if the connection later fails, and only this overload updates it.
    	mLockDeviceID = device.getKeyId();
    	if(mBleService.checkStatus()) {
    		connecting:
    		if (mBleService != null && device != null) {
	    		// waitEvent is reused, first for the scan and then for the link; initEvent carries
	    		// only the lock's init result.
	    		SyncWaiter waitEvent = new SyncWaiter();
	    		SyncWaiter initEvent = new SyncWaiter();
	    		String mac = device.getMac();
	    		if (TextUtils.isEmpty(mac)) {
	    			// 扫描设备
	    			waitEvent.init();
	                LogUtils.d("开始扫描门锁");
	                mBleService.startScan(new BleScanCallback() {
	
	                    @Override
	                    public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, BleDevice lockBleDevice) {
	                    	String lockId = lockBleDevice.getLockNo();
	                    	// Lock numbers are compared case-insensitively. On a match, the
	                    	// advertised BluetoothDevice fills in the device, including the MAC
	                    	// the connect step needs.
	                    	if (device.getLockNo().equalsIgnoreCase(lockId)) {
		                    	device.init(bluetoothDevice, rssi, lockId);
		                        waitEvent.setSignal(true);
		                        // 停止扫描
		                        mBleService.stopScan();
		                        LogUtils.d("找到门锁！" + device.getLockNo());
		                        // 更新锁的信息
								KeyManager.getInstance().updateKeyLockInfo(bluetoothDevice.getAddress(), device);
	                    	}
	                    }
	                });
	                int retValue = waitEvent.waitSignal(BleConstants.NORMAL_SCAN_PEROID);
	                // 停止扫描
	                mBleService.stopScan();
	                if (retValue != 0) {
	                    LogUtils.d("没有扫描到门锁！");
	                    ret_value = CONNECT_STATUS_NOT_FOUND_DEVICE;
	                    // Leaving the labelled block goes straight to the reset-and-sleep failure
	                    // path below.
	                    break connecting;
	                }
	    		}
	    		
	            // connect
	            boolean isConnected = false;
	            int retryCount = AppSettingConstant.CONNECT_RETRY_COUNT;
				// 设置连接回调
				mBleService.setConnectCallback(new BleCallback() {
					@Override
					public void onInited(String mac, boolean success) {
						if (mac != null && mac.equalsIgnoreCase(device.getMac())) {
							initEvent.setSignal(success);
						}
					}
					
					@Override
					public void onDisconnected(String address) {
						if(address.equalsIgnoreCase(device.getMac())) {
							waitEvent.setSignal(false);
							initEvent.setSignal(false);
						}
					}
					
					@Override
					public void onConnected(String address) {
						if(address.equalsIgnoreCase(device.getMac())) {
							waitEvent.setSignal(true);
						}
					}
				});
	            for(int i = 0; i < retryCount; i++) {
	            	LogUtils.d("开始连接：" + device.getLockNo() + ", " + i);
	                // Both waiters are re-initialized before each attempt, so the wait below looks
	                // only at this attempt's outcome.
	                waitEvent.init();
	                initEvent.init();
	                mBleService.connect(device);
	                int waitValue = waitEvent.waitSignal(BleConstants.CONNECT_TIME_OUT);
	                if (waitValue == 0) {
	                	isConnected = true;
	                	break;
	                } else {
	                	// A failed or timed-out attempt releases the service before the next
	                	// connect. There is no pause between attempts in this overload.
	                	LogUtils.d("需要重试！");
		                // 如果连接失败, 释放资源
		                mBleService.release();
	                }
	            }
				if(!isConnected) {
					LogUtils.d("连接失败！");
					ret_value = CONNECT_STATUS_CONNECT_FAILED;
				} else {
					LogUtils.d("连接成功！");
					// 等待门锁初始化完成
					waitEvent.init();
	                // The init result is awaited only once here; a failure gives
	                // CONNECT_STATUS_INIT_FAILED without another connect attempt.
	                int initValue = initEvent.waitSignal(BleConstants.INIT_TIME_OUT);
	                if (initValue != 0) {
	                    LogUtils.d("设置广播失败！" + initValue);
						ret_value = CONNECT_STATUS_INIT_FAILED;
	                } else {
	                	LogUtils.d("初始化成功！");
	                	ret_value = CONNECT_STATUS_SUCC;
	                }
				}
    		}
	    	// Failure paths reset the service and pause for ANIMATION_DURATION. An interrupted
	    	// sleep is only printed, and the status is still returned.
	    	if (ret_value != CONNECT_STATUS_SUCC) {
	        	// 释放服务，以便下次重新生成新的服务与连接
	        	mBleService.reset();
	            try {
					Thread.sleep(AppSettingConstant.ANIMATION_DURATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	} else {
	    		// 该类型门锁需要进行密钥交换
		    	if(ret_value == CONNECT_STATUS_SUCC && device.getLockerType() == Constants.LOCKER_TYPE_F1) {
					if(!startDH(type, mBleService)) {
						ret_value = CONNECT_STATUS_INIT_FAILED;
					}
		    	}
		    }
    	}
    	return ret_value;
    }
    
    /**
     * Follows the same flow for a lock known from a Key, starting from
     * CONNECT_STATUS_CONNECT_FAILED. There are two differences. With ENABLE_PRECONNECT on and
     * ENABLE_REDO_TEST off, it first asks the service for the MAC's state. An init failure is
     * retried together with the connect instead of ending the attempt. Example: with a retry count
     * of 3, up to three connects run, with a CONNECT_RETRY_INTERVAL pause after each of the first
     * two failures.
     */
    public static int connect(short type, final BleService mBleService, final Key key) {
		int ret_value = CONNECT_STATUS_CONNECT_FAILED;
    	mType = type;
    	if(mBleService.checkStatus()) {
    		connecting:
			if (mBleService != null && key != null) {
	    		SyncWaiter waitEvent = new SyncWaiter();
	    		SyncWaiter initEvent = new SyncWaiter();
	    		// The device starts with no BluetoothDevice and rssi 0; only the lock number and
	    		// the key's MAC are known until a scan fills it in.
	    		BleDevice device = new BleDevice(null, 0, key.getLockerNo());
	    		String mac = key.getLockerMac();
	    		device.setMac(mac);
				if (AppSettingConstant.ENABLE_PRECONNECT && !AppSettingConstant.ENABLE_REDO_TEST) {
					int flag = mBleService.getState(mac);
					// State 2 returns success without a new connect, and state 1 returns
					// CONNECTING. Any other state resets the service first. An F1 lock reported as
					// state 2 still runs startDH below.
					if (flag == 2) {
						ret_value = CONNECT_STATUS_SUCC;
						LogUtils.d(mac + " 已经连接!");
						break connecting;
					} else if (flag == 1) {
						ret_value = CONNECT_STATUS_CONNECTING;
						LogUtils.d("正在连接：" + mac);
						break connecting;
					} else {
						mBleService.reset();
					}
				}
	    		if (TextUtils.isEmpty(mac)) {
	    			// 扫描设备
	    			waitEvent.init();
	                LogUtils.d("开始扫描门锁");
	                mBleService.startScan(new BleScanCallback() {
	
	                    @Override
	                    public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, BleDevice lockBleDevice) {
	                    	String lockId = lockBleDevice.getLockNo();
	                    	if (key.getLockerNo().equalsIgnoreCase(lockId)) {
		                    	device.init(bluetoothDevice, rssi, lockId);
		                    	// The found MAC is written back to the key because the callbacks
		                    	// below match events against key.getLockerMac().
		                    	key.setLockerMac(bluetoothDevice.getAddress());
		                        waitEvent.setSignal(true);
		                        // 停止扫描
		                        mBleService.stopScan();
		                        LogUtils.d("找到门锁！" + key.getLockerNo());
		                        // 更新锁的信息
								KeyManager.getInstance().updateKeyLockInfo(bluetoothDevice.getAddress(), lockBleDevice);
	                    	}
	                    }
	                });
	                int retValue = waitEvent.waitSignal(BleConstants.NORMAL_SCAN_PEROID);
	                // 停止扫描
	                mBleService.stopScan();
	                if (retValue != 0) {
	                    LogUtils.d("没有扫描到门锁！");
	                    ret_value = CONNECT_STATUS_NOT_FOUND_DEVICE;
	                    break connecting;
	                }
	    		}
	    		
	            // connect
	            int retryCount = AppSettingConstant.CONNECT_RETRY_COUNT;
				// 设置连接回调
				mBleService.setConnectCallback(new BleCallback() {
					@Override
					public void onInited(String mac, boolean success) {
						if (mac != null && mac.equalsIgnoreCase(key.getLockerMac())) {
							initEvent.setSignal(success);
						}
					}
					
					@Override
					public void onDisconnected(String address) {
						if(address.equalsIgnoreCase(key.getLockerMac())) {
							waitEvent.setSignal(false);
							initEvent.setSignal(false);
						}
					}
					
					@Override
					public void onConnected(String address) {
						if(address.equalsIgnoreCase(key.getLockerMac())) {
							waitEvent.setSignal(true);
						}
					}
				});
	            for(int i = 0; i < retryCount; i++) {
	            	LogUtils.d("开始连接：" + key.getLockerNo() + ", " + i);
	                waitEvent.init();
	                initEvent.init();
	                mBleService.connect(device);
	                int waitValue = waitEvent.waitSignal(BleConstants.CONNECT_TIME_OUT);
	                // A link failure releases the service, sleeps unless this was the last
	                // attempt, and retries. ret_value keeps what an earlier attempt set, so a
	                // connect failure after an init failure still reports INIT_FAILED.
	                if (waitValue != 0) {
		                // 如果连接失败, 释放资源
		                mBleService.release();
	                	if(i < retryCount - 1) {
	        				LogUtils.d("需要重试:" + (i + 1));
							try {
								Thread.sleep(CONNECT_RETRY_INTERVAL);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}	
	                	}
	                	continue;
	                }
			    	LogUtils.d("连接成功！");
			    	// 等待门锁初始化完成
	                waitEvent.init();
	                // On an init failure the link is released and the loop connects again. The
	                // loop therefore ends either at the break with success or after retryCount
	                // attempts.
	                int initValue = initEvent.waitSignal(BleConstants.INIT_TIME_OUT);
	                if (initValue == 0) {
	                	LogUtils.d("初始化成功！");
	                	ret_value = CONNECT_STATUS_SUCC;
	                	break;
	                }
	                LogUtils.d("设置广播失败！" + initValue);
					ret_value = CONNECT_STATUS_INIT_FAILED;
					mBleService.release();
					if(i < retryCount - 1) {
        				LogUtils.d("需要重试:" + (i + 1));
						try {
							Thread.sleep(CONNECT_RETRY_INTERVAL);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}	
					}
	            }
			}
	    	// CONNECTING is excluded so that a link the service is still building is not reset.
	    	if (ret_value != CONNECT_STATUS_SUCC && ret_value != CONNECT_STATUS_CONNECTING) {
	        	// 释放服务，以便下次重新生成新的服务与连接
	        	mBleService.reset();
	            try {
					Thread.sleep(AppSettingConstant.ANIMATION_DURATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	} else {
	    		// 该类型门锁需要进行密钥交换
		    	if(ret_value == CONNECT_STATUS_SUCC && key.getLockerType() == Constants.LOCKER_TYPE_F1) {
					// The key exchange parses replies with the key's lock type rather than the
					// type argument.
					if(!startDH(key.getLockerType(), mBleService)) {
						ret_value = CONNECT_STATUS_INIT_FAILED;
					}
		    	}
		    }
    	}
    	return ret_value;
    }
       
    /**
     * Returns false without touching the service for a null service or a null or empty payload.
     * Otherwise it installs bleCallback so replies arrive there, then hands the bytes to
     * sendCommand. A true result means only that the bytes were handed over, not that the lock
     * answered.
     */
    public static boolean send(BleService mBleService, byte[] serviceData, BleCallback bleCallback) {
    	if (mBleService == null || serviceData == null || serviceData.length == 0) {
    		return false;
    	}
    	LogUtils.d("serviceData+" + DataUtils.byteArrayToHex(serviceData));
		mBleService.setConnectCallback(bleCallback);
		mBleService.sendCommand(serviceData);
    	return true;
    }
    
    /**
     * Makes the same checks and callback swap as send, but writes through writeData and does not
     * log the bytes. startDH uses it for the key-exchange messages.
     */
    public static boolean sendWithoutDecorator(BleService mBleService, byte[] serviceData, BleCallback bleCallback) {
    	if (mBleService == null || serviceData == null || serviceData.length == 0) {
    		return false;
    	}
		mBleService.setConnectCallback(bleCallback);
		mBleService.writeData(serviceData);
    	return true;
    }
	
	/**
	 * A null service is ignored, here and in stopScan, so callers need not check for it.
	 */
	public static void startScan(BleService mBleService, BleScanCallback bleCallback) {
		if(mBleService != null) {
			mBleService.startScan(bleCallback);
		}
	}
	
	public static void stopScan(BleService mBleService) {
		if(mBleService != null) {
			mBleService.stopScan();
		}
	}

    /**
     * Runs the two-step exchange. It sends startSecretExchange and waits up to 2000 for a reply
     * whose parsed command type is 48657, then sends sendPublicKey and waits for 48658. It returns
     * true only if both waits return 0; a timeout at the first step skips the second.
     */
    private static boolean startDH(final short type, final BleService mBleService) {
		boolean succ = false;
		final SyncWaiter waitEvent = new SyncWaiter();
		sendWithoutDecorator(mBleService, BleCmd.startSecretExchange(), new BleCallback() {
			@Override
			public void onDataReceived(String mac, byte[] data) {
				BleCmdAck bleCmdAck = BleCmd.parseData(type, data);
				LogUtils.d("onDataReceived:" + bleCmdAck.getCmdType());
				// 开始密钥交换的应答
		        if(bleCmdAck.getCmdType() == 48657) {
		        	waitEvent.setSignal(true);
		        }
			}
		});
        int ret = waitEvent.waitSignal(2000);
        if (ret == 0) {
        	LogUtils.d("Start send public key!");
        	// The waiter is re-initialized before the second step, and the new callback replaces
        	// the first one on the service.
        	waitEvent.init();
        	sendWithoutDecorator(mBleService, BleCmd.sendPublicKey(), new BleCallback() {
				@Override
				public void onDataReceived(String mac, byte[] data) {
					BleCmdAck bleCmdAck = BleCmd.parseData(type, data);
					LogUtils.d("sendPublicKey:" + bleCmdAck.getCmdType());
					// 发送公钥的应答
			        if(bleCmdAck.getCmdType() == 48658) {
			        	waitEvent.setSignal(true);
			        }
				}
			});
        	ret = waitEvent.waitSignal(2000);
        	if (ret == 0) {
        		succ = true;
        	}
        }
        return succ;
    }
}
