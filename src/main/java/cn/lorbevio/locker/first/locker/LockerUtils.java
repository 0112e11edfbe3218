/*
 * Drives a phone's side of a Bluetooth door lock: opening it with a cached command, pairing a new
 * lock, and the server requests around those. Blocking steps pair a BleInterface.send or
 * NetworkUtils.requestUrl call with a fresh SyncWaiter that the reply callback signals, then wait
 * on it with a timeout; waitSignal's result is read as 0 for a true signal, 1 for a timeout and 2
 * for a false signal. Pairing runs in a fixed order on one connection: read the lock's secret,
 * register it with the server, confirm to the lock, set its time, then set a root password fetched
 * from the server. Results return through small callback interfaces, and two static fields,
 * unlockStatus and inGetKeyList, hold state shared across calls.
 */
package cn.lorbevio.locker.first.locker;

import android.text.TextUtils;
import android.util.Base64;

import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeySuccAck;
import cn.lorbevio.locker.ble.cmd.ack.BleGetLockPowerAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetTimeAck;
import cn.lorbevio.locker.ble.cmd.ack.BleUnlockAck;
import cn.lorbevio.locker.history.UnlockHistory;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.setting.AppSettingConstant;
import cn.lorbevio.locker.test.TestSaveUnlockHistory;
import cn.lorbevio.locker.utils.DataUtils;
import cn.lorbevio.locker.utils.LogUtils;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Static helpers for unlocking, pairing locks and related server calls. Most methods block the
 * calling thread on SyncWaiter until a reply or their timeout.
 */
public class LockerUtils {

	/**
	 * Generic result codes that uploadPasswd and sendSyncTime return and that _doUnlock passes to
	 * its callback; STATUS_TIMEOUT and STATUS_NOT_FOUND_DEVICE share the value 2.
	 */
	public static final int STATUS_UNKNOWN = -1;
	public static final int STATUS_SUCC = 0;
	public static final int STATUS_FAILED = 1;
	public static final int STATUS_TIMEOUT = 2;
	public static final int STATUS_NOT_FOUND_DEVICE = 2;
	public static final int STATUS_DEVICE_CONNECT_FAILED = 3;
	public static final int STATUS_DEVICE_INIT_FAILED = 4;
	public static final int STATUS_SEND_CMD_FAILED = 5;
	public static final int STATUS_SEND_CMD_TIMEOUT = 6;
	public static final int STATUS_LOCKER_NO_RESPONSE = 7;
	public static final int STATUS_GET_CMD_FAILED = 8;

	/**
	 * Codes _doUnlock passes to UnlockCallback for the lock's own answer; they equal STATUS_SUCC
	 * and STATUS_FAILED numerically.
	 */
	public static final int STATUS_UNLOCK_SUCC = 0;
	public static final int STATUS_UNLOCK_FAILED = 1;
	
	
	public static final int TYPE_BLE_LOCKER = 0x0100;
	
	private long startTime;
	/**
	 * Outcome of the most recent _doUnlock run, reset to UNKNOWN at its start and overwritten by
	 * the worker thread and BLE callbacks; it is static, so concurrent unlocks share it.
	 */
	static TestSaveUnlockHistory.UnlockStatus unlockStatus = TestSaveUnlockHistory.UnlockStatus.UNKNOWN;

	/**
	 * Receives each stage's result as one of the STATUS_* codes, or 100 when unlock skips a
	 * repeat, plus a display message.
	 */
	public static interface UnlockCallback {
		public void unlockStatusChanged(int status, String errorMessage);
	}
	

	/**
	 * Skips a repeat unlock inside a 7 s window, otherwise starts _doUnlock on a new thread and
	 * returns at once.
	 */
	public static void unlock(final Key key, final BleService service, 
			final UnlockCallback callback) {
		TestSaveUnlockHistory.init();
		long currentTime = System.currentTimeMillis();
		// Example: a key last opened at 10,000 ms and a call at 15,000 ms gives 5,000 < 7,000, so
		// the callback gets 100 on the caller's thread and no BLE work starts.
		if (currentTime - key.getUnlockTime() < 7000) {
			callback.unlockStatusChanged(100, ResourceUtils.getString(R.string.unlock_already_succ));
		} else {
			// With the redo-test setting on, the service is reset before every fresh attempt.
			if (AppSettingConstant.ENABLE_REDO_TEST) {
				service.reset();
			}
			// BLE steps block on SyncWaiter, so they run on a new thread. The callback is invoked
			// on that worker thread, not on the caller's thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					_doUnlock(key, service, callback);
				}
			}).start();
		}
	}
	
	/**
	 * Runs on the worker thread from unlock: checks key freshness, loads the unlock command,
	 * connects, sends once and waits, reporting every outcome through callback. The
	 * missing-command path returns before connecting; every later path ends by clearing the
	 * service's connect callback.
	 */
	private static void _doUnlock(final Key key, final BleService service, 
			final UnlockCallback callback) {

		//如果密钥超两小时，但没更新
		long twoEndtTime = System.currentTimeMillis();
		// Default 1 makes a never-stored timestamp count as far in the past, so the two-hour test
		// below removes the data; e.g. a stored 1,000,000 ms gives a cutoff of 8,200,000 ms, and
		// any later call drops the locker's cached data.
		long getStartTime = PreferenceUtils.getLong("KEYMANAGER_TWO", 1);
		Long twotime = getStartTime + 2 * 60 * 60 * 1000;
		if (twotime < twoEndtTime) {
			KeyManager.getInstance().removeKeyData(key.getLockerNo());
		}

		// Looked up by key id, after the possible removal by locker number above; null or empty
		// ends here with STATUS_GET_CMD_FAILED before any connection.
		byte[] data = KeyManager.getInstance().getKeyData(key.getKeyId());
		if (data == null || data.length == 0) {
			cn.lorbevio.base.utils.LogUtils.d("无法获取开门指令！");
			callback.unlockStatusChanged(STATUS_GET_CMD_FAILED, ResourceUtils.getString(R.string.ble_error_can_not_get_unlock_command));
			return;
		}
		
		final SyncWaiter waitEvent = new SyncWaiter();
		final long startTime = System.currentTimeMillis();
		long endTime = startTime;
		unlockStatus = TestSaveUnlockHistory.UnlockStatus.UNKNOWN;
		
		boolean unlockSucc = false;
		
		// Connect result: 0 connected, 1 device not found, 3 setup failed, anything else a general
		// connect failure, as the else branch below maps them.
		int status = BleInterface.connect((short) 16, service, key);
		if (status == 0) {
			// maxCount of 1 gives one send attempt; the timeout and error branches increment count
			// and so end the loop.
			int maxCount = 1;
			int count = 0;
			int waitUnlockTimeout = 3 * 1000;
			while (count < maxCount) {
				cn.lorbevio.base.utils.LogUtils.d("发送开门指令：" + count);
				waitEvent.init();

				BleInterface.send(service, data, new BleCallback() {

					@Override
					public void onDataReceived(String mac, byte[] data) {
						// Only unlock acknowledgements are acted on; other frames leave the wait
						// running. A nonzero status is reported as STATUS_UNLOCK_FAILED here and
						// the waiter is signalled false, so the loop takes its status 2 branch.
						BleCmdAck ack = BleCmd.parseData(BleInterface.mType, data);
						if (ack instanceof BleUnlockAck) {
							if (ack.getStatus() != 0) {
								unlockStatus = TestSaveUnlockHistory.UnlockStatus.FAILED;
							}
							waitEvent.setSignal(ack.getStatus() == 0);
							boolean unlockSucc = ack.getStatus() == 0;
							if (!unlockSucc) {
								callback.unlockStatusChanged(STATUS_UNLOCK_FAILED, ResourceUtils.getString(R.string.unlock_failed));
							}
							waitEvent.setSignal(unlockSucc);
						}
					}

					@Override
					public void onSendFinish(int status) {
						// onSendFinish -1 means the send failed and 1 a send timeout; both report
						// their own code and signal false, so the loop only logs them. Other
						// values fall through and the wait continues for the lock's answer.
						if (status == -1) {
							callback.unlockStatusChanged(STATUS_SEND_CMD_FAILED, ResourceUtils.getString(R.string.send_cmd_failed));
							unlockStatus = TestSaveUnlockHistory.UnlockStatus.SEND_FAILED;
							waitEvent.setSignal(false);
							service.setConnectCallback(null);
						} else if (status == 1) {
							callback.unlockStatusChanged(STATUS_SEND_CMD_TIMEOUT, ResourceUtils.getString(R.string.send_cmd_timeout));
							unlockStatus = TestSaveUnlockHistory.UnlockStatus.SEND_TIMEOUT;
							waitEvent.setSignal(false);
							service.setConnectCallback(null);
						}
					}
				});

				// Waits up to 3 s: 1 is a timeout with no reply, 2 a false signal already reported
				// by a callback, 0 a successful unlock.
				status = waitEvent.waitSignal(waitUnlockTimeout);
				if (status == 1) {
					callback.unlockStatusChanged(STATUS_LOCKER_NO_RESPONSE, ResourceUtils.getString(R.string.locker_not_response));
					unlockStatus = TestSaveUnlockHistory.UnlockStatus.LOCKER_NO_RESPONSE;
					count ++;
					cn.lorbevio.base.utils.LogUtils.d("发送无响应！");
					// A locker that doesn't answer also loses its cached key data for this locker
					// number.
					KeyManager.getInstance().removeKeyData(key.getLockerNo());
					try {
						// Short pause before another attempt; with maxCount 1 the loop ends right
						// after it.
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (status == 2) {
					// The failure was already passed to callback by onDataReceived or
					// onSendFinish, so this branch only logs the waiter's message.
					cn.lorbevio.base.utils.LogUtils.d("发送失败："+waitEvent.getErrorOtherMsg());
					count ++;
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// Success time is kept for updateKeyUnlockTime below.
					endTime = System.currentTimeMillis();
					unlockSucc = true;
					callback.unlockStatusChanged(STATUS_UNLOCK_SUCC, "开锁成功。");
					unlockStatus = TestSaveUnlockHistory.UnlockStatus.SUCC;
					break;
				}
			}
		} else {
			// Connect failures map onto the matching STATUS_* code and unlockStatus value; the
			// not-found and init-failed cases also log a statistics event.
			if (status == 1) {
				StatisticUtil.onEvent(StatisticsUtils.syncTime_not_side, null);
				callback.unlockStatusChanged(STATUS_NOT_FOUND_DEVICE, ResourceUtils.getString(R.string.ble_error_not_found_device));
				unlockStatus = TestSaveUnlockHistory.UnlockStatus.NOT_FOUND_DEVICE;
			} else if (status == 3){
				StatisticUtil.onEvent(StatisticsUtils.syncTime_not_connect_locker, null);
				callback.unlockStatusChanged(STATUS_DEVICE_INIT_FAILED, ResourceUtils.getString(R.string.ble_error_init_failed));
				unlockStatus = TestSaveUnlockHistory.UnlockStatus.INIT_FAILED;
			} else {
				callback.unlockStatusChanged(STATUS_DEVICE_CONNECT_FAILED, ResourceUtils.getString(R.string.ble_error_failed));
				unlockStatus = TestSaveUnlockHistory.UnlockStatus.CONNECT_FAILED;
			}
		}
		
		// Only a successful run updates the key's unlock time through KeyManager; on failure
		// endTime is set but not used further.
		if (!unlockSucc) {
			endTime = System.currentTimeMillis();
		} else {
			KeyManager.getInstance().updateKeyUnlockTime(key, endTime);
		}
		service.setConnectCallback(null);
	}
	
	/**
	 * Reads the lock's battery level over an already set-up connection and, when the lock answers
	 * with status 0, uploads it and stores it on the key. Blocks the caller up to 10 s.
	 */
	public static void doUploadPower(final Key key, 
			final BleService service) {
		final SyncWaiter mPowerWaitEvent = new SyncWaiter();
		// Per-locker timestamp; the read runs only when more than 1000*60*120 = 7,200,000 ms (two
		// hours) have passed, and with the default 0 that holds on the first call.
		long lastUpdatePowerTime = PreferenceUtils.getLong("lastUpdatePowerTime." + key.getLockerId(), 0);
		if ((System.currentTimeMillis() - lastUpdatePowerTime) > 1000 * 60 * 120) {
			byte[] data = BleCmd.getPower();
			mPowerWaitEvent.init();
			BleInterface.send(service, data, new BleCallback() {

				@Override
				public void onDataReceived(String mac, byte[] data) {
					BleCmdAck ack = BleCmd.parseData(BleInterface.mType, data);
					// Non-power frames leave the wait running until its timeout.
					if (ack != null && ack instanceof BleGetLockPowerAck) {
						mPowerWaitEvent.setSignal(ack.getStatus() == 0);
						if (ack.getStatus() == 0) {
							NetworkUtils.uploadLockerPower(key.getLockerId(), ((BleGetLockPowerAck) ack).getPower());
							KeyManager.getInstance().updateLockerPower(key, ((BleGetLockPowerAck) ack).getPower());
						}
					}
				}
			});
			mPowerWaitEvent.waitSignal(10000);
		}
	}
	
	/**
	 * Asks the server for pending delete commands for this lock, sends each over BLE, and reports
	 * back the ids the lock confirmed. The BLE sends run inside onSucc, so they block the network
	 * callback thread while the caller waits on awaitEvent.
	 */
	public static void doDeletePW(final Key key, final BleService service) {
		String url = Urls.DELETE_CMD;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("lock_id", key.getLockerId());
		
		final SyncWaiter awaitEvent = new SyncWaiter();
		NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {

			@Override
			public void onSucc(String result) {
				Response response = new Response(result);
				String rltCode = response.getReturnCode();
				if ("HH0000".equals(rltCode)) {
					try {
						JSONArray datas = response.getDatas().getJSONArray("data");
						if (datas != null) {
							// Keyed by command id, so a repeated id keeps only its last command;
							// Hashtable iteration order doesn't follow the server's array order.
							Hashtable<String, byte[]> cmd = new Hashtable<String, byte[]>();
							for(int i = 0 ; i < datas.size(); i++) {
								cmd.put (datas.getJSONObject(i).getString("id"),DataUtils.command2Bytes(datas.getJSONObject(i).getString("command_val")));
							}
							ArrayList<String> sendSuccId = new ArrayList<String>();
							for(String i : cmd.keySet()){
								final SyncWaiter waitEvent = new SyncWaiter();
								// Each command gets its own waiter and up to 2 s; only ack types
								// 0x200E or 0x2005 with status 0 count, and a nonzero onSendFinish
								// ends the wait early as a failure.
								BleInterface.send(service, cmd.get(i), new BleCallback() {
									
									@Override
									public void onDataReceived(String mac, byte[] data) {
										BleCmdAck ack = BleCmd.parseData(BleInterface.mType, data);
										if (ack != null && (ack.getCmdType() == 0x200E || ack.getCmdType() == 0x2005)) {
											waitEvent.setSignal(ack.getStatus() == 0);
										}
									}
									
									@Override
									public void onSendFinish(int succ) {
										// 成功不回调，失败才回调
										if (succ != 0) {
											waitEvent.setSignal(false);
										}
									}
								});
								// Status 0 means the lock confirmed, so the id joins the feedback
								// list; timeouts and refusals are dropped without a report.
								int status = waitEvent.waitSignal(2000);
								if (status == 0) {
									sendSuccId.add(i);
								}
							}
							
							if (sendSuccId.size() > 0) {
								// Joins ids with commas and cuts the trailing one: ids 7 and 9
								// give "7,9," then "7,9"; the size check above means ids is never
								// empty here.
								String ids = "";
								for (String i : sendSuccId) {
									ids += i + ",";
								}
								ids = ids.substring(0, ids.length() - 1);
								if (!TextUtils.isEmpty(ids)) {
									String url = Urls.DELETE_CMD_FEEDBACK;
									RequestParams params = new RequestParams();
									params.addQueryStringParameter("pwd_ids", ids);
									// Feedback is sent with a null callback, so its result isn't
									// awaited or checked.
									NetworkUtils.requestUrl(url, params, null);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A parse or send exception is only printed and the wait is still signalled
					// true, so a malformed list counts as a completed server call.
					awaitEvent.setSignal(true);
				} else {
					awaitEvent.setSignal(false);
				}
			}
			
			@Override
			public void onfailed(String msg) {
				awaitEvent.setSignal(false);
			}
		});
		// Every reply or network failure signals this wait; it runs the full 15 s only when no
		// answer comes.
		awaitEvent.waitSignal(15000);
	}
	
	/**
	 * Pulls the lock's unlock history over BLE for this locker id first, then calls
	 * UnlockHistory.requestHistoryUpload.
	 */
	public static void doSyncUnlockHistory(final Key key, final BleService service) {
		UnlockHistory.syncUnlockHistory(BleInterface.mType, service, key.getLockerId());
		UnlockHistory.requestHistoryUpload(key, service);
	}
	
	public static interface GetKeyListCallback {
		public void onGetSucc(ArrayList<Key> keys);
		public void onGetFailed(String msg);
	}
	
	/**
	 * Guards getKeyListByPage: while a request is in flight, further calls return at once without
	 * touching their callback. Both network callbacks clear it.
	 */
	private static boolean inGetKeyList = false;

	/**
	 * Fetches one page of up to 100 keys, hands the parsed keys to KeyManager.updateKeys and then
	 * to callback.
	 */
	public static void getKeyListByPage(final int page, final GetKeyListCallback callback) {
		if (!inGetKeyList) {
			inGetKeyList = true;
			String url = Urls.FETCH_KEY_LIST;
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("current_page", "" + page);
			params.addQueryStringParameter("page_size", "100");
			NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {

				@Override
				public void onSucc(String result) {
					// Stays null unless the code is HH0000 (compared case-insensitively) and data
					// and rows are present, yet onGetSucc is still called, so callers receive null
					// on a rejected or malformed reply.
					ArrayList<Key> keys = null;
					try {
						Response response = new Response(result);
						String rtlCode = response.getReturnCode();
						if ("HH0000".equalsIgnoreCase(rtlCode)) {
							JSONObject datas = response.getDatas();
							if (datas != null) {
								JSONObject pager = datas.getJSONObject("data");
								if (pager != null) {
									JSONArray keyList = pager.getJSONArray("rows");
									keys = Key.parse(keyList);
									KeyManager.getInstance().updateKeys(keys);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (callback != null) {
						callback.onGetSucc(keys);
					}
					inGetKeyList = false;
				}

				@Override
				public void onfailed(String msg) {
					inGetKeyList = false;
					if (callback != null) {
						callback.onGetFailed(msg);
					}
				}
			});
		}
	}
	
	public static interface KeyCallback {
		public void onSucc(Key key);
		public void onFailed(String msg);
	}

	/**
	 * Refreshes a key already held by KeyManager from the server and parses the reply into that
	 * same Key object. An unknown keyId returns with no request and no callback.
	 */
	public static void getKeyDetail(final String keyId, 
			final KeyCallback callback) {
		final Key key = KeyManager.getInstance().getKeyById(keyId);
		if (key != null) {

			String url = Urls.GET_KEY_DETAIL;
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("lock_id", keyId);
			// The extra argument passes NetworkUtils' default cache expiry for this request.
			NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {

				@Override
				public void onSucc(String result) {
					Response response = new Response(result);
					String rtlCode = response.getReturnCode();
					boolean succ = false;
					// Starts as the server's message; a parse exception replaces it with a fixed
					// one, and a reply without data keeps it while succ stays false.
					String errorMsg = response.getErrorMsg();
					if ("HH0000".equalsIgnoreCase(rtlCode)) {
						try {
							JSONObject keyInfoObj = response.getJsonObject("data");
							if (keyInfoObj != null) {
								key.parse(keyInfoObj);
								KeyManager.getInstance().updateKey(key);
								succ = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
							errorMsg = "获取钥匙详情失败，数据格式错误！";
						}
					}
					if (callback != null) {
						if (succ) {
							callback.onSucc(key);
						} else {
							callback.onFailed(errorMsg);
						}
					}
				}

				@Override
				public void onfailed(String msg) {
					if (callback != null) {
						callback.onFailed(msg);
					}
				}
			}, NetworkUtils.DEFAULT_CACHE_EXPIRY_TIME);
		}
	}
	
	/**
	 * Pairs a new lock: initializes BleCmd with the lock's number, connects, and on success hands
	 * over to doHandleConnected, which reports through callback itself. Connect failures use the
	 * same 1 and 3 mapping as _doUnlock. A null device or service returns with no callback.
	 */
	public static void installLocker(final short type, final BleService bleService, 
			final BleDevice bleDevice, final KeyCallback callback) {
		if (bleDevice != null && bleService != null) {
			BleCmd.defaultInit(bleDevice.getLockNoInt());
			
			String msg = null;
			int status = BleInterface.connect(type, bleService, bleDevice);
			if (status == 0) {
				doHandleConnected(type, bleService, bleDevice, callback);
			} else {
				if (status == 1) {
					msg = ResourceUtils.getString(R.string.ble_error_not_found_device);
					LogUtils.d("添加门锁失败-没有找到门锁");
				} else if (status == 3) {
					msg = ResourceUtils.getString(R.string.ble_error_init_failed);
					LogUtils.d("添加门锁失败-设置通知失败");
				} else {
					msg = ResourceUtils.getString(R.string.ble_error_failed);
					LogUtils.d("添加门锁失败-连接失败");
				}
			}
			if (status != 0 && callback != null) {
				callback.onFailed(msg);
			}
		}
	}
	
	/**
	 * Runs the pairing steps on the open connection, each gated on the one before: read the lock's
	 * secret (2 s), register it with the server (up to 30 s), confirm to the lock (2 s), set its
	 * time (2 s), then set a root password (up to 32 s). A time-setting failure is only logged;
	 * every other failure stops the chain. With a non-null callback exactly one of onSucc or
	 * onFailed is called.
	 */
	private static void doHandleConnected(final short type, final BleService bleService, 
			final BleDevice bleDevice, final KeyCallback callback) {
		boolean succ = false;
		final SyncWaiter waitEvent = new SyncWaiter();
		int status = 0;
		// StringBuffer synchronizes appends, which come from callbacks as well as this thread;
		// messages from several steps can end up in one string.
		final StringBuffer errorMsg = new StringBuffer();
		byte[] data = null;
		
		// 发送获取密码
		waitEvent.init();
		byte[] getPswCmd = BleCmd.fetchKey();
		data = getPswCmd;
		BleInterface.send(bleService, data, new BleCallback() {
			
			@Override
			public void onDataReceived(String mac, byte[] data) {
				BleCmdAck ack = BleCmd.parseData(type, data);
				if (ack instanceof BleFetchKeyAck) {
					// The secret is stored on the device before the status is checked, so it is
					// set even when the wait signals false; statuses 0 and 0x8002 both count as
					// success.
					bleDevice.setSecret(((BleFetchKeyAck) ack).getPassword());
					waitEvent.setSignal(ack.getStatus() == 0 || ack.getStatus() == 0x8002);
				}
			}
		});
		status = waitEvent.waitSignal(2000);
		if (status == 0) {
			// 上传钥匙
			int uploadStatus = uploadPasswd(bleDevice, new KeyCallback() {
				
				@Override
				public void onSucc(Key key) {
				}
				
				@Override
				public void onFailed(String msg) {
					errorMsg.append(msg);
				}
			});
			if (uploadStatus == STATUS_SUCC) {
				// 通知锁端设置密钥成功
				waitEvent.init();
				data = BleCmd.fetchKeySucc(true);
				BleInterface.send(bleService, data, new BleCallback() {
					
					@Override
					public void onDataReceived(String mac, byte[] data) {
						BleCmdAck ack = BleCmd.parseData(type, data);
						if (ack instanceof BleFetchKeySuccAck) {
							waitEvent.setSignal(ack.getStatus() == 0);
						}
					}
				});
				status = waitEvent.waitSignal(2000);
				if (status != 0) {
					errorMsg.append(ResourceUtils.getString(R.string.add_locker_set_secret_failed));
					LogUtils.d("添加门锁-设置门锁密钥失败");
				} else {
					// 设置密钥成功
					LogUtils.d("添加门锁-设置门锁密钥成功");
					
					// Its result is only logged and doesn't affect succ.
					int syncTimeStatus = sendSyncTime(type, bleService, System.currentTimeMillis());
					if (syncTimeStatus != STATUS_SUCC) {
						LogUtils.d("添加门锁-设置门锁时间失败");
					} else {
						LogUtils.d("添加门锁-设置门锁时间成功");
					}
					
					final SyncWaiter srpWaitEvent = new SyncWaiter();
					srpWaitEvent.init();
					sendSetRootPassword(type, bleService, bleDevice, new KeyCallback() {
						
						@Override
						public void onSucc(Key key) {
							LogUtils.d("添加门锁-设置功能密码成功");
							srpWaitEvent.setSignal(true);
						}
						
						@Override
						public void onFailed(String msg) {
							LogUtils.d("添加门锁-设置功能密码失败");
							srpWaitEvent.setErrorOtherMsg("添加门锁失败");
							srpWaitEvent.setSignal(false);
						}
					});
					// 32 s covers sendSetRootPassword's server request plus its own 2 s BLE wait;
					// if it never calls back, this ends as a timeout.
					status = srpWaitEvent.waitSignal(32000);
					if (status == 0) {
						succ = true;
					} else {
						errorMsg.append(srpWaitEvent.getErrorOtherMsg());
					}
				}
			}
		} else if (status == 2) {
			// Status 2 means the lock answered the secret request with another status; the else
			// branch is the 2 s timeout.
			errorMsg.append(ResourceUtils.getString(R.string.add_locker_get_secret_failed));
			LogUtils.d("添加门锁-读取门锁密钥失败");
		} else {
			errorMsg.append(ResourceUtils.getString(R.string.add_locker_not_response));
			LogUtils.d("添加门锁-门锁无响应");
		}
		
		if (callback != null) {
			if (succ) {
				// Built from device fields that uploadPasswd set from the server's lock_id.
				Key key = new Key();
				key.setLockerId(bleDevice.getLockerId());
				key.setKeyId(bleDevice.getKeyId());
				key.setLockerNo(bleDevice.getLockNo());
				key.setLockerType(bleDevice.getLockerType());
				callback.onSucc(key);
			} else {
				callback.onFailed(errorMsg.toString());
			}
		}
	}
	
	/**
	 * Registers the lock with the server and blocks up to 30 s for the reply, returning
	 * STATUS_SUCC, STATUS_FAILED or, on timeout, STATUS_NOT_FOUND_DEVICE. callback hears only
	 * failures, with the waiter's message.
	 */
	private static int uploadPasswd(final BleDevice bleDevice, final KeyCallback callback) {
		String url = Urls.ADD_LOCKER;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("lock_no", "" + bleDevice.getLockNo());
		params.addQueryStringParameter("remark_name", bleDevice.getLockNo());
		params.addQueryStringParameter("hardware_version", "" + (int) bleDevice.getHwVersion());
		params.addQueryStringParameter("software_version", "" + (int) bleDevice.getSwVersion());
		
		byte[] secret = bleDevice.getSecret();
		
		// Without a secret the lock_key parameter is left out; otherwise the bytes go as
		// single-line Base64, e.g. bytes 0x01 0x02 0x03 give AQID.
		if (secret != null) {
			String b64Pw = Base64.encodeToString(secret, Base64.NO_WRAP);
			params.addQueryStringParameter("lock_key", b64Pw);
		}
		
		final SyncWaiter waitEvent = new SyncWaiter();
		waitEvent.init();
		
		NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {

			@Override
			public void onSucc(String result) {
				Response response = new Response(result);
				String rtlCode = response.getReturnCode();
				if ("HH0000".equals(rtlCode)) {
					
					try {
						// Key id and locker id both take the lock_id value; a missing data object
						// throws and ends as a server-data error.
						JSONObject data = response.getDatas().getJSONObject("data");
						String id = data.getString("lock_id");
						String lockerId = data.getString("lock_id");
						bleDevice.setKeyId(id);
						bleDevice.setLockerId(lockerId);
						
						LogUtils.d("添加门锁成功");
						waitEvent.setSignal(true);
					} catch (Exception e) {
						e.printStackTrace();
						waitEvent.setErrorOtherMsg("服务器数据错误！");
						waitEvent.setSignal(false);
					}
				} else {
					LogUtils.d("添加门锁失败-" + response.getErrorMsg());
					waitEvent.setErrorOtherMsg(response.getErrorMsg());
					waitEvent.setSignal(false);
				}
			}
			
			@Override
			public void onfailed(String msg) {
				LogUtils.d("添加门锁失败-" + msg);
				waitEvent.setErrorOtherMsg(msg);
				waitEvent.setSignal(false);
			}
		});
		
		int status = waitEvent.waitSignal(30000);
		
		// Waiter result 1 (timeout) becomes STATUS_NOT_FOUND_DEVICE, value 2, and a false signal 2
		// becomes STATUS_FAILED, value 1; any other result is STATUS_SUCC.
		if (status == 1) {
			status = STATUS_NOT_FOUND_DEVICE;
		} else if (status == 2) {
			status = STATUS_FAILED;
		} else {
			status = STATUS_SUCC;
		}
		
		if (callback != null) {
			if (status != 0) {
				callback.onFailed(waitEvent.getErrorOtherMsg());
			}
		}
		return status;
	}
	
	/**
	 * Sends the set-time command from BleCmd.setTime() and waits up to 2 s for its ack:
	 * STATUS_SUCC on status 0, STATUS_FAILED on a refusal, STATUS_TIMEOUT with no ack.
	 */
	public static int sendSyncTime(final short type, BleService bleService, long time) {
		int status = 0;

		final SyncWaiter waitEvent = new SyncWaiter();
		waitEvent.init();
		byte[] data = BleCmd.setTime();

		// 设置门锁时间
		BleInterface.send(bleService, data, new BleCallback() {

			@Override
			public void onDataReceived(String mac, byte[] data) {
				BleCmdAck ack = BleCmd.parseData(type, data);
				if (ack instanceof BleSetTimeAck) {
					waitEvent.setSignal(ack.getStatus() == 0);
				}
			}
		});
		int signal = waitEvent.waitSignal(2000);
		if (signal == 2) {
			status = STATUS_FAILED;
		} else if (signal == 1) {
			status = STATUS_TIMEOUT;
		}
		return status;
	}
	
	/**
	 * Asks the server for a root-password command built from a new 10-digit value from
	 * StringUtils.randomNum, then sends that command to the lock and waits 2 s for its ack inside
	 * the network callback. A null device or service returns with no callback, leaving a caller's
	 * wait to time out.
	 */
	private static void sendSetRootPassword(final short type, final BleService bleService, final BleDevice bleDevice,
			final KeyCallback callback) {
		if (bleDevice != null && bleService != null) {
			String newPassword = StringUtils.randomNum(10);
			
			String url = Urls.PASSWORD_CMD;
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("lock_id", bleDevice.getLockerId());
			params.addQueryStringParameter("op_type", "3");
			params.addQueryStringParameter("pwd_text", newPassword);
			
			NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {

				@Override
				public void onSucc(String result) {
					Response response = new Response(result);
					String rtlCode = response.getReturnCode();
					if ("HH0000".equals(rtlCode)) {
						byte[] setRootPassword = null;
						try {
							// Any failure to read or convert command_val leaves the array null and
							// ends as a server-data error.
							setRootPassword = DataUtils.command2Bytes(response.getDatas().getJSONObject("data").getString("command_val"));
						} catch (Exception e) {
						}
						if (setRootPassword != null) {
							final SyncWaiter rWait = new SyncWaiter();
							rWait.init();
							BleInterface.send(bleService, setRootPassword, new BleCallback() {
								
								@Override
								public void onDataReceived(String mac, byte[] data) {
									BleCmdAck ack = BleCmd.parseData(type, data);
									// Only ack type 0x2005 ends the wait; its status decides
									// success.
									if (ack != null && ack.getCmdType() == 0x2005) {
										rWait.setSignal(ack.getStatus() == 0);
									}
								}
							});
							int signal = rWait.waitSignal(2000);
							if (signal == 0) {
								if (callback != null) {
									callback.onSucc(null);
								}
							} else {
								if (callback != null) {
									callback.onFailed("设置功能密码失败，请重试！");
								}
							}
						} else {
							if (callback != null) {
								callback.onFailed("服务器数据错误！");
							}
						}
					} else {
						if (callback != null) {
							callback.onFailed(response.getErrorMsg());
						}
					}
				}
				
				@Override
				public void onfailed(String msg) {
					if (callback != null) {
						callback.onFailed(msg);
					}
				}
			});
		}
	}
	
	/**
	 * Renames a lock on the server; lock_id is filled from the key's key id, and op_type goes in
	 * the body while the rest go in the query string. A network failure reports a fixed resource
	 * message rather than msg.
	 */
	public static void updateLockerComment(final Key key, final String comment, 
			final KeyCallback callback) {
		String url = Urls.UPDATE_LOCK_INFO;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("remark_name", comment);
		params.addQueryStringParameter("lock_id", key.getKeyId());
		params.addBodyParameter("op_type", "0");
		
		NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {
			
			@Override
			public void onSucc(String result) {
				Response response = new Response(result);
				String rtlCode = response.getReturnCode();
				if ("HH0000".equalsIgnoreCase(rtlCode)) {
					if (callback != null) {
						callback.onSucc(key);
					}
				} else {
					if (callback != null) {
						callback.onFailed(response.getErrorMsg());
					}
				}
			}
			
			@Override
			public void onfailed(String msg) {
				if (callback != null) {
					callback.onFailed(ResourceUtils.getString(R.string.key_detail_name_error_network_exception));
				}
			}
		});
	}
}
