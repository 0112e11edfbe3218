/*
 * Walks a user through enrolling a fingerprint on an F2 lock over BLE, driven by commands from the
 * server. Once the BLE service binds, an HTTP request fetches the add command, and a background
 * thread sends it to the lock. An accepted ack starts a polling loop on its own Looper thread.
 * That loop queries enrolment status every retryDelay ms until the lock finishes, fails, or
 * addFingerTimeout passes. A finished enrolment triggers a second HTTP request whose command
 * activateFinger sends over BLE, after which the confirm button leads to F2AddFingerLeadActivity;
 * failure paths go through showFailDialog, whose button finishes the activity.
 */
package cn.lorbevio.locker.f2.member.fingerprint;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.dialog.DialogInfo;
import cn.lorbevio.base.utils.dialog.DialogOptions;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.bean.CommandBean;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.QueryFingerStatusAck;
import cn.lorbevio.locker.ble.cmd.ack.DeleteFingerAck;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSON;

import org.xutils.http.RequestParams;

import pl.droidsonroids.gif.GifImageView;

public class F2AddFingerActivity extends BaseActivity {
    /**
     * Overall limit in milliseconds for the status-polling loop. startAddFingerLoop queues message
     * 2 this far ahead, and it is removed when bleCallback ends the loop.
     */
    public static int addFingerTimeout = 60_000;
    private TextView titleView;
    private TextView hintView;
    private Button confirmButton;
    private String deviceId;
    private String keyId;
    private Key key;
    private String userId;
    private CommandBean command;
    private GifImageView dynamicView;
    private GifImageView staticView;
    private int fingerStep = 1;
    private int fingerCount = 0;

    /**
     * Handles the reply to requestAddFingerCommand. Only code HH0000, compared ignoring case,
     * yields a command: its data is mapped to CommandBean and stored in the command field, which
     * sendAddFingerCommand reads from its worker thread.
     */
    private HttpCallback commandCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result) {
            ApiResponse apiResponse = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                command = apiResponse.getData().toJavaObject(CommandBean.class);
                LogUtils.i("command_val:" + DateUtils.parseHex(command.getCommand_val()));
                sendAddFingerCommand();
            } else {
                showFailDialog(apiResponse.getMessage());
            }
        }

        @Override
        public void onFinished(final String errorMsg) {
            // Any call here shows the network-failure dialog, and dismissing it finishes the
            // activity.
            showFailDialog(getString(R.string.input_finger_fail_network));
        }
    };

    /**
     * Runs on its own thread because SyncWaiter.await blocks for up to 15 seconds. Only an
     * DeleteFingerAck ends the wait; other acks are ignored.
     */
    private void activateFinger(final CommandBean commandBean) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked before the BLE exchange, so a disabled adapter fails at once with its
                // own message instead of waiting out the 15000 ms limit.
                if (!BleUtils.isEnabled(AppContext.get())) {
                    showFailDialog(getString(R.string.input_finger_fail_ble_closed));
                    return;
                }
                // A new waiter is made for each send; setResult in the callback records the
                // outcome that the await below waits for.
                final SyncWaiter waiter = new SyncWaiter();
                waiter.reset();
                BleInterface.send(bleService, DateUtils.parseHex(commandBean.getCommand_val()), new BleCallback() {
                    @Override
                    public void onDataReceived(String bleAddr, byte[] data) {
                        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                        if (ack instanceof DeleteFingerAck) {
                            if (ack.getStatus() == 0) {
                                // 激活成功
                                LogUtils.i("激活指纹成功，跳转到添加指纹成功页");
                                // View changes are queued with postDelayed rather than made in the
                                // BLE callback. The success screen shows the last static image and
                                // reveals the confirm button that initViews left disabled and
                                // invisible.
                                F2AddFingerActivity.this.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        staticView.setBackgroundResource(R.drawable.static_finger_print_8);
                                        dynamicView.setVisibility(View.GONE);
                                        titleView.setText(R.string.add_succ);
                                        hintView.setText(R.string.add_finger_succ_hint);
                                        confirmButton.setEnabled(true);
                                        confirmButton.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                ToastUtils.show("发送激活指纹指令 门锁应答解析失败" + BleCmd.setOpCardResult(0));
                                showFailDialog(getString(R.string.input_finger_fail));
                            }
                            waiter.setResult(ack.getStatus() == 0);
                        }
                    }
                });
                if (waiter.await(15000) == 1) {
                    ToastUtils.show("发送激活指纹指令失败 " + BleCmd.setOpCardResult(0));
                    showFailDialog(getString(R.string.input_finger_fail));
                }
            }
        }).start();
    }

    private int fingerPrintCount = 1;

    private void requestFingerResult(QueryFingerStatusAck ack) {
        String url = ApiUrls.fingerResultUrl;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("device_user_id", userId);
        HttpClient.post(params, statusCallback);
    }

    /**
     * Sends every failure to one modal dialog: any progress dialog is dismissed first, and the
     * single confirm button finishes the activity. Work is queued through postDelayed with zero
     * delay; callers include the BLE worker threads and the polling thread. Exceptions while
     * building the dialog are only printed.
     */
    private void showFailDialog(final String failMsg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dismissProgressDialog();
                    showGoPlusDialog(failMsg, "", getString(R.string.confirm), "",
                            new DialogOptions.DialogButtonCallback() {
                                @Override
                                public boolean onButtonClick(@NonNull DialogInfo dialogInfo,
                                                             @NonNull com.afollestad.materialdialogs.DialogAction materialDialog) {
                                    finish();
                                    return true;
                                }
                            }, false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    /**
     * Missing extras leave keyId null, so key stays null and onCreate skips initViews.
     */
    private void readIntentExtras() {
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            fingerCount = bundle.getInt("FINGER_COUNT");
            userId = bundle.getString("BUNDLE_USER_ID");

        }
        if (keyId != null) {
            key = KeyManager.getInstance().getKey(keyId);
        }
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        readIntentExtras();
        setContentView(R.layout.activity_f2_add_finger);
        // Without a known key the layout is shown, but no views are set up and no command is
        // requested. The command is asked for once the BLE service is bound (onServiceConnected).
        if (key != null) {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbind whenever a bind was requested. The callback is cleared before reset so no
        // listener outlives the activity.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (bound) {
            bound = false;
            unbindService(serviceConnection);
        }
        // handler belongs to the polling thread. Clearing its messages drops a pending query or
        // timeout, and quitting its Looper ends that thread's Looper.loop.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is looked up again on every resume. If KeyManager no longer has it, the activity
        // closes before any bind.
        if (keyId != null) {
            key = KeyManager.getInstance().getKey(keyId);
            if (key == null) {
                finish();
                return;
            }
        }
        // Binding happens here, not in onCreate. sendAddFingerCommand dereferences bleService, so
        // the command is requested only once this connection is up.
        if (bleService == null) {
            Intent service = new Intent(this, BleService.class);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    /**
     * Asks the server for the add-fingerprint command: op_type 3, plus the key's authorised start
     * and end times sent as strings.
     */
    private void requestAddFingerCommand() {
        String url = ApiUrls.fingerCommandUrl;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "3");
        params.addBodyParameter("auth_time_start", key.getStartTime() + "");
        params.addBodyParameter("auth_time_end", key.getEndTime() + "");
        HttpClient.post(params, commandCallback);
    }

    private BleService bleService = null;
    /**
     * Set when bindService is called and cleared in onDestroy before unbindService.
     */
    private boolean bound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            bleService = ((BleService.LocalBinder) rawBinder).getService();
            // Scanning is stopped and the service reset before use. The command request then
            // starts the whole enrolment flow, so no BLE step runs before this connection exists.
            bleService.stopScan();
            bleService.reset();
            if (key != null) {
                requestAddFingerCommand();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            bleService = null;
        }
    };

    /**
     * The connect-and-send runs on a new thread because waiter.await blocks for up to 30000 ms.
     */
    private void sendAddFingerCommand() {
        bleService.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!BleUtils.isEnabled(AppContext.get())) {
                    showFailDialog(getString(R.string.input_finger_fail_ble_closed));
                    return;
                }
                int setupResult = BleInterface.connect(key.getLockerType(), bleService, key);
                if (setupResult == 0) {
                    // The lock number is put into BleCmd before sending, as the polling loop also
                    // does before each status query.
                    BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.reset();
                    BleInterface.send(bleService, DateUtils.parseHex(command.getCommand_val()), new BleCallback() {
                        @Override
                        public void onDataReceived(String bleAddr, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            if (ack == null) {
                                return;
                            }
                            // response to the add-fingerprint command
                            if (ack.getCmdType() == 8220) {
                                // On success, startAddFingerLoop is deferred by retryDelay, 2000
                                // ms by default, before the first status query.
                                if (ack.getStatus() == 0) {
                                    LogUtils.i("发送添加指纹指令成功，门锁提示添加指纹");
                                    F2AddFingerActivity.this.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startAddFingerLoop();
                                        }
                                    }, retryDelay);
                                } else {
                                    ToastUtils.show("发送添加指纹指令失败 门锁应答解析失败" + BleCmd.setOpCardResult(0));
                                    showFailDialog(getString(R.string.input_finger_fail));
                                }
                                waiter.setResult(ack.getStatus() == 0);
                            }
                        }
                    });
                    // Waits up to 30 seconds for the add-fingerprint ack. A timeout is reported
                    // as failure; a failed ack has reported itself.
                    if (waiter.await(30000) == 1) {
                        ToastUtils.show("发送添加指纹指令失败 " + BleCmd.setOpCardResult(0));
                        showFailDialog(getString(R.string.input_finger_fail));
                    }
                } else if (setupResult == 1) {
                    ToastUtils.show("发送添加指纹指令失败-无法找到该门锁");
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_NOT_FOUND, null);
                    showFailDialog(getString(R.string.ble_error_not_found_device));
                } else {
                    ToastUtils.show("发送添加指纹指令失败-设置通知失败");
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_INIT_FAILED, null);
                    showFailDialog(getString(R.string.ble_error_init_failed));
                }
            }
        }).start();
    }

    public int retryDelay = 2000;

    /**
     * Maps fingerPrintCount 1 to 8 onto the animated and static drawables, with the static image
     * showing the previous step's drawable. At 5 the title and hint switch to the continue texts;
     * other values change nothing.
     */
    private void updateFingerImage() {

        postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (fingerPrintCount) {
                    case 1:
                        dynamicView.setVisibility(View.VISIBLE);
                        dynamicView.setBackgroundResource(R.drawable.finger_print_1);
                        break;
                    case 2:
                        staticView.setBackgroundResource(R.drawable.static_finger_print_1);
                        dynamicView.setBackgroundResource(R.drawable.finger_print_2);
                        break;
                    case 3:
                        staticView.setBackgroundResource(R.drawable.static_finger_print_2);
                        dynamicView.setBackgroundResource(R.drawable.finger_print_3);
                        break;
                    case 4:
                        staticView.setBackgroundResource(R.drawable.static_finger_print_3);
                        dynamicView.setBackgroundResource(R.drawable.finger_print_4);
                        break;
                    case 5:
                        titleView.setText(R.string.f2_add_finger_continue);
                        hintView.setText(R.string.f2_add_finger_continue_tip);
                        staticView.setBackgroundResource(R.drawable.static_finger_print_4_2);
                        dynamicView.setBackgroundResource(R.drawable.finger_print_5);
                        break;
                    case 6:
                        staticView.setBackgroundResource(R.drawable.static_finger_print_5);
                        dynamicView.setBackgroundResource(R.drawable.finger_print_6);
                        break;
                    case 7:
                        staticView.setBackgroundResource(R.drawable.static_finger_print_6);
                        dynamicView.setBackgroundResource(R.drawable.finger_print_7);
                        break;
                    case 8:
                        staticView.setBackgroundResource(R.drawable.static_finger_print_7);
                        dynamicView.setBackgroundResource(R.drawable.finger_print_8);
                        break;
                }
            }
        }, 0);
    }

    /**
     * The confirm button starts disabled and hidden, and only activateFinger's success path shows
     * it. Tapping it opens F2AddFingerLeadActivity with the same key and user ids and closes this
     * screen.
     */
    public void initViews() {
        titleView = (TextView) findViewById(R.id.f2_add_finger_title);
        hintView = (TextView) findViewById(R.id.f2_add_finger_hint);
        confirmButton = (Button) findViewById(R.id.btn_add_finger_confirm);
        confirmButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_KEY_ID", keyId);
                bundle.putString("BUNDLE_USER_ID", userId);
                ActivityUtils.startActivity(F2AddFingerActivity.this, F2AddFingerLeadActivity.class, bundle);
                finish();
            }
        });
        confirmButton.setEnabled(false);
        confirmButton.setVisibility(View.INVISIBLE);
        staticView = (GifImageView) findViewById(R.id.gif_static_view);
        dynamicView = (GifImageView) findViewById(R.id.gif_dynamic_view);
        staticView.setBackgroundResource(R.drawable.finger_print_0);
    }

    private Handler handler;

    /**
     * Creates a thread with its own Looper so that polling can be scheduled with delayed messages.
     * Message 1 sends one status query, whose answer arrives in bleCallback. Message 2, queued
     * addFingerTimeout ms ahead, fails the enrolment. The loop runs until message 2, a disabled
     * adapter, or bleCallback quits the Looper.
     */
    public void startAddFingerLoop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // The no-argument Handler binds to the Looper prepared above on this thread. It is
                // kept in a field so that bleCallback and onDestroy can reschedule or stop the
                // loop; it stays null until this thread runs.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 1:
                                if (!BleUtils.isEnabled(AppContext.get())) {
                                    showFailDialog(getString(R.string.input_finger_fail_ble_closed));
                                    // Removing the pending timeout before quitting ends the loop
                                    // with only the Bluetooth-closed dialog.
                                    handler.removeMessages(2);
                                    handler.getLooper().quit();
                                    return;
                                }
                                byte[] bytes = BleCmd.querySetOpenDoorResult(0);
                                BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));
                                BleInterface.send(bleService, bytes, bleCallback);
                                break;
                            case 2:
                                showFailDialog(getString(R.string.input_finger_fail));
                                handler.getLooper().quit();
                                break;
                        }
                    }

                };
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessageDelayed(2, addFingerTimeout);
                Looper.loop();
            }
        }).start();
    }

    /**
     * Receives status answers for the polling loop; any ack that is not a QueryFingerStatusAck is
     * ignored and the loop keeps waiting. addStatus 0 means the finger data was captured and 2
     * means capture continues. Statuses 3 and 4 have their own failure texts, and any other value
     * gives the generic failure.
     */
    private BleCallback bleCallback = new BleCallback() {
        @Override
        public void onDataReceived(String bleAddr, byte[] result) {
            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, result);
            if (ack == null) {
                return;
            }
            if (!(ack instanceof QueryFingerStatusAck)) {
                return;
            }
            QueryFingerStatusAck statusAck = (QueryFingerStatusAck) ack;
            LogUtils.d("statusAck.getStep_status() = " + statusAck.getAddStatus());
            if (statusAck.getAddStatus() == 0) {
                LogUtils.d("添加指纹数据获取成功");
                requestFingerResult(statusAck);
                F2AddFingerActivity.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        staticView.setBackgroundResource(R.drawable.static_finger_print_7);
                        dynamicView.setBackgroundResource(R.drawable.finger_print_8);
                    }
                });
                LogUtils.d("mAddFingerPrintCount = " + fingerPrintCount);
            } else if (statusAck.getAddStatus() == 2) {
                LogUtils.d("statusAck.getStep_id() = " + statusAck.getStep() +
                                "\nmAddFingerPrintCount = " + fingerPrintCount
                );
                // fingerPrintCount moves by one per ack even when the lock reports a step further
                // ahead. Example: count 2 and step 4 give count 3 and image 3, the next ack with
                // step 4 gives count 4, and a further one changes nothing.
                if (statusAck.getStep() != fingerPrintCount) {
                    fingerPrintCount++;
                    updateFingerImage();
                }
                // Schedules the next query retryDelay ms later and returns early, so the Looper
                // and the pending timeout stay alive.
                handler.sendEmptyMessageDelayed(1, retryDelay);
                return;
            } else {

                int message;
                if (statusAck.getAddStatus() == 3) {
                    message = R.string.input_finger_fail_finger_exit;
                } else if (statusAck.getAddStatus() == 4) {
                    message = R.string.input_finger_fail_timeout;
                } else {
                    message = R.string.input_finger_fail;
                }
                showFailDialog(getString(message));
            }
            // Reached for every status except 2. Cancelling the timeout and quitting the Looper
            // stop polling whether enrolment finished or failed.
            handler.removeMessages(2);
            handler.getLooper().quit();
        }
    };

    /**
     * Reply to requestFingerResult. On HH0000 the returned device id is kept in deviceId, and the
     * command value is sent to the lock by activateFinger.
     */
    private HttpCallback statusCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result) {
            ApiResponse apiResponse = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                CommandBean bean = apiResponse.getData().toJavaObject(CommandBean.class);
                LogUtils.i("command_val:" + DateUtils.parseHex(bean.getCommand_val()));
                deviceId = bean.getDevice_id();
                // 蓝牙激活指纹
                activateFinger(bean);
            } else {
                showFailDialog(apiResponse.getMessage());
            }
        }

        @Override
        public void onFinished(String errorMsg) {
            showFailDialog(getString(R.string.input_finger_fail_network));
        }
    };
}
