/*
 * Sends a firmware image from a file to a lock over Bluetooth LE. onCreate loads the key and
 * passes BleCmd the lock number, and onResume binds BleService. startUpdateThread shows a progress
 * dialog and runs FirmwareUploadTask on a new thread. beginUpdate connects, sends a start command
 * and waits for its reply; on success, sendFirmwareData streams the file in 512-byte packets,
 * waiting on each and retrying failures. Outcomes reach the user through showMessage and
 * showToast.
 */
package cn.lorbevio.locker.locker;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.widget.Button;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LockerFirmwareUpdateActivity extends BaseActivity {
	private String keyId;
	Key key;

	//门锁固件升级
	BleService bleService = null;
	private ServiceConnection bleConnection = new BleConnection(this);
	private boolean bleBound = false;

	String firmwarePath = "/sdcard/1.bin";
	private Button beginUpdateButton;

	private Button execButton;

	/**
	 * Each packet gets at most this many send attempts, with retryDelayMs between failed ones.
	 */
	private final int maxRetries = 10;
	private final int retryDelayMs = 1100;


	private void initViews() {
		beginUpdateButton = (Button)findViewById(R.id.begin_update);
		beginUpdateButton.setText("更新为 √");

		execButton = (Button)findViewById(R.id.exec);
		execButton.setText("更新为 X");


		beginUpdateButton.setOnClickListener(new BeginUpdateClickListener(this));
		execButton.setOnClickListener(new ExecClickListener(this));
	}

	void startUpdateThread(int data) {
		showProgressDialogIntederminate(false);
		new Thread(new FirmwareUploadTask(this,data)).start();
	}

	int lastSentIndex = -1;
	/**
	 * Cleared at the start of each upload and read only after a failed send. Nothing in this class
	 * sets it true, so it is raised from outside while a send is pending.
	 */
	boolean flashError = false;


	private void sendFirmwareData(){
		long begin = System.currentTimeMillis();
		int size = 0;
		boolean succ = true;
		flashError = false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(firmwarePath);
			size = fis.available();
			short packageSize = 512;
			// The packet count rounds up. A 1300-byte file gives (1300+511)/512 = 3 packets, the
			// last holding 1300 % 512 = 276 bytes. A 1024-byte file gives 2 full packets, so a
			// zero remainder becomes 512.
			int packageCount = (size + packageSize-1)/packageSize;
			short lastPackageSize = (short) (size%packageSize);
			if(lastPackageSize == 0){
				lastPackageSize = packageSize;
			}
			SyncWaiter waiter = new SyncWaiter();
			byte[] content = new byte[512];
			byte[] data = null;
			lastSentIndex = 0;
			// Packets are numbered from 1, and only the last carries frame flag 1. An empty file
			// skips the loop and counts as success.
			for(short i=1;i<(packageCount+1);i++){
				// The buffer is reused across packets, so after a short final read the previous
				// packet's bytes remain past lastPackageSize.
				if(fis.read(content, 0, packageSize)>0){
					lastSentIndex = i;
					short frameFlag = 0;
					if(i == packageCount){
						frameFlag = 1;
					}
					if(frameFlag > 0){
						data = BleCmd.execUpdate((short)0x0002, i, frameFlag, lastPackageSize, content);
					}else{
						data = BleCmd.execUpdate((short)0x0002, i, frameFlag, (short)512, content);
					}
					boolean resend = true;
					for(int j=0;resend;){
						waiter.reset();
						LogUtils.log("发送固件更新数据:"+i+", "+data.length+"字节");
						waiter.setMessage("发送数据超时。");
						BleInterface.send(bleService, data, new FirmwareDataCallback(this,waiter));

						// A code of 0 is treated as acknowledged; any other code is a failed
						// attempt.
						int code = waiter.await(5000);
						LogUtils.log("发送结果："+code+", "+waiter.getMessage());
						if(code == 0){
							//发送成功
							resend = false;
						}else{
							// A flash error ends the whole upload at once, with no further
							// retries.
							if(flashError){
								//flash写入错误
								LogUtils.log("门锁flash写入错误，退出更新流程");
								succ = false;
								break;
							}else{
								//发送失败
								j++;
								if(j<maxRetries){
									LogUtils.log("发送失败：重试"+j);
									try {
										// Thread.sleep blocks the calling thread, so an upload
										// must not run on the main thread.
										Thread.sleep(retryDelayMs);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}else{
									LogUtils.log("发送重试失败了："+i);
								}
								// After the tenth failed attempt, the packet is abandoned and the
								// outer loop stops through the succ check.
								if(j>=maxRetries){
									resend = false;
									succ = false;
									break;
								}
							}

						}
					}
				}else{
					//发送完毕
					break;
				}
				if(!succ){
					break;
				}
			}
			if(succ){
				showMessage("门锁正在更新，请稍等...");
			}else{
				if(flashError){
					showMessage("门锁暂时无法更新，请等待2分钟后，再次尝试更新。");
				}else{
					showMessage("发送更新数据失败，请重新执行更新！");
				}
			}
			LogUtils.log("发送固件数据完成："+succ+", "+(System.currentTimeMillis()-begin)+"ms, "+((packageCount-1)*545+33+31+lastPackageSize));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			showMessage("发送更新数据失败，请重新执行更新！");
		} catch (IOException e) {
			e.printStackTrace();
			showMessage("发送更新数据失败，请重新执行更新！");
		} finally{
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	void beginUpdate( int data) {
		// Connect codes: 0 goes on with the update, 1 and 3 show their own errors, and any other
		// value shows a generic one.
		int code = BleInterface.connect(key.getLockerType(), bleService, key);
		if(code == 0){
			byte[] body = BleCmd.beginUpdate((short)0x0102,(short)0x0100);
			LogUtils.log("发送开始更新指令："+ DateUtils.bytesToString(body));
			SyncWaiter waiter = new SyncWaiter();
			waiter.reset();
			BleInterface.send(bleService, body, new BeginUpdateCallback(this,waiter));
			code = waiter.await(5000);
			if(code == 0){
				LogUtils.log("门锁准备更新！");
				sendFirmwareData();
			}else{
				showMessage("门锁暂时不允许更新，请稍后重试。");
			}
		}else if(code == 1){
			showToast(getString(R.string.ble_error_not_found_device));
		}else if(code == 3){
			showToast(getString(R.string.ble_error_init_failed));
		}else{
			showToast(getString(R.string.ble_error_failed));
		}
		// These cleanup steps run after every outcome, so bleService must already be bound when
		// beginUpdate is called.
		dismissProgressDialog();
		bleService.setConnectCallback(null);
		bleService.reset();
	}

	public void showToast(String message) {
		// Posting with no delay lets callers on the upload thread hand the toast to the task
		// instead of touching views.
		postDelayed(new ShowToastTask(this, message), 0);
	}

	protected void showMessage(String message) {
		postDelayed(new ShowMessageTask(this, message), 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extra = getExtra();
		// Without extras, the screen shows an error dialog and returns before any layout is set.
		if(extra == null){
			showDialog(getString(R.string.param_error_hint));
			return;
		}else{
			keyId = extra.getString("LockerFirmwareUpdateActivity.PARAM_KEY_ID",null);
			key = KeyManager.getInstance().getKeyById(keyId);
			setTitle(key.getLockerName());
		}
		setContentView(R.layout.activity_firmware_update);
		initViews();

		// The lock number is set once here, before either button can start an update.
		BleCmd.setLockerNo(DateUtils.stringToBytes(key.getLockerNo()));
		setTitle(R.string.update_firmware_title);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bleService!=null){
			bleService.setConnectCallback(null);
			bleService.reset();
		}
		// Unbinds only after a bind was attempted, and clears the flag so it is not done twice.
		if(bleBound){
			unbindService(bleConnection);
			bleBound = false;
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
			bindService(new Intent(this, BleService.class), bleConnection, BIND_AUTO_CREATE);
			bleBound = true;
		}
	}

}
