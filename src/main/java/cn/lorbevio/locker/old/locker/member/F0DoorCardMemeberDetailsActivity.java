/*
 * Shows one door card of a lock and lets the user rename it or delete it. A rename checks the
 * text, posts the new name to the server and, on success, returns the name and list position to
 * the caller. A delete is confirmed in a dialog and then asks the server for a delete command,
 * which arrives base64-encoded and is kept in mCmd. That command is sent to the lock over BLE
 * through the BleService bound in onResume. When the lock acknowledges it, the deletion is
 * reported back to the server, and the deleted DoorCardBean is returned before the screen
 * finishes.
 */
package cn.lorbevio.locker.old.locker.member;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.old.bean.DoorCardBean;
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
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.locker.old.utils.NetworkUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONObject;

public class F0DoorCardMemeberDetailsActivity extends OldBaseActivity {

    /**
     * Set by mConn once the bind completes and cleared on disconnect. onResume binds only while
     * this is null, and setOpLockCard needs it to be non-null.
     */
    private BleService mBleService = null;
    private String mKeyId;
    private Key mKey;
    private DoorCardBean mDoorCard;
    private int mDoorCardPosition;
    private TextView mDoorCardNameTipTv;
    private String name;
    private EditText mLockerComment;
    private String mReName;
    private String mDoorId;
    public static final String NAME = "NAME";

    private View mDeleteSubmit;
    private View mSaveSubmit;

    public static final int SAVE_DOOR_CARD_NAME = 0x0a;//保存门卡名称
    public static final int DELETE_DOOR_CARD = 0x14;//删除门卡
    public static final String ACTION_SAVE_DOOR_CARD_NAME = "ACTION_SAVE_DOOR_CARD_NAME";//保存门卡名称
    public static final String ACTION_DELETE_DOOR_CARD = "ACTION_DELETE_DOOR_CARD";//删除门卡
    public static final String DOOR_CARD = "DOOR_CARD";
    public static final String DOOR_CARD_POSITION = "DOOR_CARD_POSITION";
    public static final String RA_NAME = "re_name";

    /**
     * Records that bindService was called, so onDestroy unbinds once, even if the connection never
     * arrived.
     */
    private boolean serviceBound = false;
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is stopped from scanning and reset as soon as it connects, so a later
            // delete starts from an idle BLE state.
            mBleService = ((BleService.LocalBinder) service).getService();
            mBleService.stopScan();
            mBleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f0_door_card_detailsinfo_old);

        // All inputs come from the "extra" bundle. mDoorId identifies the card on the server, and
        // mDoorCardPosition is handed back unchanged in the rename result.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (null != bundle) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
            mDoorCard = (DoorCardBean) bundle.getSerializable("DOOR_CARD");
            mDoorId = bundle.getString("LockerMemeberManagerFragment.DOOR_ID");
            mReName = bundle.getString(RA_NAME);
            mDoorCardPosition =  bundle.getInt(DOOR_CARD_POSITION);
            //获取当前门卡名字
            name =  bundle.getString(NAME);
        }
        // Without a key id that resolves to a Key, init is never run, so the screen shows its
        // layout but has no listeners and no text.
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            init();
        }
    }

    public void init() {
        setTitle(getString(R.string.door_card_manager));
        mDoorCardNameTipTv = (TextView) findViewById(R.id.hint_tv);
        mDoorCardNameTipTv.setText(R.string.locker_door_add_card_name_hint);
        mSaveSubmit = findViewById(R.id.submit_tv);
        mLockerComment = (EditText) findViewById(R.id.locker_comment);
        mDeleteSubmit = findViewById(R.id.delete_tv);

        mSaveSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveComment();
            }
        });
        mDeleteSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(StatisticsUtils.click_f1_manager_delete_card, null);
                if (!NetworkUtils.isNetworkAvailable(F0DoorCardMemeberDetailsActivity.this)) {
                    dismissProgressDialog();
                    showDialog(getString(R.string.tile_send_command_fail_net));
                    return;
                }
                showDeleteCardTipDialog();
            }
        });
        // A non-null re_name extra takes priority over NAME as the text shown for editing.
        if (mReName == null) {
            mLockerComment.setText(name);
        } else {
            mLockerComment.setText(mReName);
        }
        setEditTextInhibitInputSpace(mLockerComment);
        mLockerComment.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        mLockerComment.setFilters(new InputFilter[]{getInputFilterForSpace()});
        // The watcher cuts the text to 10 characters after each change.
        mLockerComment.addTextChangedListener(mTextWatcher);
    }

    public void setEditTextInhibitInputSpace(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // String.equals is true only when source is a String holding exactly one space, so
                // a single typed space is dropped. Returning null keeps any other input as
                // entered.
                if (" ".equals(source)) {
                    return "";
                }
                return null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }

    public static InputFilter getInputFilterForSpace() {
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // TextUtils.equals compares characters, so a single space is dropped even when
                // source is a Spanned. Longer pasted text that contains spaces still passes
                // through.
                if (TextUtils.equals(" ", source)) {
                    return "";
                }
                return null;
            }
        };
        return inputFilter;
    }

    public void SaveComment() {

        // checkInput also copies the current text into name, so the request below sends what the
        // user typed rather than the name passed in.
        if (!checkInput(true)) {
            return;
        }
        showProgressDialogIntederminate(false);
        org.xutils.http.RequestParams parm = new org.xutils.http.RequestParams(Urls.EDIT_DEVICE);
        parm.addQueryStringParameter("device_id", mDoorId);
        parm.addQueryStringParameter("name", name);

        // The result arrives in mSaveCommentCallback, which closes the progress dialog opened
        // above.
        NetworkHttps.postHttpRequest(parm, mSaveCommentCallback);

    }

    //保存门卡名称
    private HttpCallback mSaveCommentCallback = new HttpCallback() {
        @Override
        public void onSuccess(String response) {
            dismissProgressDialog();
            Response res = new Response(response);
            // Only the return code HH0000 (any letter case) counts as success. Any other code
            // shows the server's error message.
            if ("HH0000".equalsIgnoreCase(res.getReturnCode())) {
                //修改名称成功
                showDialog("修改成功！").setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The caller tells a rename from a delete by the
                        // ACTION_SAVE_DOOR_CARD_NAME extra, whose value is 0x0a. The card is
                        // located by DOOR_CARD_POSITION.
                        Intent data = new Intent();
                        data.putExtra(NAME, mLockerComment.getText().toString());
                        data.putExtra(DOOR_CARD_POSITION, mDoorCardPosition);
                        data.putExtra(ACTION_SAVE_DOOR_CARD_NAME, SAVE_DOOR_CARD_NAME);
                        F0DoorCardMemeberDetailsActivity.this.setResult(RESULT_OK, data);
                        F0DoorCardMemeberDetailsActivity.this.finish();

                    }
                });

            } else {
                dismissProgressDialog();
                showDialog(res.getErrorMsg());
            }
        }

        @Override
        public void onFinished(String errorMsg) {
            dismissProgressDialog();
            showDialog("请检查网络是否畅通！");
        }
    };

    private boolean checkInput(boolean showTip) {
        // -1 means no message was chosen. The only failing check is empty text, which maps to
        // input_info_again.
        int dailogMsgID = -1;
        boolean isValid = true;
        name = mLockerComment.getText().toString();
        if (StringUtils.isEmpty(name)) {
            dailogMsgID = R.string.input_info_again;
            isValid = false;
        }
        if (!isValid && showTip && dailogMsgID != -1) {
            showDialog(getString(dailogMsgID));
        }
        return isValid;
    }

    public void showDeleteCardTipDialog() {
        DialogUtils dialog = new DialogUtils(this);
        dialog.content(getString(R.string.delete_card));
        dialog.hint(getString(R.string.door_card_tip_title));
        dialog.negativeText(R.string.cancel);
        dialog.positiveText(R.string.OK);
        dialog.onPositive(new DialogUtils.ButtonCallback() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                // Returning true from the positive callback goes with starting the delete request.
                deleteDoor();
                return true;
            }
        });
        dialog.show();
    }


    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Setting the text again fires this watcher once more, but the new length is 10, so it
            // stops there. For example, pasting 13 characters keeps the first 10 and puts the
            // cursor at position 10.
            if (s.length() > 10) {
                CharSequence sequence = s.subSequence(0, 10);
                mLockerComment.setText(sequence);
                mLockerComment.setSelection(sequence.length());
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
     * Written by mDeleteDoolCallback before setOpLockCard starts, and then read by the BLE send
     * thread.
     */
    private byte[] mCmd = null;

    //删除门卡
    public void deleteDoor() {
        // op_type 1 with the lock id and device id asks the server for the card's delete command.
        // The progress dialog stays up through the BLE exchange and is closed by the callbacks or
        // by setOpLockCard.
        showProgressDialogIntederminate(false);
        org.xutils.http.RequestParams parm = new org.xutils.http.RequestParams(Urls.DOOR_MANAGER);
        parm.addQueryStringParameter("lock_id", mKey.getLockerId());
        parm.addQueryStringParameter("op_type", "1");
        parm.addQueryStringParameter("device_id", mDoorId);
        NetworkHttps.postHttpRequest(parm, mDeleteDoolCallback);
    }

    private HttpCallback mDeleteDoolCallback = new HttpCallback() {
        @Override
        public void onSuccess(String response) {
            Response res = new Response(response);
            if ("HH0000".equalsIgnoreCase(res.getReturnCode())) {
                // The command is expected at data.data.del_command and decoded from base64 into
                // raw bytes for the lock.
                JSONObject dataObj = res.getDatas().getJSONObject("data");
                mCmd = ByteUtils.base64Decode(dataObj.getString("del_command"));
                Logger.debug("command_val:" + mCmd);
                // The BLE work is started off the HTTP callback. setOpLockCard then starts its own
                // thread for the blocking connect and wait.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setOpLockCard();
                    }
                }).start();
            } else {
                dismissProgressDialog();
                showDialog(res.getErrorMsg());
            }
        }

        @Override
        public void onFinished(String errorMsg) {
            dismissProgressDialog();
            showAutoDismissDialog(getString(R.string.network_exception));

        }
    };

    /**
     * Called from the BLE ack callback after the lock reports status 0, so the server marks the
     * card deleted only after the lock has removed it.
     */
    public void deleteDoorBackStatus() {
        org.xutils.http.RequestParams parm = new org.xutils.http.RequestParams(Urls.DELETE_DOOR_OK_BACK);
        parm.addQueryStringParameter("device_id", mDoorId);
        NetworkHttps.postHttpRequest(parm, mDeleteDoorStatusCallback);
    }

    private HttpCallback mDeleteDoorStatusCallback = new HttpCallback() {
        @Override
        public void onSuccess(String response) {
            dismissProgressDialog();
            Response res = new Response(response);
            if ("HH0000".equalsIgnoreCase(res.getReturnCode())) {
                showDialog(getString(R.string.delete_door_sucess)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent data = new Intent();
                        // The delete result carries the DoorCardBean itself, together with
                        // ACTION_DELETE_DOOR_CARD set to 0x14, rather than a list position.
                        data.putExtra(DOOR_CARD, mDoorCard);
                        data.putExtra(ACTION_DELETE_DOOR_CARD, DELETE_DOOR_CARD);
                        F0DoorCardMemeberDetailsActivity.this.setResult(RESULT_OK, data);
                        F0DoorCardMemeberDetailsActivity.this.finish();
                    }
                });

            } else {
                dismissProgressDialog();
                showDialog(res.getErrorMsg());
            }
        }

        @Override
        public void onFinished(String errorMsg) {
            dismissProgressDialog();
            showAutoDismissDialog(getString(R.string.network_exception));
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whenever a bind was made. The BLE callback is cleared first so late packets do
        // not reach this finished screen.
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
        // Binding again after a disconnect is possible, because mBleService is reset to null by
        // onServiceDisconnected.
        if (null == mBleService) {
            Intent serviceIntent = new Intent(this, BleService.class);
            bindService(serviceIntent, mConn, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    private void setOpLockCard() {
        // Runs on the thread started by mDeleteDoolCallback and needs mBleService to be bound
        // already.
        mBleService.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Per the branches below, 0 means connected, 1 means the lock could not be found,
                // and any other value means setting up notifications failed.
                int connect = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
                if (connect == 0) {
                    // The lock number string is converted with ipToInt and stored in BleCmd before
                    // the command is sent.
                    BleCmd.setLockNo(ByteUtils.ipToInt(mKey.getLockerNo()));
                    final SyncWaiter we = new SyncWaiter();
                    // The waiter is initialised before send, so a fast ack cannot signal before
                    // waitSignal begins.
                    we.init();
                    //发蓝牙命令
                    BleInterface.send(mBleService, mCmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String mac, byte[] bytes) {
                            BleCmdAck cmdAck = null;
                            cmdAck = BleCmd.parse(BleInterface.mType, bytes);
                            // 8197: 删除门卡的应答
                            if (cmdAck.getCmdType() == 8197) {
                                // Acks of any other command type are ignored and do not signal the
                                // waiter, so only a delete-card ack can end the wait early.
                                boolean isSucc = false;
                                if (cmdAck.getStatus() == 0) {
                                    //删除门卡成功
                                    deleteDoorBackStatus();
                                    Logger.debug("删除门卡成功");
                                } else {
                                    Logger.debug("删除门卡失败-无法找到该门锁" + BleCmd.setOpCardResult(0));

                                    doHandleFailed("删除门卡失败");
                                }
                                if (cmdAck.getStatus() == 0) {
                                    isSucc = true;
                                }
                                // Signals the waiting thread with true for status 0 and false for
                                // any other status.
                                we.setSignal(isSucc);
                            }
                        }
                    });
                    // Waits up to 30000 ms. Success and failure dialogs are driven from the ack
                    // callback above; only a missing ack is reported here.
                    int errorCode = we.waitSignal(30000);
                    String msg = errorCode == 0 ? "删除门卡成功" : "删除门卡失败-无法找到该门锁" + BleCmd.setOpCardResult(0);
                    Logger.debug(msg);
                    if (errorCode == 1) {
                        doHandleFailed("删除门卡失败");
                    }
                    // The progress dialog is closed whichever way the wait ended. The success
                    // dialog comes later from mDeleteDoorStatusCallback.
                    dismissProgressDialog();
                } else if (connect == 1) {//无法找到该门锁
                    dismissProgressDialog();
                    StatisticUtil.onEvent(StatisticsUtils.syncTime_not_side, null);
                    doHandleFailed(getString(R.string.tile_send_command_fail_side));
                    Logger.debug("删除门卡失败-无法找到该门锁");
                } else {//设置通知失败
                    dismissProgressDialog();
                    StatisticUtil.onEvent(StatisticsUtils.syncTime_not_connect_locker, null);
                    doHandleFailed(getString(R.string.tile_send_command_fail_connect));
                    Logger.debug("删除门卡失败-设置通知失败");
                }
                dismissProgressDialog();
            }
        }).start();
    }

    /**
     * Called from the BLE worker threads. Instead of calling showDialog directly, it queues the
     * message with postDelayed at zero delay, and any exception thrown by showDialog is caught and
     * printed.
     */
    private void doHandleFailed(final String failedMessage) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(failedMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    /**
     * Queues the message the same way as doHandleFailed, with zero delay, but without catching
     * exceptions.
     */
    private void showAutoDismissDialog(final String msg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(msg);
            }
        }, 0);
    }
}
