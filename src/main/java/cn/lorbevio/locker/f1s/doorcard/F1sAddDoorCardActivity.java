/*
 * Adds a door card to a lock through a chain of server and Bluetooth round trips. Submitting a
 * non-blank name asks the server for an auth command (requestAuthCard, then addCardCallback),
 * which is stored in command and sent to the lock on a worker thread by sendAddCardCommand. A
 * CardSwipeAck with status 0 starts startPollingCardStatus, which queries the lock on its own
 * Looper thread until an AuthKeyAck reports the card. The card's validity times, pwd number and
 * key number then go to the server through requestAddCard, whose callback runs sendOpCardResult to
 * report to the lock and finishes with RESULT_OK on success. The bound BleService, the command
 * bytes, the polling handler and retryCount are shared across these threads, and onDestroy stops
 * the polling loop, resets the service and unbinds.
 */
package cn.lorbevio.locker.f1s.doorcard;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.CardSwipeAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetAddDoorAck;
import cn.lorbevio.locker.ble.cmd.ack.AuthKeyAck;
import cn.lorbevio.locker.f1s.fingerprint.F1sAddFingerActivity;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

/**
 * 添加门卡
 */
public class F1sAddDoorCardActivity  extends BaseActivity {

    private View submitButton;
    private Key key;
    private String keyId;
    private EditText cardNameEdit;
    private Handler handler;
    /**
     * Used both as the delay before polling starts after the swipe ack and as the gap between
     * status queries; it is also the divisor that sets the query limit.
     */
    private int retryIntervalMs = 2000;
    private BleService bleService = null;
    private boolean bleBound = false;
    /**
     * Fills bleService once binding completes, so every Bluetooth step depends on onResume having
     * bound first.
     */
    private ServiceConnection bleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Stops scanning and resets the service before any command is sent, so each visit to
            // this screen starts from that state.
            bleService = ((BleService.LocalBinder) iBinder).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that onDestroy skips reset, and onResume binds again.
            bleService = null;
        }
    };
    private String delCommandText=null;
    private byte[] command=null;
    /**
     * Captured when the activity object is constructed (epoch milliseconds) and sent as
     * auth_time_start, so the auth window begins at screen creation, not at submit.
     */
    long authStartTime = System.currentTimeMillis();
    /**
     * Handles the auth-command reply. On code HH0000, the hex in data.command_val is decoded into
     * command, which is then sent to the lock; any other code dismisses progress and shows the
     * server message.
     */
    private HttpCallback addCardCallback = new HttpCallback() {
        @Override
        public void onFinished(String json) {
            dismissProgressDialog();
            showDialog(getString(R.string.key_detail_name_error_network_exception));
        }

        @Override
        public void onSuccess(String json) {
            ApiResponse response = new ApiResponse(json);
            String result = response.getCode();
            if ("HH0000".equalsIgnoreCase(result)) {
                //请求成功
                JSONObject data = response.getJson().getJSONObject("data");
                // command must be set before sendAddCardCommand runs, because the worker thread
                // sends whatever bytes this field holds.
                command = DateUtils.hexToBytes(data.getString("command_val"));
                LogUtils.d("command_val:"+command);
                sendAddCardCommand();
            } else {
                dismissProgressDialog();
                //show error
                showDialog(response.getMessage());
            }
        }
    };

    private void logAddDoorAck(AuthKeyAck addCardAck) {
        LogUtils.d("BleGetAddDoorAck:"+addCardAck.getResult()+ " , "
                +addCardAck.getKey() + " , "
                +addCardAck.getValidTimeEnd() + " , "
                +addCardAck.getValidTimeStart());
    }

    /**
     * Wraps showDialog in a zero-delay posted Runnable so worker threads and BLE callbacks can
     * request a dialog; any exception thrown by showDialog is swallowed.
     */
    private void showDialogDelayed(final String message) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(message);
                } catch (Exception e) {
                    //dialog未显示，或其他异常
                }
            }
        }, 0);
    }

    /**
     * Bluetooth is checked before the worker thread starts. BleInterface.connect results are handled
     * as 0 for connected, 1 for lock not found, and anything else as an init failure.
     */
    private void sendAddCardCommand() {
        //检查蓝牙开关
        if (!BleUtils.isBleEnabled(AppContext.getContext())) {
            dismissProgressDialog();
            showDialog(getString(R.string.ble_not_open_dialog));
            return;
        }

        // The connect and the wait below block, so they run on a new thread; every result branch
        // dismisses the progress dialog itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //蓝牙连接门锁
                int result = BleInterface.connect(key.getLockerType(), bleService, key);
                if (result == 0) {

                    // Sets the lock number from the key on BleCmd before the command is sent.
                    BleCmd.setLockerNo(DateUtils.lockerNoToBytes(key.getLockerNo()));

                    // Started before send so the ack listener can signal it. A timeout of waitFor
                    // (30000 ms) is treated as failure; a failed ack has shown its dialog already.
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.start();

                    BleInterface.send(bleService, command, new BleCallback() {
                        @Override
                        public void onDataReceived(String service, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            if (ack instanceof CardSwipeAck) {
                                if (ack.getStatus() == 0) {
                                    LogUtils.d("发送添加门卡指令成功，等待添加门卡");
                                    // Polling begins retryIntervalMs (2000 ms) after the swipe
                                    // ack, giving the user time to present the card.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startPollingCardStatus();
                                        }
                                    }, retryIntervalMs);
                                } else {
                                    dismissProgressDialog();
                                    showDialogDelayed(getString(R.string.add_door_card_error_dialog));
                                }
                                // Only an CardSwipeAck signals the waiter. Other acks are ignored,
                                // so waitFor keeps waiting until its limit.
                                waiter.signal(ack.getStatus() == 0);
                            }
                        }
                    });
                    // This thread blocks here for up to 30 s. Other return values leave all dialog
                    // handling to the ack listener above.
                    if (waiter.waitFor(30000) == 1) {
                        dismissProgressDialog();
                        showDialogDelayed(getString(R.string.add_door_card_error_dialog));
                    }
                } else if (result == 1) {
                    dismissProgressDialog();
                    // When Bluetooth is off, checkBleEnabled shows its own dialog and returns
                    // false, so the user sees exactly one of the two messages.
                    if (checkBleEnabled()) {
                        showDialogDelayed(getString(R.string.ble_error_not_found_device));
                    }
                    LogUtils.d("添加门卡失败-无法找到该门锁");
                }else{
                    dismissProgressDialog();
                    if (checkBleEnabled()) {
                        showDialogDelayed(getString(R.string.ble_error_init_failed));
                    }
                    LogUtils.d("添加门卡失败-其它异常");
                }
            }
        }).start();
    }

    /**
     * Returns false and queues the not-open dialog when Bluetooth is off; callers use it only to
     * choose which dialog to show.
     */
    private boolean checkBleEnabled() {
        //检查蓝牙开关
        if (!BleUtils.isBleEnabled(AppContext.getContext())) {
            showDialogDelayed(getString(R.string.ble_not_open_dialog));
            return false;
        } else {
            return true;
        }
    }
    public void initViews() {
        submitButton =findViewById(R.id.submit);
        cardNameEdit=(EditText)findViewById(R.id.et_card_name);
        //输入框
        EditTextUtil.setMaxLength(cardNameEdit, 10);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A whitespace-only name counts as missing, so no request is made until a real
                // name is entered.
                if(hasCardName()){
                    requestAuthCard();
                 } else {
                     showNoCardNameDialog();
                }
            }
        });

    }
    /**
     * 发送门卡操作结果
     */
    public void sendOpCardResult(int opResult) {
        final SyncWaiter waiter = new SyncWaiter();
        final byte[] cmdData = BleCmd.setOpCardResult(opResult);

        waiter.start();

        BleInterface.send(bleService, cmdData, new BleCallback() {
            @Override
            public void onDataReceived(String service, byte[] data) {
                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                if (ack != null && ack instanceof BleSetAddDoorAck) {

                    if (ack.getStatus() == 0) {
                        //添加门卡成功success
                        dismissProgressDialog();
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        Intent intent = new Intent();
                                        // RESULT_OK is set only after the success dialog is
                                        // dismissed; the card list screen reloads on it.
                                        setResult(RESULT_OK,intent);
                                        finish();
                                    }
                                };
                                showDialog(getString(R.string.set_succ_dialog)).setOnDismissListener(listener);
                            }
                        },0);
                        waiter.signal(ack.getStatus() == 0);
                    }
                } else {
                    dismissProgressDialog();
                }
            }
        });
        if (waiter.waitFor(30000) != 0) {
            dismissProgressDialog();
            //添加门卡出错
            showDialogDelayed(getString(R.string.add_door_card_error_dialog));
        }
    }
    /**
     * 添加门卡
     */
    public void requestAddCard(long timeStart,long timeEnd, long pwdNo,long keyNo){
        String cardName=cardNameEdit.getText().toString();
        int i=PreferenceUtils.getInt("commensize",0);
        if(cardName.isEmpty()){
            i++;
            cardName="门卡"+i;
        }
        String url = ApiUrls.ADD_DOOR_CARD;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        //门卡有效时间开始
        params.addBodyParameter("valid_time_start",""+timeStart);
        //门卡有效时间结束
        params.addBodyParameter("valid_time_end", ""+timeEnd);
        params.addBodyParameter("pwd_no", ""+pwdNo);
        params.addBodyParameter("remark_name", cardName);
        params.addBodyParameter("op_type", "0");
        params.addBodyParameter("key", "" + keyNo);

        // The reply goes to deleteCardCallback, which leads on to sendOpCardResult.
        HttpClient.post(params, deleteCardCallback);

    }

    /**
     * Counts status queries in the current polling round; startPollingCardStatus resets it to 1.
     */
    private int retryCount = 1;

    /**
     * Shows an indeterminate progress dialog that stays up through the whole Bluetooth and server
     * chain until one branch dismisses it. The auth window runs from authStartTime to the key's
     * end time.
     */
    public void requestAuthCard() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.AUTH_COMMAND;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "2");
        params.addBodyParameter("auth_time_start", "" + authStartTime);
        params.addBodyParameter("auth_time_end", "" + key.getEndTime());

        HttpClient.post(params, addCardCallback);
    }

    /**
     * Handles the add-card upload reply. On HH0000 it decodes data.del_command into command and
     * reports result 0 to the lock; otherwise it dismisses progress and shows the server message.
     */
    private HttpCallback deleteCardCallback = new HttpCallback() {
        @Override
        public void onFinished(String json) {
            dismissProgressDialog();
            showDialog(getString(R.string.key_detail_name_error_network_exception));
        }

        @Override
        public void onSuccess(String json) {
            ApiResponse response = new ApiResponse(json);
            String result = response.getCode();
            if ("HH0000".equalsIgnoreCase(result)) {
                //请求成功
                JSONObject data = response.getJson().getJSONObject("data");
                command = DateUtils.hexToBytes(data.getString("del_command"));
                LogUtils.d("del_command:"+delCommandText);
                // The send waits for the lock's answer, so it runs on its own thread instead of
                // this callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendOpCardResult(0);
                    }
                }).start();
            } else {
                dismissProgressDialog();
                //show error
                showDialog(response.getMessage());
            }
        }
    };

    /**
     * Polls on a dedicated Looper thread. Message 1 queries the lock; message 2 is the overall
     * timeout after F1sAddFingerActivity.fingerTimeout. Each terminal branch removes the other message, so only
     * one outcome is shown.
     */
    public void startPollingCardStatus() {
        // Resetting here means each polling round gets the full query budget, even after an
        // earlier round ended at the limit.
        retryCount = 1;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The handler below is created after Looper.prepare, so its messages, and the quit
                // calls on its looper, belong to this polling thread.
                Looper.prepare();

                handler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what){
                            case 1:

                                // Builds a fresh status query on every tick.
                                byte[] data = BleCmd.queryOpLockCard();

                                BleCmd.setLockerNo(DateUtils.lockerNoToBytes(key.getLockerNo()));

                                BleInterface.send(bleService, data, new BleCallback() {
                                    @Override
                                    public void onDataReceived(String s, byte[] data) {
                                        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                                        if (ack != null && ack instanceof AuthKeyAck) {
                                            logAddDoorAck((AuthKeyAck) ack);

                                            // Result 0 means the card was read: the timeout
                                            // message is removed and the loop quit before
                                            // uploading, so message 2 cannot fire afterwards.
                                            if (((AuthKeyAck) ack).getResult() == 0L) {
                                                LogUtils.d("添加开门数据获取成功");
                                                handler.removeMessages(2);
                                                handler.getLooper().quit();

                                                requestAddCard(
                                                        ((AuthKeyAck) ack).getValidTimeStart(),
                                                        ((AuthKeyAck) ack).getValidTimeEnd(),
                                                        ((AuthKeyAck) ack).getPwdNo(),
                                                        ((AuthKeyAck) ack).getKey());
                                            } else if (((AuthKeyAck) ack).getResult() == 2L) {
                                                //该门卡已添加过
                                                showDialogDelayed(getString(R.string.add_door_card_twice_dialog));
                                                dismissProgressDialog();
                                                handler.removeMessages(2);
                                                handler.getLooper().quit();
                                            }else {
                                                // The number of queries is limited to
                                                // fingerTimeout / retryIntervalMs. For a 60000
                                                // ms timeout that would be 30 queries, 2000 ms
                                                // apart.
                                                if (retryCount < F1sAddFingerActivity.fingerTimeout / retryIntervalMs) {
                                                    handler.sendEmptyMessageDelayed(1, retryIntervalMs);
                                                } else {
                                                    // Trace for the limit: with fingerTimeout 60000 the
                                                    // limit is 30, and retryCount runs from 1; a new
                                                    // query is queued while retryCount is 1..29, and the
                                                    // 30th non-final answer ends polling here.
                                                    retryCount = 1;
                                                    byte[] resultCmd = BleCmd.setOpCardResult(0);
                                                    ToastUtils.show("添加门卡超时 "+resultCmd);

                                                    //添加门卡超时
                                                    showDialogDelayed(getString(R.string.add_card_time_out));
                                                    dismissProgressDialog();
                                                    handler.removeMessages(2);
                                                    handler.getLooper().quit();
                                                }
                                                // Runs after both branches, including right after
                                                // the reset above; the next round starts again from
                                                // the reset in startPollingCardStatus.
                                                retryCount++;
                                            }
                                        } else {
                                            // A missing or unexpected ack ends polling silently:
                                            // progress is dismissed, but no dialog is shown.
                                            dismissProgressDialog();
                                            handler.removeMessages(2);
                                            handler.getLooper().quit();
                                        }
                                    }
                                });
                                break;
                            // Overall timeout: it fires if no terminal ack arrived within
                            // fingerTimeout, and it removes pending queries so no further sends
                            // start.
                            case 2:
                                dismissProgressDialog();
                                //等待添加门卡超时
                                showDialogDelayed(getString(R.string.add_card_time_out));
                                //停止查询门卡添加状态
                                handler.removeMessages(1);
                                handler.getLooper().quit();
                                break;

                            default:

                                break;
                        }
                    }
                };

                //超时计数
                handler.sendEmptyMessageDelayed(2, F1sAddFingerActivity.fingerTimeout);
                //查询门卡添加状态
                handler.sendEmptyMessage(1);

                // Blocks this thread until one of the branches above quits the looper, or
                // onDestroy does.
                Looper.loop();
            }
        }).start();
    }

    public Boolean hasCardName(){
        return !cardNameEdit.getText().toString().trim().equals("");
    }

    public void showNoCardNameDialog(){
        DialogBuilder2 builder=new DialogBuilder2(this);
        builder.setMessage(getString(R.string.no_door_card_name_dialog));
        builder.setPositiveButton(R.string.confirm);
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_door_card_f1s);
        setTitle(getString(R.string.add_door_card_member_title));

        // The key id arrives under "PARAM_KEY_ID" inside the "extra" bundle. Without a key that
        // resolves, initViews is skipped and the submit button is never wired.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKeyById(keyId);
        }
        if (key != null) {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Quitting the polling looper ends its thread if the screen closes mid-poll; handler is
        // null if polling never started.
        if (handler != null) {
            handler.getLooper().quit();
        }

        if (bleService != null) {
            //断开连接
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        // Unbinds only when onResume bound the service; clearing the flag first keeps this from
        // running twice.
        if (bleBound) {
            bleBound = false;
            unbindService(bleConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The key is looked up again on every resume, and the screen closes if it no longer exists
        // in KeyManager.
        if (keyId != null) {
            key = KeyManager.getInstance().getKeyById(keyId);
            if (key == null) {
                finish();
                return;
            }
        }
        // Binds when no service is held, on first resume and again after a disconnect. bleBound is
        // set before the call so onDestroy will unbind.
        if (bleService == null) {
            Intent intent = new Intent(this, BleService.class);
            bleBound = true;
            bindService(intent, bleConnection, BIND_AUTO_CREATE);
        }
    }
}
