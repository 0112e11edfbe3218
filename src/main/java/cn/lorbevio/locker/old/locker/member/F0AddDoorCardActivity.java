/*
 * Lets the user add a door card to a lock: it checks the card number and name, gets a lock command
 * from the server, sends it over Bluetooth, then records the card on the server. The submit click
 * runs checkInput, then addDoorCard, which posts the GET_COMMAND request. Its callback stores the
 * decoded command and pwd_no, then starts a thread that connects to the lock and sends the
 * command. On a success ack it calls addDoorStatus, whose callback shows the result and finishes
 * with RESULT_OK on success. The BleService is bound in onResume and must be connected before the
 * command response arrives, since that callback uses it directly.
 */
package cn.lorbevio.locker.old.locker.member;

import org.xutils.http.RequestParams;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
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
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSONObject;

public class F0AddDoorCardActivity extends OldBaseActivity {

    private Button mSubmitBtn;
    private EditText mCardNoET, mCardNameET;
    private String mCardNo, mCardName;
    private Key mKey;
    private String mKeyId;

    /**
     * Both are filled by mGetOperationOrderCallback: mCmd is the Base64-decoded command_val sent
     * to the lock, and mPWD_NO is passed back to the server in addDoorStatus.
     */
    private byte[] mCmd = null;
    private String mPWD_NO = null;
    /**
     * Connects the Bluetooth worker thread, which blocks on this waiter, with the ack callback,
     * which signals it.
     */
    private SyncWaiter mWaitEvent = new SyncWaiter();
    private BleService mBleService = null;

    /**
     * Set when bindService is called in onResume, so onDestroy unbinds even if onServiceConnected
     * never ran.
     */
    private boolean serviceBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();

            // Scanning is stopped and the service reset as soon as it is bound, so the later
            // connect starts from an idle service.
            mBleService.stopScan();
            mBleService.reset();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f0_activity_add_door_card);
        setTitle(R.string.door_card);

        // The key id comes from the "extra" bundle. If it is missing or KeyManager has no key for
        // it, init() is skipped and the submit button never gets a listener.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
        }

        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            init();
        }
    }

    private void addDoorCard() {
        showProgressDialogIntederminate(false);
        getOperationOrder();
    }

    /**
     * Reads both fields into mCardNo and mCardName and returns true only if the number has 6 to 16
     * characters and the name is non-empty. For example "12345" (5 characters) shows
     * door_card_error_tip and returns false. Only the first failing rule is reported.
     */
    private boolean checkInput() {
        mCardNo = mCardNoET.getText().toString();
        mCardName = mCardNameET.getText().toString();
        String message = null;
        if (TextUtils.isEmpty(mCardNo)) {
            message = getString(R.string.door_card_null_tip);
        } else if (mCardNo.length() < 6 || mCardNo.length() > 16) {
            message = getString(R.string.door_card_error_tip);
        } else if (TextUtils.isEmpty(mCardName)) {
            message = getString(R.string.door_card_deal_name);
        }
        if (!TextUtils.isEmpty(message)) {
            showDialog(message);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Queues showDialog through postDelayed with a 0 ms delay instead of calling it inline,
     * because the Bluetooth thread calls this method. Any exception from showDialog is caught and
     * printed.
     */
    private void doHandleFailed(final String content) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    /**
     * Trims the card name to 10 characters. A pasted 12-character name becomes its first 10, with
     * the cursor at the end. The setText call fires this watcher again with length 10, which
     * changes nothing.
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 10) {
                CharSequence newSq = s.subSequence(0, 10);
                mCardNameET.setText(newSq);
                mCardNameET.setSelection(newSq.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Drops an insertion only when the inserted text is exactly one space. Returning null keeps
     * any other input, so pasting "a b" still passes.
     */
    public static InputFilter getInputFilterForSpace() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                if (" ".contentEquals(source)) {
                    return "";
                }
                return null;
            }
        };
    }

    private void init() {
        mCardNoET = (EditText) findViewById(R.id.card_no_et);
        mCardNameET = (EditText) findViewById(R.id.remark_et);
        mCardNameET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        mCardNameET.setFilters(new InputFilter[]{getInputFilterForSpace()});
        mCardNameET.addTextChangedListener(mTextWatcher);
        mSubmitBtn = (Button) findViewById(R.id.add_btn);
        // SafeClickListener supplies onNoMoreClick. Nothing is sent unless checkInput passes.
        mSubmitBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                if (checkInput()) {
                    addDoorCard();
                }
            }
        });
    }

    /**
     * Handles the final server call that records the card. On HH0000, dismissing the success
     * dialog returns RESULT_OK with an empty Intent, which the list fragment uses to refresh. On
     * any other code it finishes with no result data.
     */
    private HttpCallback mAddDoorStatusCallback = new HttpCallback() {
        @Override
        public void onFinished(String result) {
            dismissProgressDialog();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.network_error));
                }
            }, 0);
        }

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            Response response = new Response(result);
            Dialog dialog;
            if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                dialog = showDialog(getString(R.string.f0_create_pwd_success));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent data = new Intent();
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            } else {
                dialog = showDialog(response.getErrorMsg());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        }
    };

    /**
     * Handles the GET_COMMAND response. Only HH0000 moves on to the Bluetooth step; any other code
     * ends the flow with the server's error message.
     */
    private HttpCallback mGetOperationOrderCallback = new HttpCallback() {
        @Override
        public void onFinished(String result) {
            dismissProgressDialog();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.network_error));
                }
            }, 0);
        }

        @Override
        public void onSuccess(String result) {
            Response response = new Response(result);
            String returnMsg;
            if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                JSONObject object = response.getDatas();
                // The command and pwd_no are read from the nested "data" object of the response
                // data, and the command is Base64-decoded into bytes before sending.
                JSONObject datas = object.getJSONObject("data");
                returnMsg = datas.getString("command_val");
                mCmd = cn.lorbevio.locker.utils.ByteUtils.base64Decode(returnMsg);
                mPWD_NO = datas.getString("pwd_no");
                Logger.debug("操作指令是 command_val:" + mCmd);
                mBleService.reset();
                // 连接蓝牙
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = "";
                        // Runs off the calling thread because the connect and the 30000 ms wait
                        // below block. A result of 0 is connected, 1 means the lock was not found
                        // or timed out, and any other value means setting up notifications failed.
                        int connectResult = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
                        if (connectResult == 0) { // 连接成功
                            // 设置锁控板编号
                            BleCmd.setLockerNo(cn.lorbevio.locker.utils.ByteUtils.ipToInt(mKey.getLockerNo()));
                            // The waiter is prepared before send, because the ack callback
                            // registered by send is what signals it.
                            mWaitEvent.init();
                            // 发送消息接收
                            BleInterface.send(mBleService, mCmd, new BleCallback() {
                                @Override
                                public void onDataReceived(String devAddr, byte[] data) {
                                    BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                                    if (ack == null)
                                        return;

                                    Logger.debug("得到的ack类型: " + ack.getCmdType() + "ack的状态: " + ack.getStatus());
                                    // 收到门卡添加成功的反馈
                                    if ((ack.getCmdType() == 8197)
                                            && ack.getStatus() == 0) {
                                        addDoorStatus();
                                        mWaitEvent.setSignal(ack.getStatus() == 0);
                                    }
                                }
                            });

                            // A return of 0 is taken as lock feedback received. Anything else
                            // dismisses the progress and shows the failure dialog, and the early
                            // return skips the final log line.
                            int ret = mWaitEvent.waitSignal(30000);
                            if (ret == 0) {// 收到锁的反馈
                                result = "添加开门成功";
                            } else { // 手机与锁之间连接异常，超时
                                Logger.debug("else + 添加开门失败-无法找到该门锁" + BleCmd.setOpCardResult(0));
                                dismissProgressDialog();
                                doHandleFailed("添加门卡失败");
                                return;
                            }
                        } else if (connectResult == 1) { // 手机与锁之间连接异常，超时
                            result = "添加开门失败-无法找到该门锁";
                            dismissProgressDialog();
                            doHandleFailed(getString(R.string.error_connect_fail));
                        } else {
                            result = "添加开门失败-设置通知失败";
                            dismissProgressDialog();
                            doHandleFailed(getString(R.string.error_set_fail));
                        }
                        Logger.debug(result);
                    }
                }).start();
            } else {
                dismissProgressDialog();
                showDialog(response.getErrorMsg());
            }
        }
    };

    /**
     * Requests a lock command with op_type "2", the card number as key, a start time of now in
     * milliseconds, and the key's end time as the end of the authorization window.
     */
    private void getOperationOrder() {
        mCardNo = mCardNoET.getText().toString();
        long startTime = System.currentTimeMillis();
        RequestParams params = new RequestParams(Urls.GET_COMMAND);
        params.addQueryStringParameter("lock_id", mKey.getLockerId());
        params.addQueryStringParameter("op_type", "2");
        params.addQueryStringParameter("auth_time_start", startTime + "");
        params.addQueryStringParameter("auth_time_end", mKey.getEndTime() + "");
        params.addQueryStringParameter("key", mCardNo);
        NetworkHttps.postHttpRequest(params, mGetOperationOrderCallback);
    }

    /**
     * Called from the Bluetooth ack callback once the lock accepts the card. It reuses the mCardNo
     * stored before the command request and re-reads the name field, recording the card with
     * op_type "0" and the key's validity window.
     */
    public void addDoorStatus() {
        mCardName = mCardNameET.getText().toString();

        RequestParams params = new RequestParams(Urls.DOOR_MANAGER);
        params.addQueryStringParameter("lock_id", mKey.getLockerId());
        params.addQueryStringParameter("op_type", "0");
        params.addQueryStringParameter("key", mCardNo);
        params.addQueryStringParameter("remark_name", mCardName);
        params.addQueryStringParameter("pwd_no", mPWD_NO + "");
        params.addQueryStringParameter("valid_time_start", mKey.getStartTime() + "");
        params.addQueryStringParameter("valid_time_end", mKey.getEndTime() + "");

        NetworkHttps.postHttpRequest(params, mAddDoorStatusCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when the service connected: the callback is cleared and the link dropped. The
        // service is unbound whenever a bind was made.
        if (mBleService != null) {
            mBleService.setConnectCallback(null);
            mBleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(mConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is looked up again on each resume, and the screen closes if it no longer exists.
        // The service is bound only while mBleService is null, so a connected service is not bound
        // twice.
        if (mKeyId != null) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
            if (mKey == null) {
                finish();
                return;
            }
        }
        if (mBleService == null) {
            Intent serviceIntent = new Intent(this, BleService.class);
            bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }

    }
}
