/*
 * Screen for changing a lock's custom unlock password and, for F0-type locks, for switching
 * between two tabs above a door card list fragment. Revealing the stored password fetches it from
 * the server on a worker thread. Setting a new one checks the inputs and a gesture, then on a
 * worker thread asks the server for a command, sends it to the lock over BLE and waits for an ack,
 * reporting any failure back to the server. Every wait in both flows uses one shared SyncWaiter,
 * so each step resets it before the call whose result it then awaits. The BLE service is bound in
 * onResume and released in onDestroy, and a key-deletion receiver is registered between onResume
 * and onPause.
 */
package cn.lorbevio.locker.locker.setting;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.locker.LockerStateUpdater;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiService;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerManager;
import cn.lorbevio.locker.newble.locker.member.F0DoorCardListFragment;
import cn.lorbevio.locker.setting.GestureVerifier;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import org.xutils.http.RequestParams;

public class LockerSetPasswordActivity extends BaseActivity {

    /**
     * Looked up from KeyManager by keyId in onCreate and again in each onResume. When it is null,
     * initViews never runs and the view fields stay null.
     */
    private Key key;
    private String keyId;
    private EditText newPasswordEdit;
    private TextView oldPasswordText;
    private Button togglePasswordButton;
    private View confirmButton;
    private EditText confirmPasswordEdit;
    private View categoryLayout;
    private View lockerListTab;
    private View gatewayListTab;
    private View addCardArea;
    private TextView lockerTitleText;
    private TextView gatewayTitleText;
    private View tabIndicator;
    /**
     * Left X of each tab, captured once by the layout listeners in initViews and used by
     * tabClickListener as animation endpoints.
     */
    private int lockerTabX;
    private int gatewayTabX;
    /**
     * Id of the tab whose indicator is shown. It starts at 0, which matches neither tab id, so the
     * first click animates from the indicator's current X.
     */
    private int selectedTabId;
    private ImageView guideImage;
    private Fragment doorCardFragment;

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the screen is in
     * the foreground. It closes the screen only when the broadcast's locker_index equals this
     * key's locker id. Finishing waits until the user dismisses the notice dialog.
     */
    private BroadcastReceiver keyDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && key != null) {
                String action = intent.getAction();
                if ("KEY_DELETED".equals(action)) {
                    String lockerId = intent.getStringExtra("locker_index");
                    if (!TextUtils.isEmpty(lockerId) && lockerId.equals(key.getLockerId())) {
                        showDialog("您被取消该门锁授权，该页面会自动关闭！").setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                }
            }
        }
    };

    private void initViews() {
        categoryLayout = findViewById(R.id.category_layout);
        guideImage = findViewById(R.id.iv_guide);
        // Only F0 locks show the tab bar and the F0 guide image. Other lockers hide the bar but
        // keep the default guide image.
        if (key.getLockerType() == Constants.LOCKER_TYPE_F0) {
            categoryLayout.setVisibility(View.VISIBLE);
            guideImage.setImageResource(R.drawable.f0_lock_password);
        } else {
            categoryLayout.setVisibility(View.GONE);
        }
        //门锁列表
        lockerListTab = findViewById(R.id.cat_locker_list);
        gatewayListTab = findViewById(R.id.cat_gateway_list);
        addCardArea = findViewById(R.id.add_card_area);
        lockerTitleText = findViewById(R.id.locker_title_text);
        gatewayTitleText = findViewById(R.id.gateway_title_text);
        tabIndicator = findViewById(R.id.tab_indicator);

        // Width and X are 0 until the first layout pass, so this listener waits for a positive
        // width. It then sizes the indicator to the tab minus padding on both sides. For example,
        // a 360 px tab with 24 px padding gives a 312 px indicator.
        lockerListTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = lockerListTab.getWidth();
                if (width > 0) {
                    ViewGroup.LayoutParams params;

                    lockerTabX = (int) lockerListTab.getX();

                    params = tabIndicator.getLayoutParams();
                    params.width = width - getResources().getDimensionPixelOffset(R.dimen.locker_list_title_padding) * 2;
                    tabIndicator.setLayoutParams(params);

                    //门锁列表获取到位置后再设置可见
                    tabIndicator.setVisibility(View.VISIBLE);

                    //只获取一次，删除监听
                    lockerListTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Waits for a positive X because this tab sits to the right of the locker tab, so 0 means
        // it has not been laid out yet.
        gatewayListTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) gatewayListTab.getX();
                if (x > 0) {
                    gatewayTabX = x;

                    //只获取一次，删除监听
                    gatewayListTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        lockerListTab.setOnClickListener(tabClickListener);
        gatewayListTab.setOnClickListener(tabClickListener);

        oldPasswordText = (TextView) findViewById(R.id.old_password);
        togglePasswordButton = (Button) findViewById(R.id.toggle_password);
        togglePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding an already visible password needs no gesture check. If verify returns
                // false, onActivityResult resumes this action through request code 2.
                if (passwordVisible || GestureVerifier.verify(LockerSetPasswordActivity.this, 2)) {
                    togglePasswordVisibility();
                }
            }
        });
        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                ToastUtils.show("设置开锁密码开始-" + key.getKeyId() + " lock_no:" + key.getLockerNo());
                // Inputs are checked before the gesture. If the gesture has to be confirmed on
                // another screen, onActivityResult calls startSetPassword directly through request
                // code 1.
                if (validateInputs() && GestureVerifier.verify(LockerSetPasswordActivity.this, 1)) {
                    startSetPassword();
                }
            }
        });
        newPasswordEdit = (EditText) findViewById(R.id.new_passwd);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirm_new_passwd);

        // Adds the card list fragment for every locker type, even when the tab bar is hidden.
        showCardListFragment();
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new HashMap<String, String>();

            // Clicking the tab that is already selected does nothing, so no animation is replayed.
            if (selectedTabId == v.getId()) {
                return;
            }

            // Start point is the X of the previously selected tab. For example, going from the
            // locker tab (X 0) to the gateway tab (X 540) animates from 0 to 540.
            int tabLeftX = (int) tabIndicator.getX();
            switch (selectedTabId) {
                case R.id.cat_locker_list:
                    tabLeftX = lockerTabX;
                    break;
                case R.id.cat_gateway_list:
                    tabLeftX = gatewayTabX;
                    break;
            }
            selectedTabId = v.getId();

            int tabRightX = (int) tabIndicator.getX();
            int tabY = (int) tabIndicator.getY();
            // The red title and the add-card area follow the newly selected tab. The add-card area
            // is shown only for the gateway tab.
            switch (selectedTabId) {
                case R.id.cat_locker_list:
                    tabRightX = lockerTabX;
                    lockerTitleText.setTextColor(getResources().getColor(R.color.goplus_red));
                    gatewayTitleText.setTextColor(getResources().getColor(R.color.text_black));
                    addCardArea.setVisibility(View.GONE);
                    break;
                case R.id.cat_gateway_list:
                    tabRightX = gatewayTabX;
                    lockerTitleText.setTextColor(getResources().getColor(R.color.text_black));
                    gatewayTitleText.setTextColor(getResources().getColor(R.color.goplus_red));
                    addCardArea.setVisibility(View.VISIBLE);
                    break;
            }

            TranslateAnimation anim = new TranslateAnimation(tabLeftX, tabRightX, tabY, tabY);
            // Fill-after keeps the indicator drawn at the end position, because a
            // TranslateAnimation moves only the drawing, not the view's real X.
            anim.setFillAfter(true);
            anim.setFillEnabled(true);
            anim.setDuration(300);
            tabIndicator.startAnimation(anim);
        }
    };

    /**
     * Creates and attaches the fragment only once, passing keyId under PARAM_KEY_ID and replacing
     * the contents of the R.id.fragment container. Later calls leave the existing fragment in
     * place.
     */
    private void showCardListFragment() {
        if (doorCardFragment == null) {
            doorCardFragment = new F0DoorCardListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", keyId);
            doorCardFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment, doorCardFragment);
            transaction.commit();
        }
    }

    private BleService bleService = null;
    private boolean bleBound = false;

    /**
     * Once connected, scanning is stopped and the service reset, so the command later sent in
     * setCustomPasswordOnLocker starts from a fresh connection state.
     */
    private ServiceConnection bleConnection = new ServiceConnection() {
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
     * Cached plaintext of the lock's current password. It is filled by fetchLockerPassword, and
     * once it is non-empty, toggling skips the network.
     */
    private String lockerPassword = null;
    private boolean passwordVisible = false;

    /**
     * Posts showDialog with zero delay through postDelayed and swallows any exception it throws.
     * It is used from HTTP callbacks and from the worker thread of setCustomPasswordOnLocker.
     */
    private void showDelayedDialog(final String msg) {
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

    private void togglePasswordVisibility() {
        // The first reveal loads the password from the server on a new thread, behind a progress
        // dialog. fetchLockerPassword either flips the display or shows an explanatory dialog.
        if (TextUtils.isEmpty(lockerPassword)) {
            showProgressDialogIntederminate(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchLockerPassword();
                }
            }).start();
        } else {
            updatePasswordDisplay();
        }
    }

    /**
     * Flips passwordVisible after updating the text. Showing puts the cached password in the view;
     * hiding masks it with eight asterisks, whatever the real length.
     */
    private void updatePasswordDisplay() {
        if (passwordVisible) {
            oldPasswordText.setText("********");
            togglePasswordButton.setText(R.string.look);
        } else {
            oldPasswordText.setText(lockerPassword);
            togglePasswordButton.setText(R.string.hide);
        }
        passwordVisible = !passwordVisible;
    }

    private void fetchLockerPassword() {
        final String url = ApiUrls.LOCKER_PASSWORD;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        // op_type 1 requests the lock's stored password by locker id. Setting a new password uses
        // op_type 2 in requestCustomCommand.
        params.addBodyParameter("op_type", "1");

        HttpClient.post(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                // This success code is compared case-insensitively here but case-sensitively in
                // the other requests.
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    try {
                        JSONObject object = response.getJson().getJSONObject("data");
                        if (object != null) {
                            lockerPassword = object.getString("pwd_text");
                        }
                        // An empty or missing pwd_text means no password has been set yet, so a
                        // dialog says so and the display is not flipped.
                        if (TextUtils.isEmpty(lockerPassword)) {
                            showDialog(getString(R.string.not_set_locker_password_yet));
                        } else {
                            updatePasswordDisplay();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showDialog(response.getMessage());
                }
                dismissProgressDialog();
            }

            // This handler closes the progress dialog and shows a network error dialog.
            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                showDialog(getString(R.string.network_exception));
            }
        });
    }

    private boolean settingInProgress = false;

    /**
     * The flag stops a second worker from starting while one is running. The worker clears it
     * after setCustomPasswordOnLocker returns, including its early return.
     */
    private void startSetPassword() {
        if (settingInProgress) {
            return;
        }

        settingInProgress = true;
        showProgressDialogIntederminate(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                setCustomPasswordOnLocker();
                settingInProgress = false;
            }
        }).start();
    }

    /**
     * Command bytes from the server for the password in lastPassword. They are reused when the
     * same password is submitted again.
     */
    private byte[] customCommand = null;
    private String lastPassword = null;
    /**
     * Server-side number of the pending password, sent back by updatePasswordStatus when the lock
     * rejects or ignores the command.
     */
    private String passwordNo = "";
    private SyncWaiter resultWaiter = new SyncWaiter(); /* 0: success; 1: timeout; 2: error */

    /**
     * Posts the new password with op_type 2 and signals resultWaiter: true only when the response
     * carries a command_val that decodes to bytes. Any parse exception clears customCommand, so a
     * failed parse never leaves an older command behind.
     */
    private void requestCustomCommand(final String password) {
        String url = ApiUrls.CUSTOM_PASSWORD_COMMAND;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getKeyId());
        params.addBodyParameter("op_type", "2");
        params.addBodyParameter("pwd_text", password);

        HttpClient.post(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equals(response.getCode())) {
                    try {
                        JSONObject object = response.getJson();

                        object = object.getJSONObject("data");

                        // command_val arrives as a hex string and is turned into the raw bytes
                        // written to the lock. pwd_no is kept for the status report on failure.
                        customCommand = DateUtils.hexToBytes(object.getString("command_val"));
                        passwordNo = object.getString("pwd_no");
                    } catch (Exception e) {
                        customCommand = null;
                    }

                    if (customCommand != null) {
                        resultWaiter.setResult(true);
                    } else {
                        resultWaiter.setResult(false);
                    }
                } else {
                    resultWaiter.setResult(false);
                    LogUtils.log("设置自定义密码指令" + response.getMessage());
                    ToastUtils.show("设置开锁密码失败-" + response.getMessage());
                    // Server error messages are shown in a dialog from here. The caller's early
                    // return after a failed wait shows only a toast.
                    showDelayedDialog(response.getMessage());
                }
            }

            @Override
            public void onFinished(String result) {
                resultWaiter.setResult(false);
                showDelayedDialog(getString(R.string.get_cmd_network_exception));
            }
        });
    }

    /**
     * Runs on the worker thread from startSetPassword and blocks on resultWaiter at each stage:
     * fetch the command, connect and send over BLE, wait up to 2000 ms for the ack, and on failure
     * report the status to the server. It always closes the progress dialog. On success it shows a
     * dialog that finishes the screen when dismissed; otherwise it shows a dialog only if an error
     * message was set.
     */
    private void setCustomPasswordOnLocker() {
        String newPassword = newPasswordEdit.getText().toString();
        String errMsg = "";
        boolean success = false;

        // Retrying with an unchanged password skips the network and reuses the cached command.
        if (customCommand != null && newPassword.equals(lastPassword)) {
        } else {
            resultWaiter.reset();
            requestCustomCommand(newPassword);
            // Any non-zero wait result, failure or timeout, aborts before BLE. lastPassword is
            // updated only after a successful fetch.
            if (resultWaiter.await(ApiService.NETWORK_TIMEOUT) != 0) {
                String msg = "设置开锁密码失败-获取指令失败";
                ToastUtils.show(msg);
                dismissProgressDialog();
                return;
            }
            LogUtils.log("获取自定义密码指令成功！");
            lastPassword = newPassword;
        }

        // A result of 0 means connected. 1 is reported as device not found and any other value as
        // an initialisation failure.
        int result = BleInterface.connect(key.getLockerType(), bleService, key);
        if (result == 0) {
            resultWaiter.reset();
            BleInterface.send(bleService, customCommand, new BleCallback() {
                @Override
                public void onDataReceived(String deviceName, byte[] data) {
                    // Packets that do not parse as an ack for this lock type are ignored, so the
                    // wait goes on until a matching ack arrives or the timeout passes.
                    BleCmdAck cmdAck = BleCmd.parse(BleInterface.mType, data);
                    if (cmdAck == null) {
                        return; //not a valid cmd ack, ignore
                    }

                    // Only acks of command type 8197 settle the wait, and a status of 0 counts as
                    // success.
                    if (cmdAck.getCmdType() == 8197) {
                        resultWaiter.setResult(cmdAck.getStatus() == 0);
                    }
                }
            });
            result = resultWaiter.await(2000);

            // Per the SyncWaiter field comment, 2 is an error ack and 1 is no reply within 2000
            // ms. Both lead to the server status update below.
            if (result == 2) {
                errMsg = getString(R.string.set_customize_password_failed);
            } else if (result == 1) {
                LogUtils.log("设置自定义密码：门锁无响应！");
                errMsg = getString(R.string.locker_not_response);
                ToastUtils.show("设置开锁密码失败-门锁无响应");
            } else {
                success = true;
                LogUtils.log("设置自定义密码成功！");
                // After success the locker's state is refreshed through LockerStateUpdater using
                // the current BLE service.
                LockerStateUpdater.updateState(BleInterface.mType, bleService, key.getLockerId());
            }

            //设置失败时更新服务器上的自定义密码状态
            if (!success) {
                resultWaiter.reset();
                updatePasswordStatus();
                // If this report also fails, its message replaces the BLE error, so the user sees
                // the network-failure text.
                if (resultWaiter.await(ApiService.NETWORK_TIMEOUT) != 0) {
                    LogUtils.log("更新自定义密码状态失败！");
                    errMsg = getString(R.string.set_customize_password_failed_network_exception);
                } else {
                    LogUtils.log("更新自定义密码状态成功！");
                }
            }
        } else {
            if (result == 1) {
                errMsg = getString(R.string.ble_error_not_found_device);
                ToastUtils.show("设置开锁密码失败-无法找到门锁");
            } else {
                errMsg = getString(R.string.ble_error_init_failed);
                ToastUtils.show("设置开锁密码失败-设置通知失败");
            }
        }

        dismissProgressDialog();
        if (success) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = showDialog(getString(R.string.set_customize_password_succ));
                    ToastUtils.show("设置开锁密码成功");
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            }, 0);
        } else {
            if (!errMsg.isEmpty()) {
                showDelayedDialog(errMsg);
            }
        }
    }

    /**
     * Reports the failed password by pwd_no and signals resultWaiter from the response. It waits
     * up to 30000 ms itself and ignores that result; the caller then awaits the same waiter and
     * reads its outcome.
     */
    private void updatePasswordStatus() {
        String url = ApiUrls.CUSTOM_PASSWORD_STATE;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getKeyId());
        params.addBodyParameter("pwd_no", passwordNo);

        HttpClient.post(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equals(response.getCode())) {
                    resultWaiter.setResult(true);
                } else {
                    resultWaiter.setResult(false);
                }
            }

            @Override
            public void onFinished(String result) {
                resultWaiter.setResult(false);
            }
        });

        resultWaiter.await(30 * 1000);
    }

    /**
     * Checks run in order, and the first that fails picks the message. Empty fields win, then
     * length, then mismatch. For example, 12345 typed twice is too short, and 123456 against
     * 123457 is a mismatch. The value 0 stands for no error, since Android resource ids are never
     * 0.
     */
    private boolean validateInputs() {
        int text = 0;
        String password = newPasswordEdit.getText().toString();
        String confirm = confirmPasswordEdit.getText().toString();

        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirm)) {
            text = R.string.set_customize_password_empty_password_hint;
        } else if (password.length() < 6) {
            text = R.string.set_customize_password_password_too_short;
        } else if (!password.equals(confirm)) {
            text = R.string.two_password_not_equals;
        }

        if (text == 0) {
            return true;
        } else {
            showDialog(getString(text));
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 260: result of the gesture verification screen
        if (resultCode == 260) {
            if (data != null && data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false)) {
                switch (requestCode) {
                    case 1:
                        startSetPassword();
                        break;
                    case 2:
                        togglePasswordVisibility();
                        break;
                }
            }
        } else {
            // Every other result goes to the card list fragment, so screens it starts report back
            // through this activity.
            if (doorCardFragment != null) {
                ((F0DoorCardListFragment) doorCardFragment).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_locker_password);
        setTitle(R.string.set_locker_password_title);

        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        if (keyId != null) {
            // An unknown key leaves key null, so the screen shows its layout without wiring any
            // views. onResume finishes it if keyId was given but no longer resolves.
            key = KeyManager.getInstance().findKey(keyId);
        }
        if (key != null) {
            if (key.getLockerType() == Constants.LOCKER_TYPE_F0) {
                // F0 locks use a title that covers both custom password and cards.
                setTitle(R.string.locker_home_custom_pwd_and_card);
            }
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the connect callback and resets the service if it connected, then unbinds if a
        // bind was requested.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (bleBound) {
            bleBound = false;
            unbindService(bleConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(keyDeletedReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (keyId != null) {
            // Looks the key up again so a key removed while the screen was paused closes it before
            // anything else runs.
            key = KeyManager.getInstance().findKey(keyId);
            if (key == null) {
                finish();
                return;
            }
        }
        if (bleService == null) {
            // The OR keeps bleBound true if an earlier bind succeeded, so onDestroy still unbinds
            // after a later bind call returns false.
            bleBound = bindService(new Intent(this, BleService.class), bleConnection, Context.BIND_AUTO_CREATE) || bleBound;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("KEY_DELETED");
        // Paired with the unregister in onPause. That unregister swallows exceptions, such as when
        // the receiver is not registered.
        registerReceiver(keyDeletedReceiver, intentFilter);
    }
}
