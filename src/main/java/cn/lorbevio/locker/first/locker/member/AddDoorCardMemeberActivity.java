/*
 * Adds a door card to the lock of the key whose id arrives in the "extra" bundle, combining server
 * calls with BLE exchanges. The submit button opens a comment dialog, whose save action runs
 * requestAuth. On success, authCallback turns the returned hex command into commandBytes, and
 * sendDoorCardCommand connects to the lock through the bound BleService and sends it. A successful
 * CardSwipeAck starts waitForCardQuery 3000 ms later, which polls the lock on its own looper
 * thread until an AuthKeyAck reports the card; submitAddCard then posts the card data, and
 * deleteCallback calls sendOpCardResult. bleService, commandBytes, handler, retryCount and
 * commentView are shared across these threads, and bleService must already be set by the service
 * connection before sending starts.
 */
package cn.lorbevio.locker.first.locker.member;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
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
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class AddDoorCardMemeberActivity extends BaseActivity {
    private String keyId;
    private Key key;
    private BleService bleService = null;
    /**
     * On connect, the service is stored, and scanning is stopped and reset before any command is
     * sent. onServiceDisconnected clears bleService but leaves serviceBound set, so onResume does
     * not request a new bind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };
    /**
     * Created inside waitForCardQuery on that method's own thread, so its looper belongs to that
     * thread and not to the UI.
     */
    private Handler handler;
    private boolean serviceBound = false;
    private String commandText = null;
    /**
     * authCallback fills this from "command_val" and sendDoorCardCommand sends it; deleteCallback
     * later overwrites it from "del_command".
     */
    private byte[] commandBytes = null;
    /**
     * Taken when the activity instance is created and sent as auth_time_start.
     */
    long startTime = System.currentTimeMillis();
    long endTime = System.currentTimeMillis() + 604800000;
    private View submitButton;
    TextView commentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the bundle or a known key, key stays null and initViews is skipped, so the
        // submit button gets no listener.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        setContentView(R.layout.activity_add_door_card_memeber);
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }
        if (key != null) {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset happens only when onServiceConnected has already set bleService; unbinding happens
        // whenever a bind was made.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is looked up again on every resume, so the screen closes if the key has left
        // KeyManager in the meantime.
        if (keyId != null) {
            key = KeyManager.getInstance().getKey(keyId);
            if (key == null) {
                finish();
                return;
            }
        }

        // A bind is requested only while bleService is null and no bind is pending or held.
        if (bleService == null && !serviceBound) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            serviceBound = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    public void initViews() {
        setTitle(getString(R.string.add_door_card_member_title));
        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog();
            }
        });
    }

    public void requestAuth() {
        String url = ApiUrls.ADD_CARD_AUTH;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        // The auth window runs from startTime to the key's own end time.
        params.addBodyParameter("op_type", "2");
        params.addBodyParameter("auth_time_start", "" + startTime);
        params.addBodyParameter("auth_time_end", "" + key.getEndTime());
        HttpClient.send(params, authCallback);
    }

    private HttpCallback authCallback = new HttpCallback() {

        @Override
        public void onSuccess(String responseInfo) {
            ApiResponse headerResult = new ApiResponse(responseInfo);
            String serviceCode = headerResult.getCode();
            // The success code is compared case-insensitively; any other code shows the server's
            // message.
            if ("HH0000".equalsIgnoreCase(serviceCode)) {
                final JSONObject dataArray = headerResult.getJson();
                final JSONObject data = dataArray.getJSONObject("data");
                commandBytes = DateUtils.hexStringToBytes(data.getString("command_val"));
                LogUtils.debug("command_val:" + commandBytes);
                // The send is moved off the callback thread, and sendDoorCardCommand then starts
                // one more thread for the connect itself.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendDoorCardCommand();
                    }
                }).start();
            } else {
                dismissProgressDialog();
                String msg = headerResult.getMessage();
                showDialog(msg);
            }
        }

        @Override
        public void onFinished(final String responseInfo) {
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
     * bleService must be non-null here. BleInterface.connect result codes as handled below: 0
     * means connected and the command is sent, 1 gives the device-not-found dialog and event, and
     * any other value gives the init-failed dialog and event.
     */
    private void sendDoorCardCommand() {

        bleService.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = BleInterface.connect(key.getLockerType(), bleService, key);
                if (result == 0) {

                    // The locker number is set on BleCmd before this send, as it also is before
                    // each poll in waitForCardQuery.
                    BleCmd.setLockerNo(DateUtils.lockerNoToBytes(key.getLockerNo()));
                    final SyncWaiter waiter = new SyncWaiter();
                    // The waiter is reset before the send so that only this command's ack can
                    // release it.
                    waiter.reset();
                    BleInterface.send(bleService, commandBytes, new BleCallback() {
                        @Override
                        public void onDataReceived(String address, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(key.getLockerType(), data);
                            // Only an CardSwipeAck affects the flow. Any other ack is ignored
                            // and does not wake the waiter.
                            if (ack instanceof CardSwipeAck) {
                                // A status of 0 schedules card polling after 3000 ms; any other
                                // status shows the toast and error dialog right away.
                                if (ack.getStatus() == 0) {
                                    LogUtils.debug("发送添加门卡指令成功，等待添加门卡");
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            waitForCardQuery(key);
                                        }
                                    }, 3000);
                                } else {
                                    String error = "添加开门失败-无法找到该门锁";
                                    ToastUtils.show(error + BleCmd.setOpCardResult(0));
                                    showErrorDialog(getString(R.string.f1_add_door_card_error_dialog));
                                    dismissProgressDialog();
                                }
                                // Runs for both branches, so waitFor returns as soon as a
                                // CardSwipeAck arrives.
                                waiter.notifyResult((ack.getStatus() == 0));
                            }
                        }
                    });
                    // Waits up to 30000 ms. A result of 1 gets the same toast and dialog as a
                    // failed status; other results leave the outcome to the ack callback.
                    int waiterResult = waiter.waitFor(30000);
                    if (waiterResult == 1) {
                        String error = "添加开门失败-无法找到该门锁";
                        ToastUtils.show(error + BleCmd.setOpCardResult(0));
                        dismissProgressDialog();
                        showErrorDialog(getString(R.string.f1_add_door_card_error_dialog));
                    }
                } else {
                    if (result == 1) {
                        String error = "添加开门失败-无法找到该门锁";
                        dismissProgressDialog();
                        StatisticUtil.onEvent(AnalyticsEvents.BLE_NOT_FOUND, null);
                        showErrorDialog(getString(R.string.ble_error_not_found_device));
                        ToastUtils.show(error);
                    } else {
                        String error = "添加开门失败-设置通知失败";
                        dismissProgressDialog();
                        StatisticUtil.onEvent(AnalyticsEvents.BLE_INIT_FAILED, null);
                        showErrorDialog(getString(R.string.ble_error_init_failed));
                        ToastUtils.show(error);
                    }

                }
            }
        }).start();
    }

    /**
     * Starts a thread with its own Looper so the Handler can schedule delayed polls and a timeout.
     * The thread runs until one of the branches quits its looper. Polls read
     * AddDoorCardMemeberActivity.this.key.
     */
    public void waitForCardQuery(final Key key) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // message 1 polls the lock for the card, message 2 is the overall timeout
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // Delay in milliseconds between two polls.
                        final long time = 3000;
                        switch (msg.what) {
                            case 1:
                                final byte[] command = BleCmd.queryOpLockCard();
                                BleCmd.setLockerNo(DateUtils.lockerNoToBytes(AddDoorCardMemeberActivity.this.key.getLockerNo()));
                                BleInterface.send(bleService, command, new BleCallback() {
                                    @Override
                                    public void onDataReceived(String address, byte[] data) {
                                        BleCmdAck ack = BleCmd.parseAck(AddDoorCardMemeberActivity.this.key.getLockerType(), data);

                                        if (ack != null && ack instanceof AuthKeyAck) {

                                            final AuthKeyAck fingerPrintAck = (AuthKeyAck) ack;
                                            logAddDoorAck(fingerPrintAck);

                                            // Result 0 means the card was read. The timeout is
                                            // cancelled and the looper quit before the card's
                                            // validity times, number and key are submitted;
                                            // submitAddCard runs on the BLE callback thread.
                                            if (fingerPrintAck.getResult() == 0L) {
                                                ToastUtils.show("添加开门数据获取成功");
                                                AddDoorCardMemeberActivity.this.handler.removeMessages(2);
                                                AddDoorCardMemeberActivity.this.handler.getLooper().quit();
                                                submitAddCard(fingerPrintAck.getValidTimeStart(), fingerPrintAck.getValidTimeEnd(), fingerPrintAck.getPwdNo(), fingerPrintAck.getCardKey());

                                            } else if (fingerPrintAck.getResult() == 2L) {
                                                showErrorDialog("门卡已被添加过");
                                                handler.removeMessages(2);
                                                dismissProgressDialog();
                                                handler.getLooper().quit();
                                            } else {
                                                // retryCount starts at 1 and is incremented after
                                                // each check. Traced: non-zero results at counts 1
                                                // to 9 each re-poll after 3000 ms, and the tenth
                                                // non-zero result fails, so there are at most ten
                                                // polls. On failure the count resets to 0, and the
                                                // ++ below brings it back to 1 for the next run.
                                                if (retryCount < 10) {
                                                    handler.sendEmptyMessageDelayed(1, time);
                                                } else {
                                                    retryCount = 0;
                                                    String error = "添加门卡失败-无法找到该门锁";
                                                    ToastUtils.show(error + BleCmd.setOpCardResult(0));
                                                    showErrorDialog(getString(R.string.f1_add_door_card_error_dialog));
                                                    handler.removeMessages(2);
                                                    dismissProgressDialog();
                                                    handler.getLooper().quit();

                                                }
                                                retryCount++;
                                            }
                                        } else {
                                            handler.removeMessages(2);
                                            dismissProgressDialog();
                                            showErrorDialog(getString(R.string.f1_add_door_card_error_dialog));
                                            handler.getLooper().quit();
                                        }
                                    }
                                });
                                break;
                            // Overall timeout: pending polls are dropped and the thread's looper
                            // stops, which ends the thread.
                            case 2:
                                dismissProgressDialog();
                                showErrorDialog(getString(R.string.f1_add_door_card_error_dialog));
                                handler.removeMessages(1);
                                Looper.myLooper().quit();
                                break;
                        }
                    }
                };
                // The timeout comes from F1sAddFingerActivity.fingerTimeout; the first poll goes
                // out at once.
                handler.sendEmptyMessageDelayed(2, F1sAddFingerActivity.fingerTimeout);
                handler.sendEmptyMessage(1);
                Looper.loop();

            }
        }).start();
    }

    /**
     * Shared by every card-query run and set back only on the max-retry failure path, so a run
     * that ends another way keeps its count for the next run.
     */
    private int retryCount = 1;

    private void logAddDoorAck(AuthKeyAck fingerPrintAck) {
        long cardKey = fingerPrintAck.getCardKey();
        long cardEndTime = fingerPrintAck.getValidTimeEnd();
        long cardStartTime = fingerPrintAck.getValidTimeStart();
        LogUtils.debug("BleGetAddDoorAck:" + cardKey + ", " + cardEndTime + "," + cardStartTime);
    }

    /**
     * The validity times, card number and card key all come from the lock's AuthKeyAck, not
     * from this screen. commentView is set by the comment dialog, which is the only path that
     * reaches this call.
     */
    public void submitAddCard(final long startTime, final long endTime, final long cardNo, final long cardKey) {
        // An empty remark falls back to the dialog's hint text: with "commensize" at 3 it becomes
        // 门卡4. The preference is only read here.
        String remarkName = commentView.getText().toString();
        int size = PreferenceUtils.getInt("commensize", 0);
        if (remarkName.isEmpty()) {
            remarkName = "门卡" + (size + 1);
        }
        String url = ApiUrls.ADD_CARD;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("valid_time_start", "" + startTime);
        params.addBodyParameter("valid_time_end", "" + endTime);
        params.addBodyParameter("pwd_no", "" + cardNo);
        params.addBodyParameter("remark_name", remarkName);
        params.addBodyParameter("op_type", "0");
        params.addBodyParameter("key", "" + cardKey);
        // The reply is handled by deleteCallback, which goes on to the lock confirmation.
        HttpClient.send(params, deleteCallback);
    }

    private HttpCallback deleteCallback = new HttpCallback() {

        @Override
        public void onSuccess(String responseInfo) {
            ApiResponse headerResult = new ApiResponse(responseInfo);
            String serviceCode = headerResult.getCode();
            if ("HH0000".equalsIgnoreCase(serviceCode)) {
                final JSONObject dataArray = headerResult.getJson();
                final JSONObject data = dataArray.getJSONObject("data");
                commandBytes = DateUtils.hexStringToBytes(data.getString("del_command"));
                LogUtils.debug("del_command:" + data.getString("del_command"));
                // Runs on the HTTP callback thread, and sendOpCardResult waits there for the
                // lock's ack.
                sendOpCardResult(0);
            } else {
                dismissProgressDialog();
                String msg = headerResult.getMessage();
                showDialog(msg);
            }
        }

        @Override
        public void onFinished(final String responseInfo) {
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
     * The int parameter named key hides the key field and goes straight to BleCmd.setOpCardResult;
     * deleteCallback passes 0.
     */
    public void sendOpCardResult(int key) {

        final byte[] cmd = BleCmd.setOpCardResult(key);

        final SyncWaiter waiter = new SyncWaiter();
        waiter.reset();
        BleInterface.send(bleService, cmd, new BleCallback() {
            @Override
            public void onDataReceived(String address, byte[] data) {
                // The ack is parsed with BleInterface.mType instead of the key's locker
                // type.
                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                if (ack != null) {
                    // Any BleSetAddDoorAck closes the screen, whatever its status. The status only
                    // decides the waiter result.
                    if (ack instanceof BleSetAddDoorAck) {
                        AddDoorCardMemeberActivity.this.dismissProgressDialog();
                        finish();
                        waiter.notifyResult((ack.getStatus() == 0));
                    }

                }
            }
        });
        int result = waiter.waitFor(30000);
        // Any non-zero waiter result shows the error dialog after the progress dialog is
        // dismissed.
        if (result != 0) {
            dismissProgressDialog();
            showErrorDialog(getString(R.string.f1_add_door_card_error_dialog));
        }
    }

    /**
     * Passes the dialog to postDelayed with no delay; this is how the background threads here show
     * errors. Any exception from showDialog is dropped.
     */
    protected void showErrorDialog(final String msg) {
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
     * Rebuilt on each tap, and skipped if the activity is finishing. commentView is taken from
     * this dialog, so submitAddCard reads whatever was typed here. The hint uses the same 门卡 plus
     * ("commensize" + 1) default that submitAddCard applies to an empty remark.
     */
    private void showCommentDialog() {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    if (AddDoorCardMemeberActivity.this.isFinishing()) return;
                    DialogBuilder2 builder = new DialogBuilder2(AddDoorCardMemeberActivity.this);
                    builder.setCustomView(R.layout.install_locker_set_comment_dialog_content);
                    builder.setPositiveText(R.string.save);
                    final Dialog dialog = builder.build();
                    commentView = (TextView) dialog.findViewById(R.id.locker_comment);
                    int size = PreferenceUtils.getInt("commensize", 0);
                    commentView.setHint("门卡" + (size + 1));
                    builder.setOnPositiveClickListener(new DialogBuilder2.DialogClickListener() {

                        @Override
                        public boolean onClick(@NonNull Dialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                            // The progress dialog stays up across the whole server, BLE and
                            // polling sequence; each end path dismisses it.
                            showProgressDialogIntederminate(false);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    requestAuth();
                                }
                            }).start();
                            return true;
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
