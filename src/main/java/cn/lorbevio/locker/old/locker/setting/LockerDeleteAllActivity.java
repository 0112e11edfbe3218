/*
 * Runs the delete-all-passwords flow for one stored key. After network and Bluetooth checks, a
 * confirmation dialog and a gesture check, a worker thread fetches a reset command from the server
 * and sends it to the lock over BLE. It then reads the lock's new secret, uploads it and confirms
 * the upload to the lock. Each network or BLE step hands its result back to the worker through the
 * shared SyncWaiter, which is re-initialised before the step and then waited on with a timeout. On
 * success the local key data and the current lock's unlock data are cleared, and the screen closes
 * after a dialog.
 */
package cn.lorbevio.locker.old.locker.setting;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeySuccAck;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.old.locker.password.NewBlePwdFragment;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.locker.old.utils.NetworkUtils;
import cn.lorbevio.locker.old.utils.PermissionUtil;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import org.xutils.http.RequestParams;

public class LockerDeleteAllActivity extends OldBaseActivity {
    /**
     * Request code passed to the gesture check; onActivityResult starts the reset only when a
     * successful result comes back under this code.
     */
    private static final int REQUEST_RESET_SECRET = 1;

    private String mKeyId;
    private Key mKey;
    private View mStart;
    private ImageView mImage;

    /**
     * Read from the is_new_ble extra; it picks the title, the confirmation text and the image,
     * while the reset steps stay the same.
     */
    private boolean isNewBle;

    private BleService mBleService = null;
    private boolean serviceBound = false;
    /**
     * Keeps mBleService in step with the binding; on connect it stops any scan and resets the
     * service before the flow uses it.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            mBleService.stopScan();
            mBleService.reset();
        }
    };

    /**
     * Reset command from the server, base64-decoded; resetSecret requests it only while this is
     * null and sets it back to null at the end of each attempt.
     */
    private byte[] mCmd = null;
    /**
     * Hand-off between the worker thread and the HTTP and BLE callbacks: the worker calls init,
     * starts a request, then blocks in waitSignal until a callback calls setSignal with true or
     * false.
     */
    private SyncWaiter waitEvent = new SyncWaiter();
    /**
     * Secret read from the lock by the fetch-key command, set only on status 0 and uploaded as
     * lock_key.
     */
    private byte[] mNewSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_delete_all);
        Bundle bundle = getExtra();
        // Without extras mKeyId stays null, so mKey stays null, init is skipped and the start
        // button gets no listener.
        if (bundle == null) {
            showDialog(getString(R.string.err_empty_parameter));
        } else {
            mKeyId = bundle.getString("PARAM_KEY_ID", null);
            isNewBle = bundle.getBoolean("is_new_ble",false);
        }
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            init();
            // Sets the lock number BleCmd uses when building commands, converted from the key's
            // locker number by ByteUtils.ipToInt.
            BleCmd.setLockerNo(ByteUtils.ipToInt(mKey.getLockerNo()));
        }
        setTitle(isNewBle?R.string.locker_delete_all_pwd_new:R.string.locker_delete_all_pwd);
    }

    private void init() {
        mStart = findViewById(R.id.start);
        mStart.setClickable(false);
        mStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    mStart.setClickable(false);
                    Logger.debug("删除门锁所有密码开始-" + mKey.getKeyId() + " lock_no:" + mKey.getLockerNo());

                    // Re-enables the button after 500 ms, so quick repeated taps do not open
                    // several confirmation dialogs.
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mStart.setClickable(true);
                        }
                    }, 500);

                    DialogUtils dialog = new DialogUtils(LockerDeleteAllActivity.this);
                    if(isNewBle){
                        dialog.content(getString(R.string.locker_delete_all_lock)+"?");
                    }else{
                        dialog.content(R.string.del_all_pwd_of_locker_string);
                    }
                    dialog.positiveText(R.string.ok);
                    dialog.negativeText(R.string.cancel);
                    dialog.onPositive(new DialogUtils.ButtonCallback() {
                        @Override
                        public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                            // When verfiyGesture returns true the reset starts here;
                            // onActivityResult can also start it after a successful gesture result
                            // under REQUEST_RESET_SECRET.
                            if (SecuritySetting.verfiyGesture(LockerDeleteAllActivity.this, REQUEST_RESET_SECRET)) {
                                doResetSecret();
                            }
                            return true;
                        }
                    });
                    dialog.show();
                }
            }
        });
        mImage = (ImageView) findViewById(R.id.image);
        mImage.setImageResource(isNewBle?R.drawable.dump:R.drawable.deleteall);

    }

    /**
     * Checks the network first, then Bluetooth; the first one that fails shows its error dialog
     * and returns false.
     */
    private boolean checkInput() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showDialog(getString(R.string.err_network_disable));
            return false;
        }
        if (!PermissionUtil.isBluetoothOpened(this)) {
            showDialog(getString(R.string.disable_bluetooth_string));
            return false;
        }
        return true;
    }

    /**
     * Builds the error dialog inside a runnable posted with no delay, since resetSecret calls this
     * from its worker thread.
     */
    private void doHandleFailed(final String content) {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                DialogUtils dialog = new DialogUtils(LockerDeleteAllActivity.this);
                dialog.content(content);
                dialog.positiveText(R.string.ok);
                dialog.typeIcon(R.drawable.oopserror);
                dialog.show();
            }
        }, 0);
    }

    /**
     * Runs resetSecret on a new thread because it blocks in waitSignal for every network and BLE
     * step.
     */
    private void doResetSecret() {
        showProgressDialogIntederminate(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                resetSecret();
            }
        }).start();
    }

    /**
     * Runs the reset steps in order: get the command from the server, send it over BLE, fetch the
     * new key, then upload it and confirm. A step runs only while errMsg is empty and the previous
     * wait returned 0, so the first failure sets errMsg and skips the rest. Example: if the lock
     * never answers the reset command, waitSignal(5000) returns 1 and the no-response message is
     * shown.
     */
    private void resetSecret() {
        boolean resetSecret = false;
        String errMsg = "";
        String logMsg = "";
        if (mCmd == null) {
            waitEvent.init();
            getResetSecretCmd();
            // Any nonzero result is reported as failing to get the reset command.
            int ret = waitEvent.waitSignal(NetworkUtils.CONNECTION_TIMEOUT);
            if (ret != 0) {
                Logger.debug("获取重置密钥指令失败！");
                errMsg = getString(R.string.get_secret_opt_fail_string);
                logMsg = "删除所有密码-获取重置密钥指令失败";
                Logger.debug(logMsg);
            } else {
                Logger.debug("获取重置密钥指令成功！");
            }
        }

        if (errMsg.length() == 0) {
            // connect returns 0 when ready; the else branch maps 1 to lock not found and any other
            // value to the notification-setup failure.
            int res = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
            if (res == 0) {
                byte[] cmd = mCmd;
                // Re-armed before the send, so this wait reflects the lock's reply to the reset
                // command.
                waitEvent.init();

                BleInterface.send(mBleService, cmd, new BleCallback() {

                    @Override
                    public void onDataReceived(String address, byte[] data) {
                        // Acks that do not parse, or that carry a command type other than 8200,
                        // are ignored and the wait goes on.
                        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                        if (ack == null) {
                            return;
                        }
                        if (ack.getCmdType() == 8200) {
                            waitEvent.setSignal(ack.getStatus() == 0);
                        }
                    }
                });

                int ret = waitEvent.waitSignal(5000);
                // 2 is reported as a reset failure, 1 as no response from the lock, and 0 goes on
                // to fetch the new key.
                if (ret == 2) {
                    Logger.debug("重置密钥失败！");
                    errMsg = getString(R.string.del_all_pwd_uplaod_secret);
                } else if (ret == 1) {
                    Logger.debug("重置密钥：门锁无响应！");
                    errMsg = getString(R.string.del_all_pwd_of_locker_fail_no_resp);
                    logMsg = "删除门锁所有密码失败-门锁无响应";
                    Logger.debug(logMsg);

                } else {
                    Logger.debug("重置密钥成功！");
                    Logger.debug("删除门锁所有密码成功");
                    // Clears this locker's local key data and the current lock's unlock data on a
                    // separate thread, so the worker goes on to fetch the new key without waiting
                    // for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            KeyManager.getInstance().removeKeyData(mKey.getLockerNo());
                            Lock currentLock = LockManager.getCurrentLock();
                            currentLock.setUnlockData(null);
                            LockManager.saveLock(currentLock);
                        }
                    }).start();
                    waitEvent.init();
                    // Asks the lock for its new secret; the callback below stores the password in
                    // mNewSecret only when the status is 0.
                    cmd = BleCmd.fetchKey();
                    BleInterface.send(mBleService, cmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String address, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            if (ack == null) {
                                return;
                            }
                            if (ack instanceof BleFetchKeyAck) {
                                BleFetchKeyAck fetckKey = (BleFetchKeyAck) ack;
                                if (ack.getStatus() == 0) {
                                    mNewSecret = fetckKey.getPassword();
                                }
                                waitEvent.setSignal(ack.getStatus() == 0);
                                Logger.debug("获取新密钥成功！");
                            }
                        }
                    });
                    int waitResult = waitEvent.waitSignal(5000);
                    if (waitResult == 2) {
                        Logger.debug("获取新密钥失败！");
                        errMsg = getString(R.string.del_all_pwd_fetch_secret);
                    } else if (waitResult == 1) {
                        Logger.debug("删除门锁所有密码失败：门锁无响应！");
                        errMsg = getString(R.string.del_all_pwd_of_locker_fail_no_resp_old);
                        logMsg = "删除门锁所有密码失败-获取新密钥：门锁无响应";
                        Logger.debug(logMsg);

                    } else {
                        waitEvent.init();
                        // Starts the upload of mNewSecret; a nonzero result from the wait below is
                        // reported as failing to get the command.
                        uploadPasswd();
                        ret = waitEvent.waitSignal(NetworkUtils.CONNECTION_TIMEOUT);
                        if (ret != 0) {
                            Logger.debug("重新绑定门锁失败！");
                            errMsg = getString(R.string.get_secret_opt_fail_string);
                            logMsg = "删除门锁所有密码失败-无法获取指令，请检查网络";
                            Logger.debug(logMsg);

                        } else {
                            Logger.debug("重新绑定门锁成功！");
                            // The second wait, 2000 ms, covers the lock's BleFetchKeySuccAck.
                            waitResult = waitEvent.waitSignal(2000);
                            if (waitResult != 0) {
                                Logger.debug("删除门锁所有密码失败-设置获取新密钥成功指令失败");

                                errMsg = getString(R.string.del_all_pwd_set_secret_success);
                            } else {
                                // The only place resetSecret becomes true: every step and both
                                // final waits returned 0.
                                resetSecret = true;
                            }
                        }
                    }
                }
            } else {
                if (res == 1) {
                    errMsg = getString(R.string.err_ble_not_found);
                    logMsg = "删除门锁所有密码失败-无法找到该门锁";

                } else {
                    errMsg = getString(R.string.open_number_opt_fail_string); //设置通知失败
                    logMsg = "删除门锁所有密码失败-设置通知失败";

                }
                Logger.debug(logMsg);
            }
        }
        // Runs on every path, success or failure, before the result dialog is posted.
        dismissProgressDialog();
        if (resetSecret) {
            // Stores 0 under the commensize preference, only on success.
            PreferenceUtils.setInt("commensize",0);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Dismissing the success dialog finishes the activity; the two flags set below
                    // tell NewBlePwdFragment to refresh its lists.
                    showDialog(getString(R.string.del_all_pwd_of_locker_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    NewBlePwdFragment.isRefreshOneList = true;
                    NewBlePwdFragment.isRefreshPeriodList = true;
                }
            }, 0);
        } else {
            doHandleFailed(errMsg);
        }
        // Clearing mCmd makes the next attempt request a fresh command from the server.
        mCmd = null;
    }

    /**
     * Requests the reset command with op_type 0 for this lock. Only a return code of HH0000 with a
     * decodable command_val signals true; any other code, a missing data object, a decode
     * exception or onFinished signals false.
     */
    private void getResetSecretCmd() {// op_type0 删除所有密码
        String url = Urls.GET_COMMAND;
        RequestParams entity = new RequestParams(url);
        entity.addQueryStringParameter("lock_id", mKey.getLockerId());
        entity.addQueryStringParameter("op_type", "0");
        NetworkHttps.postHttpRequest(entity, new HttpCallback() {

            @Override
            public void onSuccess(String responseInfo) {
                Response response = new Response(responseInfo);
                if ("HH0000".equals(response.getReturnCode())) {
                    try {
                        JSONObject json = response.getDatas().getJSONObject("data");
                        if (json != null) {
                            mCmd = ByteUtils.base64Decode(json.getString("command_val"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mCmd != null) {
                        waitEvent.setSignal(true);
                    } else {
                        waitEvent.setSignal(false);
                    }

                } else {
                    waitEvent.setSignal(false);
                    Logger.debug("重置门锁秘钥" + response.getErrorMsg());
                }
            }

            @Override
            public void onFinished(String result) {
                waitEvent.setSignal(false);
            }
        });
    }

    /**
     * Uploads the lock's new secret. lock_key is base64 with NO_WRAP, so no line breaks enter the
     * form value; it is omitted when mNewSecret is null. On HH0000 the BleFetchKeySuccAck status
     * decides the signal; otherwise the server's error is shown and false is signalled.
     */
    private void uploadPasswd() {
        String url = Urls.RESET_SECRET_COMMAND;
        RequestParams entity = new RequestParams(url);
        entity.addQueryStringParameter("lock_id", mKey.getLockerId());
        if (mNewSecret != null) {
            entity.addQueryStringParameter("lock_key", Base64.encodeToString(mNewSecret, Base64.NO_WRAP));
        }
        NetworkHttps.postHttpRequest(entity, new HttpCallback() {

            @Override
            public void onSuccess(String responseInfo) {
                final Response response = new Response(responseInfo);
                if ("HH0000".equals(response.getReturnCode())) {
                    // Re-armed before the BLE send, so the signal that follows is the lock's reply
                    // to fetchKeySucc(true).
                    waitEvent.init();
                    byte[] cmd = BleCmd.fetchKeySucc(true);
                    BleInterface.send(mBleService, cmd, new BleCallback() {

                        @Override
                        public void onDataReceived(String address, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            if (ack == null) {
                                return;
                            }
                            if (ack instanceof BleFetchKeySuccAck) {
                                waitEvent.setSignal(ack.getStatus() == 0);
                            }
                        }

                    });
                } else {
                    // Shows the server's error message through a posted runnable, then signals
                    // false so resetSecret stops waiting.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(response.getErrorMsg());
                        }
                    }, 0);
                    waitEvent.setSignal(false);
                }
            }

            @Override
            public void onFinished(String result) {
                waitEvent.setSignal(false);
            }
        });
    }

    /**
     * Binds BleService while no service is connected; serviceBound records that onDestroy must
     * unbind.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mBleService == null) {
            bindService(new Intent(this, BleService.class), mConn, BIND_AUTO_CREATE);
            serviceBound = true;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 260) {
            if (data != null) {
                boolean result = data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false);
                if (result) {
                    if (requestCode == REQUEST_RESET_SECRET) {
                        doResetSecret();
                    }

                }

            }

        }
    }
}
