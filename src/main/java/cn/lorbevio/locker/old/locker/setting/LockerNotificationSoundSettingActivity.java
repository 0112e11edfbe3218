/*
 * Turns a lock's voice mode on or off over Bluetooth, then records the choice on the server.
 * getConfig loads the server value, which sets the single switch without starting any work. A user
 * toggle waits one second and calls open. On a worker thread, open connects to the lock and
 * queries its audio mode; on success it hands off to setOpenOk to write the new mode, and then to
 * voiceConfig to post it. BleService is bound in onResume and released in onDestroy. Connection
 * and wait failures dismiss the progress dialog and show an error through doHandleFailed.
 */
package cn.lorbevio.locker.old.locker.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.AudioModeQueryAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckVoiceStutas;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

/** 音频通知 */
public class LockerNotificationSoundSettingActivity extends OldBaseActivity {

	private SwitchButton mToggleAllNotification;
	private TextView mToggleNotificationStatus;

	private String mKeyId;
	private Key mKey;
	
	/**
	 * Follows the switch's last state and is set on both user and programmatic changes.
	 */
	private boolean mAllowAuth = false;
	/**
	 * Null until the service binds after onResume; open() does nothing before the connection
	 * completes.
	 */
	private BleService mBleService = null;
	/**
	 * Set when bindService is called so that onDestroy unbinds only once; it is cleared before
	 * unbinding.
	 */
	private boolean serviceBound = false;
	/**
	 * True only while mGetCallback applies the server value. During that time the listener records
	 * the state without logging, showing progress or talking to the lock.
	 */
	private boolean mIgnoreToggle = false;
	
	private void init() {
		setTitle(R.string.notification_sound_setting);
		// 所有通知
		mToggleAllNotification = (SwitchButton) this.findViewById(R.id.toggle_all_notification);
		
		mToggleAllNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mIgnoreToggle) {
					mAllowAuth = isChecked;
					return;
				}
				StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_audio_switch, null);
				// The progress dialog shown here stays up until a later stage of open, setOpenOk
				// or the upload callback dismisses it.
				showProgressDialogIntederminate(false);
				mAllowAuth = isChecked;
				// Checked maps to type 0 and unchecked to type 1; voiceConfig later turns 0 into
				// operation Y and 1 into N. After the 1000 ms delay, open starts its own worker
				// thread for the blocking Bluetooth work.
				if(isChecked){
					postDelayed(new Runnable(){
						@Override
						public void run(){
						    open(0);
						}
					}, 1000);
				} else {
					postDelayed(new Runnable(){
						@Override
						public void run(){
						    open(1);
						}
					}, 1000);
				}
			}
		});
		
		mToggleNotificationStatus = (TextView) this.findViewById(R.id.toggle_notification_status);
		
	}

	
	/**
	 * On connect it keeps the service, then stops any scan and resets it before use. On disconnect
	 * it clears the reference, so open returns at once and onResume binds again.
	 */
	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBleService = ((BleService.LocalBinder) service).getService();
			mBleService.stopScan();
			mBleService.reset();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBleService = null;
		}
	};
	
	
    /**
     * Receives the result of voiceConfig's upload, which runs only after the lock accepted the new
     * mode. onFinished posts its dialog with a zero delay.
     */
    private HttpCallback mSubmitCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result) {
            Response response = new Response(result);
            if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                dismissProgressDialog();
            } else {
                dismissProgressDialog();
                showDialog(response.getErrorMsg());
            }
        }

        @Override
        public void onFinished(String errCode) {
            dismissProgressDialog();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.upload_client_op_error));
                }
            }, 0);
        }
    };
    
    
    private HttpCallback mGetCallback = new HttpCallback() {
		@Override
		public void onSuccess(String result) {
	        dismissProgressDialog();
	        Response response = new Response(result);
	        if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
	            JSONObject datas = response.getDatas();
	            JSONObject data =datas.getJSONObject("data");

				if(data==null){
					return;
				}

				// Only the operation field is read. "Y" checks the switch; anything else,
				// including a missing field, unchecks it.
				String mNotificationTooManyDaysUnusedStr = data.getString("operation");
				// The flag is raised around setChecked so that, if the listener fires during this
				// programmatic change, the change is not sent back to the lock.
				mIgnoreToggle = true;
				if("Y".equals(mNotificationTooManyDaysUnusedStr)){
					mToggleAllNotification.setChecked(true);
				}else{
					mToggleAllNotification.setChecked(false);
				}
				mIgnoreToggle = false;

	        } else {
	            dismissProgressDialog();
	            showDialog(response.getErrorMsg());
	        }
		}
		@Override
		public void onFinished(String errCode) {
			dismissProgressDialog();
			showDialog("请检查网络是否畅通！");
		}
	};

	
	 public void getConfig() {
         String url = Urls.LOCK_GET_VOICE_CONFIG_EDIT;
         RequestParams request = new RequestParams(url);
         request.addQueryStringParameter("lock_id", mKey.getLockerId());
	     NetworkHttps.postHttpRequest(request, mGetCallback);
	 }

    /**
     * Callers run on worker threads, so the dialog is posted with zero delay instead of being
     * shown directly. Any exception from showDialog is printed and not rethrown.
     */
    private void doHandleFailed(final String string) {
        postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showDialog(string);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0);
    }

	 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getExtra();
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
        }
        
        setContentView(R.layout.locker_notification_sound_setting_activity);
        
        // An empty or missing id leaves mKey null, so init and getConfig are skipped.
        if(!TextUtils.isEmpty(mKeyId)){
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        
        if(mKey!=null){
            init();
            getConfig();
        }
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBleService != null) {
        	mBleService.setConnectCallback(null);
        	mBleService.reset();
        }
        if (serviceBound) {
        	serviceBound = false;
        	unbindService(mConn);
        }
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        if (mKeyId != null) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
            if (mKey == null) {
                finish();
                return;
            }
        }
        if (mBleService == null) {
        	Intent gattService = new Intent(this, BleService.class);
        	bindService(gattService, mConn, Context.BIND_AUTO_CREATE);
        	serviceBound = true;
        }
    }

    /**
     * Runs the Bluetooth exchange on a new thread, because connect and waitSignal block. type is
     * passed on unchanged to setOpenOk.
     */
    public void open(final int type) {
        if (mBleService == null) {
            dismissProgressDialog();
            return;
        }
        mBleService.reset();

        new Thread(new Runnable() {
                    @Override
                    public void run() {
            			// The code treats 0 as connected, 1 as the lock not being found, and any
            			// other value as a connection failure; each branch logs its own message.
            			int deviceStatus = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
            			String resultMsg = null;

        				if (deviceStatus == 0) {
                            // The lock number string is turned into an int by ipToInt and set on
                            // BleCmd before the command is built.
                            int lockNo = ByteUtils.ipToInt(mKey.getLockerNo());
        			        BleCmd.setLockNo(lockNo);
        					
        					// 查询门锁语音模式
                            byte[] cmd = BleCmd.queryLockAudioMode();
        					// SyncWaiter blocks this thread until the ack callback signals or
        					// 30000 ms pass. The code treats a return of 0 as success.
        					final SyncWaiter event = new SyncWaiter();
        					event.init();
        					
        					BleInterface.send(mBleService, cmd, new BleCallback() {
								
								@Override
								public void onDataReceived(String bluetoothAddress, byte[] s) {
									BleCmdAck ack = BleCmd.parseAck(mKey.getLockerType(), s);
			                        if(ack instanceof AudioModeQueryAck){
			                        	if(ack.getStatus()==0){
			                        		Logger.debug("语音设置成功");

			                        		
			                        		// The mode write starts from inside the query callback
			                        		// on a thread of its own, so it runs while this thread
			                        		// still waits for the query signal.
			                        		setOpenOk(type);
			                        		
			                        		
			                        	} else {
			                        		dismissProgressDialog();
			                        		Logger.debug("语音设置失败-无法找到该门锁");
			                        	}
			                        	event.setSignal(ack.getStatus() == 0);
			                        }
								}
							});
        					
        					int isTrue = event.waitSignal(30000);
        					// Success here means only that the query ack arrived with status 0.
        					// The mode write and the upload continue in setOpenOk.
        					if(isTrue == 0) {
        						resultMsg = "语音设置成功";
        					} else {
        						dismissProgressDialog();
        						doHandleFailed("语音设置失败");
        						return;
        					}
        					
        				} else if (deviceStatus == 1){
        					dismissProgressDialog();
        					StatisticUtil.onEvent(StatisticsUtils.syncTime_not_side, null);
        					doHandleFailed(getString(R.string.locker_op_error_occur));
        					resultMsg = "语音设置失败-无法找到该门锁";

        				} else {//连接失败
        					dismissProgressDialog();
        					StatisticUtil.onEvent(StatisticsUtils.syncTime_not_connect_locker, null);
        					doHandleFailed(getString(R.string.cant_connect_locker));
        					resultMsg = "语音设置失败-设置通知失败";
        				}
        				Logger.debug(resultMsg);
                    }
                }).start();
    }
	
	/**
	 * Sends the set-audio-mode command for type and waits up to 30000 ms for a BleAckVoiceStutas
	 * ack. Status 0 triggers voiceConfig, so the server is updated only after the lock accepts the
	 * mode. It sets the lock number on BleCmd again before building the command.
	 */
	public void setOpenOk(final int type) {
        new Thread(new Runnable() {
                @Override
                public void run() {
        			int lockNo = ByteUtils.ipToInt(mKey.getLockerNo());
        	        BleCmd.setLockNo(lockNo);
        			
					byte[] cmd = BleCmd.setLockAudioMode(type);
                
        			final SyncWaiter event = new SyncWaiter();
        			event.init();
        			
        			BleInterface.send(mBleService, cmd, new BleCallback() {
						
						@Override
						public void onDataReceived(String bluetoothAddress, byte[] s) {
							BleCmdAck ack = BleCmd.parseAck(mKey.getLockerType(), s);
	                        if(ack instanceof BleAckVoiceStutas){
	                        	if(ack.getStatus()==0){
			                        Logger.debug("语音设置成功");
			                        
			                        voiceConfig(type);
	                        	} else {
	                        		dismissProgressDialog();
	                        	    Logger.debug("语音设置失败-无法找到该门锁");
	                        	}
	                        	event.setSignal(ack.getStatus() == 0);
	                        }
						}
					});
        			
        			int isTrue = event.waitSignal(30000);
        			if(isTrue == 0) {
        				Logger.debug("语音设置成功");
        			} else {
        				dismissProgressDialog();
        				doHandleFailed("语音设置失败");
        			}
                }
            }).start();
    }
	
	/**
	 * Type 0 gives operation Y and any other value gives N. Example: unchecking the switch leads
	 * to open(1), then setLockAudioMode(1), then operation N. card_add and the three alarm fields
	 * are always Y. The reply is handled by mSubmitCallback.
	 */
	public void voiceConfig(final int type) {
	    String operation = null;
	    String netPayOp = "Y";
	    if(type == 0) {
	    	operation = "Y";
	    }else {
	    	operation = "N";
        }
	    
	    try {
	        org.json.JSONObject jConfig = new org.json.JSONObject();
			jConfig.put("operation",operation);
			jConfig.put("card_add",netPayOp);
			jConfig.put("pwd_manytimes_error","Y");
			jConfig.put("lock_broken","Y");
			jConfig.put("lock_no_power","Y");
			
			String url = Urls.LOCK_VOICE_CONFIG_EDIT;
			RequestParams request = new RequestParams(url);
            request.addQueryStringParameter("lock_id", mKey.getLockerId());
            // The same values travel twice, once as JSON text in params_conf and again as separate
            // query parameters below.
            request.addQueryStringParameter("params_conf",""+jConfig);
            request.addQueryStringParameter("operation",operation);
            request.addQueryStringParameter("card_add",netPayOp);//新增卡
            request.addQueryStringParameter("pwd_manytimes_error","Y");//密码错误次数过多
            request.addQueryStringParameter("lock_broken","Y");//门锁被破坏
            request.addQueryStringParameter("lock_no_power","Y");//电池电量过低
            
            NetworkHttps.postHttpRequest(request, mSubmitCallback);
	    } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
}
