/*
 * Shows one door card entry for a lock key and lets the user rename or delete it. Renaming posts
 * the edited name to the server and, once the success dialog is dismissed, finishes with RESULT_OK
 * carrying the new name and list position. Deleting runs a chain: a confirm dialog, then a server
 * request that returns a hex delete command, then a background thread that connects to the lock
 * through the bound BleService and sends that command. When the lock acknowledges with status 0, a
 * second server request records the deletion before the activity finishes with the removed card.
 * The BleService is bound in onResume and reset and unbound in onDestroy, and the command bytes
 * pass from the HTTP callback to the BLE thread through mCmd.
 */
package cn.lorbevio.locker.newble.locker.member;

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

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.base.utils.StringUtils;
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
import cn.lorbevio.locker.old.bean.DoorCardBean;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

/**
 * 门详情
 */
public class F0DoorCardMemeberDetailsActivity extends BaseActivity {

    /**
     * Keys for values read from the "extra" bundle and written to the result intent; the ACTION_*
     * keys carry one of the two action codes below so the caller can tell a rename result from a
     * delete result.
     */
    public static final String RA_NAME = "re_name";
    public static final String NAME = "NAME";
    public static final String DOOR_CARD_POSITION = "DOOR_CARD_POSITION";
    public static final String DOOR_CARD = "DOOR_CARD";
    public static final String ACTION_DELETE_DOOR_CARD = "ACTION_DELETE_DOOR_CARD";
    public static final String ACTION_SAVE_DOOR_CARD_NAME = "ACTION_SAVE_DOOR_CARD_NAME";

    /**
     * Action codes stored under ACTION_SAVE_DOOR_CARD_NAME (0x0a, decimal 10) and
     * ACTION_DELETE_DOOR_CARD (0x14, decimal 20) in the result intent.
     */
    public static final int SAVE_DOOR_CARD_NAME = 0x0a;
    public static final int DELETE_DOOR_CARD = 0x14;

    /**
     * Resolved from PARAM_KEY_ID in onCreate; init runs only when it is non-null, and deleteDoor
     * and the BLE step read the locker id, type and number from it.
     */
    private Key mKey;
    /**
     * Starts as the name from the launch bundle and is later overwritten by checkInput with the
     * edited text, which SaveComment then posts.
     */
    private String name;
    private String mReName;
    private DoorCardBean mDoorCard;
    private int mDoorCardPosition;
    private String mDoorId;
    private String mKeyId;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onResume binds only while it
     * is null.
     */
    private BleService mBleService = null;
    private View mSaveSubmit;
    private View mDeleteSubmit;
    private EditText mLockerComment;
    private TextView mDoorCardNameTipTv;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the connect callback and resets the service before unbinding; unbinding happens
        // only when serviceBound records that a bind was requested.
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
        // Binds only when no service is held yet, and serviceBound records the request so
        // onDestroy knows to unbind.
        if (mBleService == null) {
            bindService(new Intent(F0DoorCardMemeberDetailsActivity.this, BleService.class), mConn, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    private boolean serviceBound = false;
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casting to BleService.LocalBinder requires the bound service to be the in-process
            // one.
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
        setContentView(R.layout.activity_f0_door_card_member_details);

        Intent intent = getIntent();
        // All inputs come from a Bundle stored under "extra"; if it is missing, every field keeps
        // its default and, with no key id, init is never called.
        Bundle extra = intent.getBundleExtra("extra");

        if (extra != null) {
            mKeyId = extra.getString("PARAM_KEY_ID");
            mDoorCard = (DoorCardBean) extra.getSerializable(DOOR_CARD);
            mDoorId = extra.getString("LockerMemeberManagerFragment.DOOR_ID");
            mReName = extra.getString(RA_NAME);
            mDoorCardPosition = extra.getInt(DOOR_CARD_POSITION);
            name = extra.getString(NAME);
        }

        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKey(mKeyId);
        }

        // When no key is found, init is skipped, so the buttons get no listeners and the name
        // field stays empty.
        if (mKey != null) {
            init();
        }
    }

    public void init() {
        setTitle(getString(R.string.memeber_detail_door));
        mDoorCardNameTipTv = (TextView) findViewById(R.id.door_card_name_tip_tv);
        mDoorCardNameTipTv.setText(R.string.door_card_name);
        mSaveSubmit = findViewById(R.id.door_submit);
        mLockerComment = (EditText) findViewById(R.id.et_locker_comment);
        mDeleteSubmit = findViewById(R.id.door_delete_submit);
        mSaveSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveComment();
            }
        });
        mDeleteSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // tracking
                StatisticUtil.onEvent(AnalyticsEvents.DELETE_DOOR_CARD_CLICK, null);

                // With no connection the delete chain never starts and only the network error
                // dialog is shown; otherwise the user must confirm first.
                if (!NetworkUtils.isConnected(F0DoorCardMemeberDetailsActivity.this)) {
                    dismissProgressDialog();
                    showDialog(getString(R.string.network_exception));
                } else {
                    showDeleteCardTipDialog();
                }
            }
        });

        // A re_name value, when present, takes precedence over NAME as the initial text.
        if (mReName == null) {
            mLockerComment.setText(name);
        } else {
            mLockerComment.setText(mReName);
        }

        // setFilters replaces the whole filter array each time, so after these three calls only
        // the space filter from getInputFilterForSpace stays in force; the 10-character cap is
        // applied by mTextWatcher instead.
        setEditTextInhibitInputSpace(mLockerComment);
        mLockerComment.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        //过滤输入空格
        mLockerComment.setFilters(new InputFilter[]{getInputFilterForSpace()});
        mLockerComment.addTextChangedListener(mTextWatcher);

    }

    public void setEditTextInhibitInputSpace(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // Drops an insertion only when the inserted text is exactly one space; returning
                // null keeps the input as typed. Pasting "a b" passes through unchanged because
                // the source is then "a b", not " ".
                if (source.equals(" ")) {
                    return "";
                }
                return null;
            }
        };

        editText.setFilters(new InputFilter[]{filter});
    }

    /**
     * Same single-space rule as above, as a static factory; this is the filter that init leaves
     * installed.
     */
    public static InputFilter getInputFilterForSpace() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                if (source.equals(" "))
                    return "";
                else {
                    return null;
                }
            }
        };
    }

    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Truncates anything over 10 characters: pasting 12 characters into an empty field
            // keeps the first 10 and moves the cursor to the end. The setText call fires this
            // watcher again with length 10, which passes the check, so it does not loop.
            if (s.length() > 10) {
                CharSequence subSequence = s.subSequence(0, 10);
                mLockerComment.setText(subSequence);
                mLockerComment.setSelection(subSequence.length());
                return;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Copies the field text into name as a side effect, so SaveComment posts exactly what was
     * checked. Only an empty name fails, and the dialog appears only when toast is true; errId
     * stays -1 when no rule failed.
     */
    private boolean checkInput(boolean toast) {
        boolean isOk = true;
        int errId = -1;

        name = mLockerComment.getText().toString();
        if (StringUtils.isEmpty(name)) {
            isOk = false;
            errId = R.string.door_card_name_empty_error;
        }

        if (!isOk && toast && errId != -1) {
            showDialog(getString(errId));
        }
        return isOk;
    }

    public void SaveComment() {
        boolean inputOk = checkInput(true);

        // The progress dialog opened here is closed in mSaveCommentCallback.
        if (inputOk) {
            showProgressDialogIntederminate(false);
            String url = ApiUrls.SAVE_COMMENT;
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("device_id", mDoorId);
            params.addBodyParameter("name", name);

            HttpClient.post(params, mSaveCommentCallback);
        }
    }

    private HttpCallback mSaveCommentCallback = new HttpCallback() {
        @Override
        public void onFinished(String result) {
            dismissProgressDialog();
            showDialog("请检查网络是否畅通！");
        }

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse res = new ApiResponse(result);
            // "HH0000" is the success code, compared case-insensitively; any other code shows the
            // server's message and leaves the screen open.
            if ("HH0000".equalsIgnoreCase(res.getCode())) {
                showDialog("修改成功！").setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The result is sent only after the user dismisses the success dialog, and
                        // it re-reads the field text rather than using name.
                        Intent intent = new Intent();
                        intent.putExtra(NAME, mLockerComment.getText().toString());
                        intent.putExtra(DOOR_CARD_POSITION, mDoorCardPosition);
                        intent.putExtra(ACTION_SAVE_DOOR_CARD_NAME, SAVE_DOOR_CARD_NAME);
                        setResult(RESULT_OK, intent);
                        F0DoorCardMemeberDetailsActivity.this.finish();
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(res.getMessage());
            }

        }
    };

    /**
     * Delete command bytes decoded from the server's del_command hex string in mDeleteDoolCallback
     * and read later by the BLE worker thread in setOpLockCard.
     */
    private byte[] mCmd = null;

    /**
     * Requests the delete command from the server with op_type "1" for this lock and door card.
     * The progress dialog shown here stays up through the BLE step and is dismissed in
     * setOpLockCard or in a failure branch.
     */
    public void deleteDoor() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.DELETE_DOOR;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mKey.getLockerId());
        params.addBodyParameter("op_type", "1");
        params.addBodyParameter("device_id", mDoorId);
        HttpClient.post(params, mDeleteDoolCallback);
    }

    private HttpCallback mDeleteDoolCallback = new HttpCallback() {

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

        @Override
        public void onSuccess(String result) {
            final ApiResponse res = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(res.getCode())) {
                // Expects data.del_command in the response; mCmd is assigned before the thread
                // starts, so the thread sees the decoded bytes.
                JSONObject jsonObject = res.getJsonObject();
                JSONObject data = jsonObject.getJSONObject("data");
                String command = data.getString("del_command");
                mCmd = DateUtils.hexToBytes(command);
                LogUtils.log("command_val:" + mCmd);
                // The BLE work runs off the callback thread, and setOpLockCard starts yet another
                // thread for the blocking connect and wait.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setOpLockCard();
                    }
                }).start();
            } else {
                dismissProgressDialog();
                showDialog(res.getMessage());
            }

        }
    };

    private void showAutoDismissDialog(final String msg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(msg);
            }
        }, 0);
    }

    /**
     * Hands the dialog to postDelayed with a zero delay instead of showing it directly from the
     * calling BLE thread, and ignores any exception thrown by showDialog.
     */
    private void doHandleFailed(final String msg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(msg);
                } catch (Exception e) {

                }
            }
        }, 0);
    }

    /**
     * Resets the service, then connects on a new thread using the key's locker type. The code
     * treats a connect result of 0 as connected, 1 as device not found (logged as
     * BLE_DEVICE_NOT_FOUND), and any other value as init failure. mBleService must already be
     * bound when this runs.
     */
    private void setOpLockCard() {
        mBleService.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
                if (result == 0) {
                    // BleCmd is created from the locker number bytes before sending, but the bytes
                    // actually sent are the server-provided mCmd.
                    BleCmd.create(DateUtils.toBytes(mKey.getLockerNo()));
                    // SyncWaiter blocks this worker thread until the ack callback signals or the
                    // 30000 timeout passes; begin is called before send, and signal receives true
                    // only for ack status 0.
                    final SyncWaiter syncWaiter = new SyncWaiter();
                    syncWaiter.begin();
                    BleInterface.send(mBleService, mCmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String address, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            // Acks of any command type other than 8197 return early without
                            // signalling the waiter, so an unrelated notification cannot end the
                            // wait.
                            if (ack.getCmdType() != 8197) {
                                // 不是本次需要的结果，忽略
                                return;
                            }

                            // Status 0 means the lock accepted the deletion; only then is the
                            // server told via deleteDoorBackStatus, whose callback finishes the
                            // activity.
                            if (ack.getStatus() == 0) {
                                deleteDoorBackStatus();
                                ToastUtils.show("删除门卡成功");
                            } else {
                                ToastUtils.show("删除门卡失败" + "-无法找到该门锁" + BleCmd.setOpCardResult(0));
                                doHandleFailed("删除门卡失败");
                            }
                            syncWaiter.signal(ack.getStatus() == 0);
                        }
                    });
                    final int waitResult = syncWaiter.await(30000);
                    if (waitResult != 0) {
                        ToastUtils.show("删除门卡" + "失败" + "-无法找到该门锁" + BleCmd.setOpCardResult(0));
                    } else {
                        ToastUtils.show("删除门卡成功");
                    }
                    dismissProgressDialog();
                } else if (result == 1) {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_DEVICE_NOT_FOUND, null);
                    doHandleFailed(getString(R.string.ble_error_not_found_device));
                    ToastUtils.show("删除门卡" + "失败" + "-无法找到该门锁");
                } else {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_INIT_FAILED, null);
                    doHandleFailed(getString(R.string.ble_error_init_failed));
                    ToastUtils.show("删除门卡" + "失败" + "-设置通知失败");
                }
                // Runs after every branch, so the progress dialog is closed whichever connect
                // result occurred.
                dismissProgressDialog();
            }
        }).start();
    }


    //删除门卡最终的业务逻辑
    public void deleteDoorBackStatus() {
        // Called from the BLE ack callback after the lock reports status 0; it tells the server
        // the card is gone, identified only by the door id.
        String url = ApiUrls.DELETE_DOOR_STATUS;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("device_id", mDoorId);
        HttpClient.post(params, mDeleteDoorStatusCallback);
    }

    private HttpCallback mDeleteDoorStatusCallback = new HttpCallback() {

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

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse res = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(res.getCode())) {
                showDialog(getString(R.string.delete_door_ok)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Returns the original DoorCardBean with the delete action code so the
                        // caller can remove that entry from its list.
                        Intent intent = new Intent();
                        intent.putExtra(DOOR_CARD, mDoorCard);
                        intent.putExtra(ACTION_DELETE_DOOR_CARD, DELETE_DOOR_CARD);
                        setResult(RESULT_OK, intent);
                        F0DoorCardMemeberDetailsActivity.this.finish();
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(res.getMessage());
            }

        }
    };

    public void showDeleteCardTipDialog() {
        DialogBuilder2 builder = new DialogBuilder2(F0DoorCardMemeberDetailsActivity.this);
        builder.setTitle(getString(R.string.dialog_door_card_delete_title));
        builder.setMessage(getString(R.string.dialog_door_card_delete_hint));

        builder.setNegativeText(R.string.cancel);
        builder.setPositiveText(R.string.confirm);
        // Only the positive button is wired; it starts the server step of the delete chain.
        builder.setPositiveClickListener(new DialogBuilder2.DialogClickListener() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                deleteDoor();
                return true;
            }
        });
        builder.show();
    }
}
