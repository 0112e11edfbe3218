/*
 * Restores a lock to factory settings and removes it from the user's account. A tap on the start
 * button runs the network and Bluetooth checks, a confirm dialog and a gesture check, then
 * doDeleteLock on a worker thread. That path fetches a reset command from the server, sends it
 * over Bluetooth, waits for the lock's acknowledgement and only then calls deleteLock. A long
 * press opens the same dialog but runs doDeleteLockLong, which calls deleteLock alone. Network
 * callbacks and Bluetooth replies pass their results to the blocked worker through SyncWaiter
 * objects. BleService is bound in onResume and released in onDestroy.
 */
package cn.lorbevio.locker.old.locker.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.locker.old.utils.NetworkUtils;
import cn.lorbevio.locker.old.utils.PermissionUtil;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import org.xutils.http.RequestParams;

public class DeleteLockerActivity extends OldBaseActivity {
    /**
     * Request codes passed to the gesture check. onActivityResult uses them to resume either the
     * long-press path, which is server only, or the tap path, which does the Bluetooth reset and
     * then the server delete.
     */
    private static final int REQUEST_DELETE_LOCKER_LONG = 1;
    private static final int REQUEST_DELETE_LOCKER = 2;
    private Key mKey;
    private String mKeyId;
    /**
     * Sent to the server as clear_record Y or N. It starts true and changes only when a dialog's
     * check box is toggled; both dialogs write to this one field, so the last toggle wins.
     */
    private boolean isDeleteRecord = true; // 是否清除门锁的开锁纪录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_locker);
        setTitle("恢复出厂设置");

        Bundle params = getExtra();
        // Without extras only an error dialog is shown. mKeyId stays null, so no key is looked up
        // and the screen is never initialised.
        if (params == null) {
            showDialog(getString(R.string.key_param_error));
        } else {
            this.mKeyId = params.getString("PARAM_KEY_ID", null);
            isNewBle = params.getBoolean("is_new_ble", false);
        }

        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }

        // Setup runs only for a key known to KeyManager. An unknown id leaves the start button
        // with no listeners. The locker number string is converted with ipToInt and set on BleCmd
        // before any reply is parsed on this screen.
        if (mKey != null) {
            init();
            // 设置 门锁号
            BleCmd.setLockNo(ByteUtils.ipToInt(mKey.getLockerNo()));
        }
    }

    /**
     * These views are found in init. Only one of the two layouts is shown, chosen by whether the
     * locker is of the F1S type.
     */
    private LinearLayout mBleLayout;
    private LinearLayout mF1sLayout;
    private View mStart;
    private ImageView mImage;
    /**
     * Read from the is_new_ble extra and used only to choose the illustration image.
     */
    private boolean isNewBle;

    /**
     * Gate for both dialogs. It checks the network first, then Bluetooth, shows the message for
     * the first check that fails and returns false so no dialog opens.
     */
    private boolean checkInput() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showDialog(getString(R.string.tips_network_no_available));
            return false;
        }

        if (!PermissionUtil.isBluetoothOpened(this)) {
            showDialog(getString(R.string.tips_bluetooth_permission));
            return false;
        }

        return true;
    }

    private void init() {
        // Sets the deletelong preference back to 0 each time the screen is set up.
        PreferenceUtils.setInt("deletelong", 0);
        mBleLayout = (LinearLayout) findViewById(R.id.ble_layout);
        mF1sLayout = (LinearLayout) findViewById(R.id.f1s_layout);
        if (mKey.getLockerType() == Constants.LOCKER_TYPE_F1S) {
            mBleLayout.setVisibility(View.GONE);
            mF1sLayout.setVisibility(View.VISIBLE);
        } else {
            mBleLayout.setVisibility(View.VISIBLE);
            mF1sLayout.setVisibility(View.GONE);
        }
        mStart = findViewById(R.id.start);
        mStart.setClickable(false);
        mStart.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    // Blocks further taps for 500 ms after a click, so a quick double tap cannot
                    // open two confirmation dialogs.
                    mStart.setClickable(false);
                    Logger.debug("删除门锁所有密码开始-" + mKey.getKeyId() + " lock_no:" + mKey.getLockerNo());
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mStart.setClickable(true);
                        }
                    }, 500);

                    final Dialog dialog_tip = new Dialog(DeleteLockerActivity.this, R.style.Theme_D1NoTitleDim);
                    View deleteLayout = LayoutInflater.from(DeleteLockerActivity.this).inflate(R.layout.old_dialog_locker_delete, null);
                    // F1S locks get their own warning text. The long-press dialog always uses the
                    // generic text.
                    if (mKey.getLockerType() == Constants.LOCKER_TYPE_F1S) {
                        ((TextView) deleteLayout.findViewById(R.id.dialog_delete_locker_content)).setText(R.string.delete_f1s_content_tip);
                    } else {
                        ((TextView) deleteLayout.findViewById(R.id.dialog_delete_locker_content)).setText(R.string.delete_locker_content_tip);
                    }

                    final Button btn_confirm = (Button) deleteLayout.findViewById(R.id.delete_locker_confirm);
                    final Button btn_cancel = (Button) deleteLayout.findViewById(R.id.delete_locker_cancel);
                    final CheckBox checkBox = (CheckBox) deleteLayout.findViewById(R.id.dialog_locker_delete_record);

                    // Each toggle writes straight into isDeleteRecord, which deleteLock reads
                    // later when it builds clear_record.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            isDeleteRecord = b;
                        }
                    });

                    btn_confirm.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed before the gesture check. When verfiyGesture
                            // returns true the delete starts at once; otherwise only a matching
                            // result in onActivityResult under REQUEST_DELETE_LOCKER can start it.
                            dialog_tip.dismiss();
                            if (SecuritySetting.verfiyGesture(DeleteLockerActivity.this, REQUEST_DELETE_LOCKER)) {
                                doDeleteLock();
                            }
                        }
                    });

                    // 取消
                    btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog_tip.dismiss();
                        }
                    });

                    dialog_tip.setContentView(deleteLayout);

                    // A failure to show the dialog is only printed, so the click handler does not
                    // throw.
                    try {
                        dialog_tip.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The long press skips the 500 ms debounce and the F1S text, and its confirm button leads
        // to the server-only delete.
        mStart.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (checkInput()) {
                    final Dialog dialog_tip = new Dialog(DeleteLockerActivity.this, R.style.Theme_D1NoTitleDim);
                    View deleteLayout = LayoutInflater.from(DeleteLockerActivity.this).inflate(R.layout.old_dialog_locker_delete, null);
                    ((TextView) deleteLayout.findViewById(R.id.dialog_delete_locker_content)).setText(R.string.delete_locker_content_tip);
                    final Button btn_confirm = (Button) deleteLayout.findViewById(R.id.delete_locker_confirm);
                    final Button btn_cancel = (Button) deleteLayout.findViewById(R.id.delete_locker_cancel);
                    final CheckBox checkBox = (CheckBox) deleteLayout.findViewById(R.id.dialog_locker_delete_record);

                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            isDeleteRecord = b;
                        }
                    });

                    // 重置
                    btn_confirm.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog_tip.dismiss();
                            // As with a tap, a false return leaves the delete to onActivityResult,
                            // this time under REQUEST_DELETE_LOCKER_LONG.
                            if (SecuritySetting.verfiyGesture(DeleteLockerActivity.this, REQUEST_DELETE_LOCKER_LONG)) {
                                doDeleteLockLong();
                            }
                        }
                    });

                    // 取消
                    btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog_tip.dismiss();
                        }
                    });

                    dialog_tip.setContentView(deleteLayout);
                    dialog_tip.show();
                }
                // Returning true consumes the long press, even when checkInput fails, so the plain
                // click listener does not also fire for it.
                return true;
            }
        });
        mImage = (ImageView) findViewById(R.id.image);
        // isNewBle comes from the launch extras; false selects the older picture.
        mImage.setImageResource(isNewBle ? R.drawable.cloth_latest : R.drawable.cloth);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A delete resumes only when the result code is 260 and the verify extra is true. The
        // request code picks which path runs, and any other result is ignored.
        if (resultCode == 260 && data != null) {
            if (data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false)) {
                switch (requestCode) {
                    case REQUEST_DELETE_LOCKER_LONG:
                        doDeleteLockLong();
                        break;
                    case REQUEST_DELETE_LOCKER:
                        doDeleteLock();
                        break;
                }
            }
        }
    }

    /**
     * Server-only removal. deleteLock blocks for up to 31 s, so it runs on a new thread while the
     * progress dialog is shown.
     */
    private void doDeleteLockLong() {
        showProgressDialogIntederminate(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = deleteLock();
                dismissProgressDialog();
                // On success the result is RESULT_OK and the screen closes, and for BLE-type locks
                // the delete preference is also set to 1. On failure the screen stays open with
                // RESULT_CANCELED, and deleteLock has already shown its error.
                if (success) {
                    setResult(Activity.RESULT_OK);
                    if (mKey.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                        PreferenceUtils.setInt("delete", 1);
                    }
                    finish();
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
            }
        }).start();
    }

    /**
     * Full reset path. deleteLockerWithResetSecret waits on several SyncWaiters in turn, so it
     * also runs on a new thread.
     */
    private void doDeleteLock() {
        showProgressDialogIntederminate(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean resetSuccess = deleteLockerWithResetSecret();
                dismissProgressDialog();
                // Same outcome handling as doDeleteLockLong: finish with RESULT_OK on success, or
                // stay open with RESULT_CANCELED.
                if (resetSuccess) {
                    setResult(Activity.RESULT_OK);
                    if (mKey.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                        PreferenceUtils.setInt("delete", 1);
                    }
                    finish();
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
            }
        }).start();
    }

    // 修改门锁密码的密钥
    private SyncWaiter mWaitUploadSecret = new SyncWaiter();
    /**
     * Each callback sets a signal, and the worker thread blocks in waitSignal until the signal
     * arrives or the timeout ends. A return of 0 is treated as success throughout this class.
     */
    private SyncWaiter mWaitUpdateSecretSucc = new SyncWaiter();

    /**
     * Posts the lock id and, when mNewSecret is set, its Base64 text without line breaks.
     * mWaitUploadSecret gets a true signal only for return code HH0000.
     */
    private void uploadPasswd() {
        String requetURL = Urls.UDDATE_SECRET;
        RequestParams params = new RequestParams(requetURL);
        // 门锁ID --必填
        params.addQueryStringParameter("lock_id", mKey.getLockerId());
        if (mNewSecret != null) {
            params.addQueryStringParameter("lock_key", Base64.encodeToString(mNewSecret,
                    Base64.NO_WRAP));
        }

        NetworkHttps.postHttpRequest(params, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                Response response = new Response(result);
                if ("HH0000".equals(response.getReturnCode())) {
                    mWaitUploadSecret.setSignal(true);
                } else {
                    mWaitUploadSecret.setSignal(false);
                }
            }

            @Override
            public void onFinished(String result) {
                mWaitUploadSecret.setSignal(false);
            }
        });

    }

    /**
     * Runs on the worker thread and returns true only if every step succeeds. The steps are: fetch
     * the reset command if it is not cached, connect to the lock, send the command, wait for the
     * acknowledgement, then delete on the server. msg starts as the generic connect-failure text
     * and is replaced only by the steps that set their own message. For example, a lock that never
     * replies gives status 1, and the generic text is what the user sees.
     */
    private boolean deleteLockerWithResetSecret() {
        boolean ret = true;
        String msg = getString(R.string.key_ble_connect_failed);
        // A null service means the binding never connected or was lost, so the reset fails before
        // any network request.
        if (mBleService == null) {
            msg = "应用出现错误，请重启本应用。";
            ret = false;
        } else {
            // The command stays in mResetCmd after the first fetch, so a retry within this screen
            // goes straight to the Bluetooth step.
            if (mResetCmd == null) {
                // The waiter is initialised before the request is posted, so the callback's signal
                // is the one waitSignal returns. Any non-zero status counts as a failed fetch.
                mWaitResetCmd.init();
                getResetSecretCmd();
                int status = mWaitResetCmd
                        .waitSignal(NetworkUtils.CONNECTION_TIMEOUT);
                if (status != 0) {
                    // 获取失败
                    Logger.debug("获取重置密钥指令失败！");
                    msg = getString(R.string.key_ble_connect_get_locker_failed);
                    ret = false;
                } else {
                    Logger.debug("获取重置密钥指令成功！");
                }
            }
            if (ret) {
                // 蓝牙重置密钥
                int connectStatus = BleInterface.connect(mKey.getLockerType(),
                        mBleService, mKey);
                // connect returns 0 when connected. A return of 1 maps to the connection-failure
                // text, and any other value maps to the initialisation-failure text.
                if (connectStatus == 0) {
                    mWaitSendResetCmd.init();
                    BleInterface.send(mBleService, mResetCmd, new BleCallback() {

                        @Override
                        public void onDataReceived(String address, byte[] value) {
                            // Replies that do not parse are dropped. Only an ack of command type
                            // 8200 ends the wait, and it succeeds when its status is 0; any other
                            // ack leaves the worker waiting until the 5 s timeout.
                            BleCmdAck rsp = BleCmd.parse(BleInterface.mType,
                                    value);
                            if (rsp == null) {
                                return;
                            }
                            if (rsp.getCmdType() == 8200) {
                                mWaitSendResetCmd.setSignal(rsp.getStatus() == 0);
                            }
                        }
                    });
                    int status = mWaitSendResetCmd.waitSignal(5000);
                    // Status 2 means the lock answered with a failure, and 1 means it gave no
                    // reply within 5000 ms. Both keep the generic connect-failure message.
                    if (status == 2) {
                        // 指令执行失败
                        Logger.debug("重置密钥失败！");
                        ret = false;
                    } else if (status == 1) {
                        Logger.debug("重置密钥：门锁无响应！");
                        ret = false;
                    } else {
                        Logger.debug("重置密钥成功！");
                    }
                } else if (connectStatus == 1) {
                    msg = getString(R.string.key_ble_connect_fail);
                    ret = false;
                } else {
                    msg = getString(R.string.ble_error_init_failed);
                    ret = false;
                }
            }
        }
        // The server record is deleted only after the lock has acknowledged the reset. On any
        // earlier failure the error is shown and deleteLock is not called.
        if (!ret) {
            doHandleFailed(msg);
            dismissProgressDialog();
        } else {
            ret = deleteLock();
        }
        return ret;
    }

    /**
     * mResetCmd holds the decoded reset command from the server; mNewSecret is the optional key
     * that uploadPasswd sends.
     */
    private byte[] mResetCmd;
    private byte[] mNewSecret;
    private SyncWaiter mWaitResetCmd = new SyncWaiter();
    private SyncWaiter mWaitSendResetCmd = new SyncWaiter();
    private SyncWaiter mWaitGetNewSecret = new SyncWaiter();
    /**
     * Set when the binding connects and cleared on disconnect. serviceBound instead records that
     * bindService was called.
     */
    private BleService mBleService = null;
    private boolean serviceBound = false;
    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // As soon as the service binds, scanning is stopped and the service is reset, before
            // this screen sends anything.
            mBleService = ((BleService.LocalBinder) service).getService();
            mBleService.stopScan();
            mBleService.reset();
        }
    };

    /**
     * @Description: 获取重置密钥指令
     */
    private void getResetSecretCmd() {
        // Asks the server for this lock's factory-reset command with source 21 and op_type 0.
        // mWaitResetCmd gets a true signal only when the reply is HH0000 and data.command_val
        // decodes to bytes.
        String requetURL = Urls.GET_COMMAND;
        RequestParams params = new RequestParams(requetURL);
        // 门锁名称--设备来源 --必填
        params.addQueryStringParameter("source", "21");
        // 门锁ID --必填
        params.addQueryStringParameter("lock_id", mKey.getLockerId());
        // 用途标识--0：恢复出厂设置 ，门锁不用填 --必填
        params.addQueryStringParameter("op_type", "0");
        NetworkHttps.postHttpRequest(params, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                Response response = new Response(result);
                if ("HH0000".equals(response.getReturnCode())) {
                    try {
                        JSONObject json = response.getDatas();
                        JSONObject data = json.getJSONObject("data");
                        // A missing data object or a decode error leaves mResetCmd null, which is
                        // then reported as a failure.
                        if (data != null) {
                            mResetCmd = ByteUtils.base64Decode(data
                                    .getString("command_val"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mResetCmd != null) {
                        mWaitResetCmd.setSignal(true);
                    } else {
                        mWaitResetCmd.setSignal(false);
                    }
                } else {
                    mWaitResetCmd.setSignal(false);
                }
            }

            @Override
            public void onFinished(String result) {
                mWaitResetCmd.setSignal(false);
            }
        });
    }

    /**
     * Queues showDialog through postDelayed with zero delay instead of calling it on the worker
     * thread that found the failure.
     */
    private void doHandleFailed(final String msg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(msg);
            }
        }, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whenever a bind was made, even before onServiceConnected has set mBleService.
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
        // Binds only while no service is held. serviceBound records the bind so onDestroy can undo
        // it.
        if (mBleService == null) {
            Intent intent = new Intent(this, BleService.class);
            bindService(intent, mConn, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * @Description: 请求服务器删除门锁
     */
    public boolean deleteLock() {
        // Blocks the calling thread for up to 31 s, so it must not run on the UI thread. It
        // returns true only when the waiter receives a success signal.
        String requetURL = Urls.DELETE_LOCK;
        RequestParams params = new RequestParams(requetURL);
        // 门锁ID --必填
        params.addQueryStringParameter("lock_id", mKeyId);
        // 用途标识--0：恢复出厂设置 ，门锁不用填 --必填
        params.addQueryStringParameter("op_type", "0");
        // 云端开锁记录是否一起清除?Y：是 N：否
        params.addQueryStringParameter("clear_record", isDeleteRecord ? "Y" : "N");

        final SyncWaiter waitEvent = new SyncWaiter();
        waitEvent.init();
        NetworkHttps.postHttpRequest(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                Response response = new Response(result);
                // On success the local key is dropped and the list flag is set. The
                // frequently-used locker is cleared if it pointed to this lock.
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    try {
                        KeyManager.getInstance().deleteKey(mKeyId);
                        KeyManager.getInstance().notifyChanged();
                        PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
                        String usuallyLockerId = PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", null);
                        if (mKey.getLockerId().equals(usuallyLockerId)) {
                            PreferenceUtils.setString("PARAM_FREQUENTLY_USED_LOCKER", "");
                        }
                        // Waits 250 ms after the local key and preferences are updated, then
                        // releases the blocked worker.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    waitEvent.setSignal(true);
                } else {
                    // A non-HH0000 reply shows the server's error message and fails the wait.
                    showDialog(response.getErrorMsg());
                    waitEvent.setSignal(false);
                }
            }

            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                // This callback always shows the network hint and signals failure.
                showDialog("请检查网络是否畅通");
                waitEvent.setSignal(false);
            }
        });

        // 31 * 1000 is 31000 ms. Only a status of 0 returns true, so a timeout or a failure signal
        // returns false.
        int status = waitEvent.waitSignal(31 * 1000);
        return status == 0;
    }
}
