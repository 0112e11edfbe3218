/*
 * Adds a door card to a lock in three steps: it asks the server for an operation command, sends
 * that command to the lock over BLE, and once the lock acknowledges it, reports the new card back
 * to the server. A submit click runs checkInput, then addDoorCard, which requests the command
 * through getOperationOrder. mGetOperationOrderCallback keeps the command bytes and pwd_no, then
 * connects and sends on a worker thread that blocks on mWaitEvent for up to 30 s. The BLE ack
 * handler calls addDoorStatus and releases the wait, and mAddDoorStatusCallback ends the screen.
 * onResume binds BleService, and the command reply calls mBleService.reset() directly, so the
 * service must be connected before that reply arrives.
 */
package cn.lorbevio.locker.newble.locker.member;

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

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class F0AddDoorCardActivity extends BaseActivity {

    /**
     * Command bytes decoded from the server's command_val hex string and sent unchanged to the
     * lock; null until the operation-order reply succeeds.
     */
    private           byte[]                      mCmd           = null;
    private           String                      mCardNo;
    private           String                      mKeyId;
    private           EditText                    mCardNoET;
    /**
     * Taken from the operation-order reply's pwd_no and echoed back as pwd_no when the card is
     * reported in addDoorStatus.
     */
    private           String                      mPWD_NO        = null;
    private           Button                      mSubmitBtn;
    private           String                      mCardName;
    private           EditText                    mCardNameET;
    private           Key                         mKey;
    /**
     * Links the worker thread waiting in the operation-order callback to the BLE ack handler that
     * notifies it; it is reset before each send so an earlier notify cannot release a new wait.
     */
    private           SyncWaiter                  mWaitEvent     = new SyncWaiter();
    private           BleService                  mBleService    = null;
    /**
     * Set when bindService is called so that onDestroy unbinds exactly once, even if the service
     * never connected.
     */
    private boolean serviceBound = false;
    /**
     * On connect, any running scan is stopped and the service is reset so the later
     * connect-and-send starts from an idle service.
     */
    private           ServiceConnection           mConnection    = new ServiceConnection() {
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
     * Caps the card name at 10 characters by truncating in place; e.g. pasting 12 characters
     * leaves the first 10 with the cursor at the end. The setText call fires this method again,
     * but with length 10, so it does not loop.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 10) {
                CharSequence temp = s.subSequence(0, 10);
                mCardNameET.setText(temp);
                mCardNameET.setSelection(temp.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_f0_door_card);
        setTitle(R.string.add_door_card_member_title);

        // The key id comes from the "extra" bundle under PARAM_KEY_ID; without a matching key,
        // init never runs and the submit button has no listener.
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

    /**
     * The progress dialog shown here stays up until a failure branch or one of the HTTP callbacks
     * dismisses it.
     */
    private void addDoorCard() {
        showProgressDialogIntederminate(false);
        getOperationOrder();
    }

    /**
     * Reads both fields into mCardNo and mCardName, then applies the rules in order and shows only
     * the first failure: empty number, number length outside 6..16, empty name. For example,
     * "12345" fails the length rule and the name is not checked.
     */
    private boolean checkInput() {
        mCardNo = mCardNoET.getText().toString();
        mCardName = mCardNameET.getText().toString();
        int messageId;
        if (TextUtils.isEmpty(mCardNo)) {
            messageId = R.string.set_locker_card_hint;
        } else if (mCardNo.length() < 6 || mCardNo.length() > 16) {
            messageId = R.string.set_customize_password_card_limit;
        } else if (TextUtils.isEmpty(mCardName)) {
            messageId = R.string.door_card_name_empty_error;
        } else {
            return true;
        }
        showDialog(getString(messageId));
        return false;
    }

    /**
     * Queues showDialog through postDelayed instead of calling it inline, because callers run on
     * the BLE worker thread; any exception from showing the dialog is swallowed.
     */
    private void doHandleFailed(final String content) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(content);
                } catch (Exception e) {

                }
            }
        }, 0);
    }

    public static InputFilter getInputFilterForSpace() {
        // 输入规则
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only an insertion that is exactly one space is dropped; pasted text such as "a
                // b" has a source other than " " and passes through with its space.
                if (source.equals(" ")) {
                    return "";
                }
                return null;
            }
        };
    }

    /**
     * Asks the server for the command that adds this card; the authorisation window runs from now,
     * in epoch milliseconds, to the key's end time.
     */
    private void getOperationOrder() {
        mCardNo = mCardNoET.getText().toString();

        long time = System.currentTimeMillis();
        String url = ApiUrls.OPERATION_ORDER;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mKey.getLockerId());
        params.addBodyParameter("op_type", "2");
        params.addBodyParameter("auth_time_start", "" + time);
        params.addBodyParameter("auth_time_end", mKey.getEndTime() + "");
        params.addBodyParameter("key", mCardNo);
        HttpClient.request(params, mGetOperationOrderCallback);
    }

    private void init() {
        mCardNoET = (EditText) findViewById(R.id.et_card_no);
        mCardNameET = (EditText) findViewById(R.id.et_card_name);
        mCardNameET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        mCardNameET.setFilters(new InputFilter[]{getInputFilterForSpace()});
        // The 10-character name cap is enforced by mTextWatcher.
        mCardNameET.addTextChangedListener(mTextWatcher);
        mSubmitBtn = (Button) findViewById(R.id.btn_submit);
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
     * Reports the card that the lock accepted, using the card number checked at submit, the
     * current name text, the pwd_no from the command reply and the key's validity window. It is
     * called from the BLE ack handler.
     */
    public void addDoorStatus() {
        mCardName = mCardNameET.getText().toString();
        String url = ApiUrls.ADD_DOOR_CARD_STATUS;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mKey.getLockerId());
        params.addBodyParameter("op_type", "0");
        params.addBodyParameter("key", mCardNo);
        params.addBodyParameter("remark_name", mCardName);
        params.addBodyParameter("pwd_no", mPWD_NO + "");
        params.addBodyParameter("valid_time_start", mKey.getStartTime() + "");
        params.addBodyParameter("valid_time_end", mKey.getEndTime() + "");

        HttpClient.request(params, mAddDoorStatusCallback);
    }

    /**
     * The connect callback is cleared and the service reset before unbinding, so the bound service
     * keeps no link to this finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBleService != null) {
            mBleService.setConnectCallback(null);
            mBleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(mConnection);
        }
    }

    /**
     * Reloads the key on every resume so that a key removed elsewhere closes this screen; the
     * service is bound only while no instance is held.
     */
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
            Intent intent = new Intent(this, BleService.class);
            bindService(intent, mConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    private HttpCallback mGetOperationOrderCallback = new HttpCallback() {
        @Override
        public void onSuccess(String responseBody) {
            ApiResponse response = new ApiResponse(responseBody);
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                JSONObject jsonObject = response.getJsonObject().getJSONObject("data");
                // Hex text from the server becomes the raw BLE payload sent below.
                mCmd = DateUtils.hexToBytes(jsonObject.getString("command_val"));
                mPWD_NO = jsonObject.getString("pwd_no");
                LogUtils.debug("操作指令是 command_val:" + mCmd);
                mBleService.reset();
                // Runs on its own thread because connect and waitFor both block, the wait for up
                // to 30 s.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Status 0 goes on to send; 1 is reported with the device-not-found
                        // message; any other value is reported with the init-failed message.
                        int status = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
                        String toastMsg;
                        if (status == 0) {
                            // The locker number is set before sending, derived from the key
                            // through DateUtils.convertLockerNo.
                            BleCmd.setLockerNo(DateUtils.convertLockerNo(mKey.getLockerNo()));
                            mWaitEvent.reset();

                            BleInterface.send(mBleService, mCmd, new BleCallback() {
                                @Override
                                public void onDataReceived(String mac, byte[] data) {
                                    // Data that does not parse as an ack yields null and is
                                    // ignored, so the wait keeps running.
                                    BleCmdAck cmdAck = BleCmd.parseAck(BleInterface.mType, data);
                                    if (cmdAck == null) {
                                        return;
                                    }
                                    ToastUtils.show("得到的ack类型: " + cmdAck.getCmdType() + "ack的状态: " + cmdAck.getStatus());
                                    // Only an ack of type 0x2005 with status 0 counts; any other
                                    // ack is shown as a toast but leaves the wait to time out.
                                    if (cmdAck.getCmdType() == 0x2005 && cmdAck.getStatus() == 0) {
                                        // The server report is sent before the wait is released,
                                        // so on success the progress dialog stays up until
                                        // mAddDoorStatusCallback dismisses it.
                                        addDoorStatus();
                                        mWaitEvent.notifyResult(cmdAck.getStatus() == 0);
                                    }
                                }
                            });

                            long deltaTime = 30000;
                            // Any nonzero result from waitFor takes the failure path, which
                            // dismisses progress and shows the failure dialog.
                            int waitStatus = mWaitEvent.waitFor((int) deltaTime);
                            if (waitStatus != 0)//失败
                            {
                                String message = "添加开门失败-无法找到该门锁" + BleCmd.setOpCardResult(0);
                                ToastUtils.show("else + " + message);
                                dismissProgressDialog();
                                doHandleFailed("添加门卡失败");
                            } else {
                                toastMsg = "添加开门成功";
                                ToastUtils.show(toastMsg);
                            }

                        } else if (status == 1) {
                            String message = "添加开门失败-无法找到该门锁";
                            dismissProgressDialog();
                            doHandleFailed(getString(R.string.ble_error_not_found_device));
                            ToastUtils.show(message);
                        } else {
                            String message = "添加开门失败-设置通知失败";
                            dismissProgressDialog();
                            doHandleFailed(getString(R.string.ble_error_init_failed));
                            ToastUtils.show(message);
                        }
                    }
                }).start();

            } else {
                // A reply with a code other than HH0000 stops here, and nothing is sent to the
                // lock.
                dismissProgressDialog();
                showDialog(response.getMessage());
            }
        }

        @Override
        public void onFinished(String result) {
            // Dismisses progress and posts the network-error dialog, queued like doHandleFailed.
            dismissProgressDialog();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.key_detail_name_error_network_exception));
                }
            }, 0);
        }
    };

    /**
     * On HH0000, dismissing the success dialog sets RESULT_OK with an empty but non-null Intent,
     * so F0DoorCardListFragment reloads its list. Otherwise the activity finishes with no result
     * data, and the fragment returns early.
     */
    private HttpCallback mAddDoorStatusCallback = new HttpCallback() {
        @Override
        public void onSuccess(String responseBody) {
            Dialog alertDialog;
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(responseBody);
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                alertDialog = showDialog(getString(R.string.add_f0_door_card_dialog));
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            } else {
                alertDialog = showDialog(response.getMessage());
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        }

        @Override
        public void onFinished(String result) {
            dismissProgressDialog();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.key_detail_name_error_network_exception));
                }
            }, 0);
        }
    };

}
