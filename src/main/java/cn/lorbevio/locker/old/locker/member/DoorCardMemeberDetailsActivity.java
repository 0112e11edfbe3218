/*
 * Shows a door-card member's details with two flows: saving a new nickname to the server, and
 * deleting the card from both the server and the lock. Deletion runs as a chain: a DOOR_MANAGER
 * request returns a base64 delete command, a background thread sends it to the lock over BLE, and
 * a status-0 ack from the lock triggers a DELETE_DOOR_OK_BACK request. When that last request
 * succeeds and its dialog is dismissed, the activity returns RESULT_OK with the door id. The
 * BleService is bound in onResume and unbound in onDestroy. Each step shares mKey, mDoorId and
 * mCmd through the activity's fields.
 */
package cn.lorbevio.locker.old.locker.member;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckDelateDoorAck;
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
import cn.lorbevio.locker.old.utils.NetworkUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.old.widget.dialog.GoPlusDialog;
import cn.lorbevio.locker.old.widget.dialog.GoPlusDialogUtils;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class DoorCardMemeberDetailsActivity extends OldBaseActivity {
    /**
     * Bundle key for the edited nickname; when it is present, it takes precedence over NAME when
     * filling the comment field.
     */
    public static final String RA_NAME = "re_name";
    public static final String NAME    = "NAME";
    private String mReName;
    private String name;
    private BleService mBleService = null;
    private View      mSaveSubmit;
    private EditText  mLockerComment;
    private View      mDeleteSubmit;

    /**
     * Set in onResume right after bindService, so onDestroy unbinds only if a bind was requested.
     */
    private boolean serviceBound = false;
    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stops any running scan and resets the service as soon as it connects, so a later
            // setOpLockCard starts from a reset state.
            mBleService = ((BleService.LocalBinder) service).getService();
            mBleService.stopScan();
            mBleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };
    private String mKeyId;
    private String mDoorId;
    /**
     * Resolved in onCreate from mKeyId through KeyManager; init runs only when it is non-null, so
     * the buttons that use it are wired only then.
     */
    private Key    mKey;

    /**
     * Handles the nickname save response; each outcome dismisses the progress dialog before
     * showing its own dialog.
     */
    private HttpCallback mSaveCommentCallback = new HttpCallback() {
        @Override
        public void onFinished(String body) {
            dismissProgressDialog();
            showDialog("请检查网络是否畅通！");
        }

        @Override
        public void onSuccess(String body) {
            dismissProgressDialog();
            Response response = new Response(body);
            String returnCode = response.getReturnCode();
            String errorMsg = response.getErrorMsg();
            // The return code is compared case-insensitively; on a match, the activity finishes
            // once the dialog is dismissed.
            if ("HH0000".equalsIgnoreCase(returnCode)) {
                showDialog("修改成功！").setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else if ("U08144".equals(response.getReturnCode()) || "U08145".equals(response.getReturnCode())) {
                showGoPlusDialog("", errorMsg, "确定", "", new GoPlusDialogUtils.DialogCallback() {

                    @Override
                    public boolean onClick(@NonNull GoPlusDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        if (which == DialogAction.POSITIVE) {
                            dialog.dismiss();
                            finish();
                            return true;
                        }
                        return false;
                    }
                }, false);
            } else {
                dismissProgressDialog();
                showDialog(response.getErrorMsg());
            }

        }
    };
    /**
     * Holds the delete command decoded from the server's del_command; it is written on the
     * callback thread and read by the BLE thread in setOpLockCard.
     */
    private byte[] mCmd        = null;
    /**
     * First step of deletion: on a matching return code, it stores the command and starts BLE
     * delivery; otherwise it shows the server error.
     */
    private HttpCallback mDleteDoolCallback           = new HttpCallback() {

        @Override
        public void onFinished(String body) {
            dismissProgressDialog();
            // The network-error dialog goes through postDelayed with zero delay instead of being
            // shown inline.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.network_error));
                }
            }, 0);
        }

        @Override
        public void onSuccess(String body) {
            Response response = new Response(body);
            if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                JSONObject datas = response.getDatas();
                // Expects datas to hold a nested "data" object with a "del_command" string; the
                // base64 text is decoded into raw bytes for the lock.
                JSONObject data = datas.getJSONObject("data");
                mCmd = ByteUtils.base64Decode(data.getString("del_command"));
                Logger.debug("command_val:" + mCmd);
                // setOpLockCard starts its own worker thread, so this outer thread only calls it
                // and ends.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        setOpLockCard();
                    }
                }).start();
            } else {
                dismissProgressDialog();
                showDialog(response.getErrorMsg());
            }
        }
    };
    /**
     * Final step of deletion, called after the lock acknowledges with status 0.
     */
    private HttpCallback mDeleteDoorStatusCallback = new HttpCallback() {

        @Override
        public void onFinished(String body) {
            dismissProgressDialog();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.network_error));
                }
            }, 0);
        }

        @Override
        public void onSuccess(String body) {
            dismissProgressDialog();
            Response response = new Response(body);
            if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                showDialog(getString(R.string.delete_success)).setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The caller receives result = 1 and the deleted door id, so it can drop
                        // that card from its list.
                        Intent intent = new Intent();
                        intent.putExtra("result", 1);
                        intent.putExtra("mDoorId", mDoorId);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(response.getErrorMsg());
            }
        }
    };

    /**
     * Called from the BLE worker threads; it routes the dialog through postDelayed and catches any
     * exception showDialog throws, so the worker thread does not die on it.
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
     * 连接门锁并发送删除门卡指令
     */
    private void setOpLockCard() {
        // Resets the bound service before connecting; this requires onServiceConnected to have set
        // mBleService.
        mBleService.reset();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // BleInterface.connect is called with the key's locker type; state 0 continues
                // with the send, 1 reports the locker as not found, and any other value reports a
                // connection failure.
                int iState = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
                if (iState == 0) {
                    // Sets the static lock number from the key's locker number, converted by
                    // ByteUtils.ipToInt, before the command is sent.
                    BleCmd.setLockNo(ByteUtils.ipToInt(mKey.getLockerNo()));
                    // The waiter blocks this worker thread until the BLE callback signals it or
                    // the wait times out.
                    final SyncWaiter event = new SyncWaiter();
                    event.init();
                    BleInterface.send(mBleService, mCmd, new BleCallback() {

                        @Override
                        public void onDataReceived(String address, byte[] data) {
                            // Each incoming packet is parsed for this locker type; only a
                            // BleAckDelateDoorAck is acted on.
                            BleCmdAck cmdAck = BleCmd.parse(mKey.getLockerType(), data);
                            if (cmdAck instanceof BleAckDelateDoorAck) {
                                if (cmdAck.getStatus() == 0) {
                                    deleteDoorBackStatus();
                                    Logger.debug("删除门卡成功");
                                } else {
                                    Logger.debug("删除门卡失败-无法找到该门锁" + BleCmd.setOpCardResult(0));
                                    doHandleFailed("删除门卡失败");
                                }
                                // Wakes the waiting thread on any BleAckDelateDoorAck. The signal is
                                // true only for status 0. Other acks are ignored, so the wait can
                                // run to its full timeout.
                                event.setSignal(cmdAck.getStatus() == 0 ? true : false);
                            }

                        }
                    });
                    // Waits with an argument of 30 * 1000 = 30000; a result of 1 shows the failure
                    // dialog, and a result of 0 only logs, because the server step was already
                    // started from the callback.
                    int result = event.waitSignal(30 * 1000);
                    Logger.debug(result == 0 ? "删除门卡成功" : "删除门卡失败-无法找到该门锁" + BleCmd.setOpCardResult(0));
                    if (result == 1) {
                        doHandleFailed("删除门卡失败");
                    }
                    dismissProgressDialog();
                } else if (iState == 1) {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(StatisticsUtils.syncTime_not_side,null);
                    doHandleFailed(getString(R.string.no_this_locker));
                    Logger.debug("删除门卡失败-无法找到该门锁");
                } else {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(StatisticsUtils.syncTime_not_connect_locker,null);
                    doHandleFailed(getString(R.string.syncTime_fsilad));
                    Logger.debug("删除门卡失败-设置通知失败");

                }
                // Dismisses the progress dialog again after every branch, so it is closed
                // whichever path ran.
                dismissProgressDialog();

            }
        }).start();
    }

    /**
     * Works like doHandleFailed but without catching exceptions from showDialog.
     */
    private void showAutoDismissDialog(final String content) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(content);

            }
        }, 0);
    }

    /**
     * Starts deletion by asking the server for the lock's delete command for this door; the
     * response goes to mDleteDoolCallback.
     */
    public void deleteDoor() {
        showProgressDialogIntederminate(false);
        String url = Urls.DOOR_MANAGER;
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("lock_id", mKey.getLockerId());
        // op_type 1 is the value this activity sends when requesting deletion; device_id
        // identifies the door card.
        params.addQueryStringParameter("op_type", "1");
        params.addQueryStringParameter("device_id", mDoorId);
        NetworkHttps.postHttpRequest(params, mDleteDoolCallback);
    }

    // 需要调用这个接口完成删除门卡全操作
    public void deleteDoorBackStatus() {
        // No progress dialog is opened here; it is the BLE flow's dialog that the callback
        // dismisses.
        String url = Urls.DELETE_DOOR_OK_BACK;
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("device_id", mDoorId);
        NetworkHttps.postHttpRequest(params, mDeleteDoorStatusCallback);
    }

    /**
     * 初始化布局
     */
    public void init() {
        // Requires the activity_locker_member_common_save layout to be set first, because the
        // views are looked up by id.
        setTitle(getString(R.string.member_door_card_details));
        mSaveSubmit = findViewById(R.id.common_save_submit_save);
        mLockerComment = (EditText) findViewById(R.id.common_save_et_comment);
        mDeleteSubmit = findViewById(R.id.common_save_submit_delete);
        mSaveSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment();
            }
        });
        mDeleteSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(StatisticsUtils.click_f1_manager_delete_card,null);
                // When no network is available, the server chain is not started and an error
                // dialog is shown at once.
                if (!NetworkUtils.isNetworkAvailable(DoorCardMemeberDetailsActivity.this)) {
                    dismissProgressDialog();
                    showDialog(getString(R.string.net_erro));
                } else {
                    deleteDoor();
                }
            }

        });
        // Prefills the comment field with mReName when it is present, otherwise with name, which
        // may itself be null.
        if (mReName == null) {
            mLockerComment.setText(name);
        } else {
            mLockerComment.setText(mReName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_member_common_save);
        // All parameters come from the "extra" bundle; without it, every field stays null and init
        // is skipped.
        Bundle data = getIntent().getBundleExtra("extra");
        if (data != null) {
            mKeyId = data.getString("PARAM_KEY_ID");
            mDoorId = data.getString("LockerMemeberManagerFragment.DOOR_ID");
            mReName = data.getString(RA_NAME);
            name = data.getString(NAME);
        }
        // An empty or missing key id leaves mKey null, so the screen stays without wired buttons.
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            init();
        }
    }

    // / 保存门卡备注
    public void saveComment() {
        // Sends the field's current text as the nickname, even if it is empty.
        showProgressDialogIntederminate(false);
        String url = Urls.DOOR_NICK_EDIT;
        RequestParams params = new RequestParams(url);
        // The type "D" and to_user_id carry the door id; lock_id uses mKeyId here, while
        // deleteDoor uses mKey.getLockerId().
        params.addQueryStringParameter("type", "D");
        params.addQueryStringParameter("to_user_id", mDoorId);
        params.addQueryStringParameter("nickname", mLockerComment.getText().toString());
        params.addQueryStringParameter("lock_id", mKeyId);
        NetworkHttps.postHttpRequest(params, mSaveCommentCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whenever a bind was made. The callback is cleared first, so late BLE data does
        // not reach a destroyed activity.
        if (mBleService != null) {
            mBleService.setConnectCallback(null);
            mBleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            // serviceBound is cleared before unbinding, so this block runs at most once for each
            // bind.
            unbindService(mConn);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds only when no service is held yet, so returning to the activity after it has
        // connected does not bind again.
        if (mBleService == null) {
            Intent bleIntent = new Intent(this, BleService.class);
            bindService(bleIntent, mConn, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

}
