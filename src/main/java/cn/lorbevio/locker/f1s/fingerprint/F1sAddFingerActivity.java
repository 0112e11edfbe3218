/*
 * Runs fingerprint enrolment on an F1s lock through a chain of server requests and BLE exchanges.
 * Binding BleService triggers an authorisation request. The command it returns is sent over BLE,
 * and a good 0x201C reply starts a polling thread whose Handler re-queries the lock's status every
 * retryIntervalMs until the lock reports a result or fingerTimeout passes. A finished result is
 * uploaded to the server, whose reply carries a second command sent over the same connection, and
 * its acknowledgement opens the success page. Failures are reported through showErrorDialog, and
 * state such as key, bleService, handler and deviceId is shared between the main, worker and
 * polling threads.
 */
package cn.lorbevio.locker.f1s.fingerprint;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.bean.CommandBean;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.DeleteFingerAck;
import cn.lorbevio.locker.ble.cmd.ack.QueryFingerStatusAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.GifView;

import com.alibaba.fastjson.JSON;

import org.xutils.http.RequestParams;

public class F1sAddFingerActivity extends BaseActivity {
    private GifView gifView;
    /**
     * Taken from the PARAM_KEY_ID extra; key is looked up from it again on every resume.
     */
    private String keyId;
    private Key key;
    /**
     * Device id returned by the server in addCallback, handed to the success page as FINGER_ID.
     */
    private String deviceId;
    /**
     * The single error dialog; showErrorDialog checks it so that concurrent failures produce only
     * one dialog.
     */
    private Dialog dialog;
    /**
     * Created on the polling thread by startFingerQuery and bound to that thread's Looper; null
     * until polling starts, and onDestroy quits its looper.
     */
    private Handler handler;

    /**
     * Handles the reply to requestAuthorization: code HH0000 carries a CommandBean whose
     * command_val is parsed into bytes and sent to the lock, and any other code shows the server's
     * message. onFinished is treated as the network-failure path.
     */
    private HttpCallback authCallback = new HttpCallback() {
        public void onFinished(String response) {
            showErrorDialog(getString(R.string.input_finger_fail_network));
        }

        public void onSuccess(String response) {
            ApiResponse apiResponse = new ApiResponse(response);
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                CommandBean bean = apiResponse.getData().toJavaObject(CommandBean.class);
                LogUtils.debug("command_val:" + DateUtils.parseCommand(bean.getCommand_val()));
                sendAddFingerCommand(bean);
            } else {
                showErrorDialog(apiResponse.getMessage());
            }
        }
    };
    /**
     * Counts status replies that said "in progress"; starts at 1 and is compared with
     * fingerTimeout / retryIntervalMs in retryFingerQuery.
     */
    private int retryCount = 1;
    /**
     * Delay before the first status query after the 0x201C acknowledgement, and between later
     * re-queries.
     */
    public int retryIntervalMs = 2000;
    /**
     * Overall polling limit: message 2 fires this long after polling starts, and the value also
     * sets the retry cap, 30000 / 2000 = 15.
     */
    public static int fingerTimeout = 30000;

    /**
     * Handles the reply to uploadFingerInfo: on HH0000 the server's device_id is kept in deviceId
     * and the returned command is passed to sendActivateCommand.
     */
    private HttpCallback addCallback = new HttpCallback() {
        public void onFinished(String response) {
            showErrorDialog(getString(R.string.input_finger_fail_network));
        }

        public void onSuccess(String response) {
            ApiResponse apiResponse = new ApiResponse(response);
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                CommandBean bean = apiResponse.getData().toJavaObject(CommandBean.class);
                LogUtils.debug("command_val:" + DateUtils.parseCommand(bean.getCommand_val()));
                deviceId = bean.getDevice_id();
                sendActivateCommand(bean);
            } else {
                showErrorDialog(apiResponse.getMessage());
            }
        }
    };
    /**
     * Fingerprints already on the key, from the FINGER_COUNT extra; used only to build the default
     * name.
     */
    private int fingerCount;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onResume binds again while
     * it is null.
     */
    private BleService bleService = null;
    /**
     * The OR in onResume keeps this true if a later bindService returns false, so onDestroy still
     * unbinds the earlier binding.
     */
    private boolean serviceBound = false;
    private String fingerName;

    /**
     * Connects to the lock and sends the server-issued command, then blocks a worker thread until
     * the lock answers. reset() runs on the calling thread before the worker starts.
     */
    private void sendAddFingerCommand(final CommandBean command) {
        bleService.reset();
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (!BleUtils.isBleEnabled(AppContext.getContext())) {
                    showErrorDialog(getString(R.string.input_finger_fail_ble_closed));
                    return;
                }
                // connect returns 0 on success and 1 when the lock is not found; any other value
                // is a setup failure. Each branch shows its own message and analytics event.
                int ret = BleInterface.connect(key.getLockerType(), bleService, key);
                if (ret == 0) {
                    // BleCmd keeps the locker number statically, so it is set from this key before
                    // the exchange; the status query sets it again.
                    BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.prepare();
                    BleInterface.send(bleService,
                            DateUtils.parseCommand(command.getCommand_val()),
                            new BleCallback() {

                                @Override
                                public void onDataReceived(String device,
                                                           byte[] data) {
                                    BleCmdAck cmdAck = BleCmd.parseAck(BleInterface.mType, data);
                                    if (cmdAck == null) {
                                        return;
                                    }
                                    // Only acknowledgements of type 0x201C are handled; anything
                                    // else is ignored and the wait continues.
                                    if (cmdAck.getCmdType() == 0x201C) {
                                        if (cmdAck.getStatus() == 0) {
                                            LogUtils.debug("发送添加指纹指令成功，门锁提示添加指纹");
                                            // Status 0 means the lock accepted the command, so
                                            // polling starts retryIntervalMs later (2000 ms by
                                            // default).
                                            postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    startFingerQuery();
                                                }
                                            }, retryIntervalMs);
                                        } else {
                                            ToastUtils.show("发送添加指纹指令失败 门锁应答解析失败" +
                                                    BleCmd.setOpCardResult(0));
                                            showErrorDialog(getString(R.string.input_finger_fail));
                                        }
                                        waiter.notifyResult(cmdAck.getStatus() == 0);
                                    }
                                }
                            });
                    // Waits up to 30 s. A zero result ends the thread with polling already
                    // scheduled; any other result shows the generic failure, and if the callback
                    // already reported an error, the open-dialog check in showErrorDialog prevents
                    // a second dialog.
                    if (waiter.waitResult(30000) == 0) {
                        return;
                    } else {
                        ToastUtils.show("发送添加指纹指令失败 " + BleCmd.setOpCardResult(0));
                        showErrorDialog(getString(R.string.input_finger_fail));
                        return;
                    }
                } else if (ret == 1) {
                    ToastUtils.show("发送添加指纹指令失败-无法找到该门锁");
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_NOT_FOUND, null);
                    showErrorDialog(getString(R.string.ble_error_not_found_device));
                } else {
                    ToastUtils.show("发送添加指纹指令失败-设置通知失败");
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_INIT_FAILED, null);
                    showErrorDialog(getString(R.string.ble_error_init_failed));
                }
            }
        }).start();
    }

    /**
     * 上传指纹信息
     */
    private void uploadFingerInfo(QueryFingerStatusAck ack) {
        String url = ApiUrls.ADD_FINGERPRINT;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "0");
        // The default name is the localised word plus one more than the existing count; for
        // example, fingerCount 2 gives the suffix 3.
        fingerName = getString(R.string.fingerprint) + (fingerCount + 1);
        params.addBodyParameter("name", fingerName);
        params.addBodyParameter("valid_time_start", key.getStartTime() + "");
        params.addBodyParameter("valid_time_end", key.getEndTime() + "");
        HttpClient.request(params, addCallback);
    }

    /**
     * Called from worker, polling and HTTP callback threads, so the work is posted instead of run
     * inline. Dismissing the dialog finishes the activity, so any error ends the screen;
     * exceptions while showing are printed and dropped.
     */
    protected void showErrorDialog(final String msg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dismissProgressDialog();
                    if (dialog != null && dialog.isShowing()) {
                        // 对话框已经弹出来了，这里不再弹了
                        return;
                    }
                    dialog = showDialog(msg);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    /**
     * Does not reset or reconnect. It reuses the BLE connection opened by sendAddFingerCommand,
     * and only DeleteFingerAck replies are handled.
     */
    private void sendActivateCommand(CommandBean command) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (!BleUtils.isBleEnabled(AppContext.getContext())) {
                    showErrorDialog(getString(R.string.input_finger_fail_ble_closed));
                    return;
                }
                final SyncWaiter waiter = new SyncWaiter();
                waiter.prepare();
                BleInterface.send(
                        bleService,
                        DateUtils.parseCommand(command.getCommand_val()),
                        new BleCallback() {

                            @Override
                            public void onDataReceived(String device,
                                                       byte[] data) {
                                BleCmdAck cmdAck = BleCmd.parseAck(BleInterface.mType, data);
                                if (cmdAck instanceof DeleteFingerAck) {
                                    if (cmdAck.getStatus() == 0) {
                                        LogUtils.debug("激活指纹成功，跳转到添加指纹成功页");
                                        goToSuccessPage();
                                    } else {
                                        ToastUtils.show("发送激活指纹指令 门锁应答解析失败" + BleCmd.setOpCardResult(0));
                                        showErrorDialog(getString(R.string.input_finger_fail));
                                    }
                                    waiter.notifyResult(cmdAck.getStatus() == 0);
                                }
                            }
                        });
                // Waits 5 s, far less than the add command. A non-zero result shows the generic
                // failure, and after an error acknowledgement the dialog check stops a duplicate.
                if (waiter.waitResult(5000) != 0) {
                    ToastUtils.show("发送激活指纹指令失败 " + BleCmd.setOpCardResult(0));
                    showErrorDialog(getString(R.string.input_finger_fail));
                }
            }
        }).start();
    }

    /**
     * With no key id, key stays null and onCreate leaves the animation unset.
     */
    private void readIntentExtras() {
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            fingerCount = bundle.getInt("FINGER_COUNT");
        }
        if (keyId != null) {
            key = KeyManager.getInstance().getKey(keyId);
        }
    }

    /**
     * Requests the auth command for this lock with op_type 3 over the key's validity window; the
     * reply goes to authCallback.
     */
    private void requestAuthorization() {
        String url = ApiUrls.REQUEST_AUTH_COMMAND;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "3");
        params.addBodyParameter("auth_time_start", key.getStartTime() + "");
        params.addBodyParameter("auth_time_end", key.getEndTime() + "");
        HttpClient.request(params, authCallback);
    }

    /**
     * 指纹添加结果查询失败，需要重试调用查询接口，最多重试大约30秒
     */
    private void retryFingerQuery() {
        // With the defaults the cap is 15. Counts 1 to 14 each schedule another query 2 s later,
        // so 14 re-queries follow the first. At 15 polling stops, and the pending timeout (message
        // 2) is removed so it does not raise a second failure.
        if (retryCount < (fingerTimeout / retryIntervalMs)) { // 重试30秒
            handler.sendEmptyMessageDelayed(1, retryIntervalMs);
        } else {
            retryCount = 1;
            ToastUtils.show("添加指纹失败 门锁返回指纹添加失败" + BleCmd.setOpCardResult(0));
            handler.removeMessages(2);
            showErrorDialog(getString(R.string.input_finger_fail));
        }
        ++retryCount;
    }

    /**
     * Runs on the BLE callback thread once the activation acknowledgement has status 0. The
     * success page reads FINGER_ID and FINGER_NAME from these extras.
     */
    private void goToSuccessPage() {
        F1sFingerListActivity.needRefresh = true;
        getExtra().putString("FINGER_ID", deviceId);
        getExtra().putString("FINGER_NAME", fingerName);
        ActivityUtils.startActivity(this, F1sAddFingerSuccessActivity.class, getExtra());
        // 跳转到成功页面的时候删除导航页
        ActivityUtils.finishActivity(F1sAddFingerLeadActivity.class);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.input_fingerprint_ing_title);
        // Swipe-back is off, so leaving goes through onBackPressed and its confirmation dialog.
        setSwipeBackEnable(false);
        readIntentExtras();
        setContentView(R.layout.activity_f1s_add_finger);
        if (key != null) {
            initGifView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Quitting the looper ends the polling thread and drops any pending query or timeout
        // message.
        if (handler != null) {
            handler.getLooper().quit();
        }
        // Detaches this screen's connect callback from the service and resets it before unbinding.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            this.unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is re-read on every resume; if it has been removed, the screen closes before any
        // binding.
        if (keyId != null) {
            key = KeyManager.getInstance().getKey(keyId);
            if (key == null) {
                finish();
                return;
            }
        }
		/* 绑定蓝牙服务 */
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            // Binding happens only while no service is held. Each call to onServiceConnected
            // restarts the flow from requestAuthorization.
            serviceBound = bindService(gattServiceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE) || serviceBound;
        }
    }

    // Code to manage Service lifecycle.
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
            // Scanning is stopped and state reset so the later connect starts from a clean
            // service. The enrolment command is asked for only now, since sending it needs the
            // service.
            bleService.stopScan();
            bleService.reset();
            requestAuthorization();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference lets the next onResume bind again.
            bleService = null;
        }
    };

    public void initGifView() {
        gifView = (GifView) findViewById(R.id.gif_view);
        gifView.setMovieResource(R.drawable.f1s_finger_print_add_gif);
    }

    /**
     * 开始查询指纹添加进度
     */
    public void startFingerQuery() {

        // Polling runs on its own Looper thread, and the Handler processes messages there: message
        // 1 sends one status query, and message 2 is the overall failure after fingerTimeout. Each
        // call replaces the handler field.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 1:
                                // If Bluetooth goes off mid-poll, the timeout is cancelled so that
                                // only this error is shown.
                                if (!BleUtils.isBleEnabled(AppContext.getContext())) {
                                    showErrorDialog(getString(R.string.input_finger_fail_ble_closed));
                                    handler.removeMessages(2);
                                    return;
                                }
                                byte[] command = BleCmd.querySetOpenDoorResult(0);
                                BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));
                                BleInterface.send(bleService, command,
                                        new BleCallback() {

                                            @Override
                                            public void onDataReceived(
                                                    String device, byte[] data) {
                                                BleCmdAck cmdAck = BleCmd.parseAck(
                                                        BleInterface.mType, data);
                                                if (cmdAck == null) {
                                                    return;
                                                }
                                                // Status 0 uploads the result, and 2 means in
                                                // progress, so another query is scheduled. Statuses
                                                // 3 and 4 choose their own failure strings; any
                                                // other status uses the generic one.
                                                if (cmdAck instanceof QueryFingerStatusAck) {
                                                    QueryFingerStatusAck fingerQueryAck = (QueryFingerStatusAck) cmdAck;
                                                    if (fingerQueryAck.getAddStatus() == 0x00) {
                                                        ToastUtils.show("添加指纹数据获取成功");
                                                        uploadFingerInfo(fingerQueryAck);
                                                    } else if (fingerQueryAck.getAddStatus() == 0x02) { // 门锁返回进行中
                                                        retryFingerQuery();
                                                        // Returning here keeps message 2 queued, so the
                                                        // overall timeout still applies while retrying.
                                                        return;
                                                    } else {
                                                        int stringId = R.string.input_finger_fail;
                                                        if (fingerQueryAck.getAddStatus() == 0x03) {
                                                            stringId = R.string.input_finger_fail_finger_exit;
                                                        } else if (fingerQueryAck.getAddStatus() == 0x04) {
                                                            stringId = R.string.input_finger_fail_timeout;
                                                        }
                                                        showErrorDialog(getString(stringId));
                                                    }
                                                    // Any final outcome cancels the pending timeout.
                                                    handler.removeMessages(2);
                                                } else {
                                                    // Other acknowledgement types are ignored and
                                                    // polling keeps waiting.
                                                    return;
                                                }
                                            }
                                        });
                                break;

                            case 2:
                                showErrorDialog(getString(R.string.input_finger_fail));
                                break;
                            default:
                                break;
                        }
                    }
                };
                // The first query goes out at once and the timeout is armed alongside it;
                // Looper.loop then blocks this thread until onDestroy quits it.
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessageDelayed(2, fingerTimeout);
                Looper.loop();
            }
        }).start();
    }

    /**
     * Confirming only finishes the activity; onDestroy then stops polling, resets the BLE service
     * and unbinds.
     */
    public void showCancelDialog() {
        DialogBuilder2 builder = new DialogBuilder2(this);
        builder.setTitle(R.string.cancel_input_finger_dialog_title);
        builder.setPositiveText(R.string.confirm);
        builder.setNegativeText(R.string.cancel);
        builder.setOnConfirmListener(new DialogBuilder2.DialogClickListener() {

            @Override
            public boolean onClick(@NonNull Dialog dialog,
                                   @NonNull com.afollestad.materialdialogs.DialogAction materialDialog) {
                finish();
                return true;
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }
}
