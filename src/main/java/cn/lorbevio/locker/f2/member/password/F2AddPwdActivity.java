/*
 * Adds a lock password for a user, or replaces one when the BUNDLE_IS_SET_PWD extra is "Y". The
 * confirm button is enabled once the field holds text and requires at least 6 characters. It may
 * first route through a gesture check, whose outcome returns through onActivityResult, and both
 * paths call requestAddPwd. The server answers with a hex command and a password number, and the
 * command is written to the lock over the bound BleService on a worker thread. A success reply
 * finishes the screen with RESULT_OK, while failures are reported to the server with the password
 * number. The service is bound in onResume, and reset and unbound in onDestroy.
 */
package cn.lorbevio.locker.f2.member.password;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.bean.PwdCommandBean;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.setting.GestureVerifier;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.utils.JsonUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.xutils.http.RequestParams;

import retrofit2.Response;

public class F2AddPwdActivity extends BaseActivity{
    private EditText pwdEdit;
    private TextView titleView;
    private Button confirmButton;
    private String keyId;
    private String userId;
    /**
     * Reloaded on every resume; if it has vanished from KeyManager, the screen closes.
     */
    private Key key;
    private View divider;
    //已设置密码标记
    private String isSetPwd;
    /**
     * Password number from the server's reply; it identifies the password in the failure report
     * sent by notifyServerResult.
     */
    private int pwdNo;

    /*服务器返回需要发送的指令*/
    private byte[] commandBytes = null;

    BleService bleService = null;
    /**
     * Set as soon as bindService is called, whatever that call returns.
     */
    private boolean isServiceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BleService.LocalBinder binder = (BleService.LocalBinder)service;
            bleService = binder.getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d("requestCode = " + requestCode);
        // Acts only on result code 260 with a true verify flag. Request code 1 is the one the
        // confirm button passes to GestureVerifier, so a passed gesture check continues with
        // requestAddPwd.
        if (resultCode == 260) {
            boolean isValid = false;
            if (data != null) {
                isValid = data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false);
            }
            if (isValid) {
                switch (requestCode) {
                    case 1:
                        requestAddPwd();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f2_add_pwd);
        Bundle extras = getExtra();
        if(extras != null){
            keyId = extras.getString("PARAM_KEY_ID");
            userId = extras.getString("BUNDLE_USER_ID");
            isSetPwd = extras.getString("BUNDLE_IS_SET_PWD");
        }
        if(!TextUtils.isEmpty(keyId)){
            key = KeyManager.getInstance().getKey(keyId);
        }
        // initViews runs only when the key exists; without a key, the field and button are never
        // wired.
        if(key != null) {
            initViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (isServiceBound) {
            isServiceBound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A key removed while the screen was hidden closes the activity before any binding is
        // attempted.
        if(keyId != null) {
            key = KeyManager.getInstance().getKey(keyId);
            if (key == null) {
                finish();
                return;
            }
        }
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            isServiceBound = true;
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.f2_add_member);
        pwdEdit = (EditText) findViewById(R.id.f2_pwd_et);
        // "Y" switches the title and hint to edit mode. The same string later picks the success
        // and failure messages.
        if ("Y".equals(isSetPwd)) {
            titleView.setText(R.string.edit_pwd);
            pwdEdit.setHint(getString(R.string.edit_pwd_hint));
        }else {
            titleView.setText(R.string.add_pwd_title);
        }
        divider = findViewById(R.id.line_add_pwd);
        // Caps input at 16 characters, while validatePwd sets the minimum of 6. For example, 5
        // characters show a toast and stop, and 6 to 16 proceed.
        EditTextUtil.setMaxLength(pwdEdit, 16);
        pwdEdit.addTextChangedListener(pwdWatcher);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        // Starts disabled; pwdWatcher enables it once the field is non-empty.
        confirmButton.setBackgroundResource(R.drawable.button_grey_bg);
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                if (validatePwd()) {
                    // When verifyIfNeeded returns false, requestAddPwd is not called here.
                    // onActivityResult calls it for request code 1 once the gesture result reports
                    // valid.
                    if (GestureVerifier.verifyIfNeeded(F2AddPwdActivity.this, 1)) {
                        requestAddPwd();
                    }
                }
            }
        });
    }

    private void showDelayedDialog(final String message) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showGoPlusDialog(message);
                } catch (Exception e) {
                }
            }
        }, 0);
    }

    /**
     * 把密码下发失败反馈给服务器，resultBoolean 为 true 时提示反馈结果
     */
    private void notifyServerResult(boolean resultBoolean) {
        // Posts lock_id and pwd_no to the failure URL. With false, the request goes out with a
        // null callback, so nothing is shown and the progress dialog is left to the caller. With
        // true, a reply whose code matches HH0000 (case ignored) shows the add or edit failure
        // text, any other code shows the server's message, and onFinished shows a network error.
        String url = ApiUrls.F2_PWD_FAILED;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getKeyId());
        params.addBodyParameter("pwd_no", String.valueOf(pwdNo));
        HttpClient.request(params, resultBoolean ? new HttpCallback() {

            @Override
            public void onFinished(String error) {
                dismissProgressDialog();
                showToast(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String content) {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(content);
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    if ("Y".equals(isSetPwd)) {
                        showToast(getString(R.string.edit_pwd_fail));
                    }else {
                        showToast(getString(R.string.add_pwd_fail));
                    }
                } else {
                    showToast(response.getMessage());
                }
            }
        } : null);
    }

    private void requestAddPwd() {
        showProgressDialogIntederminate(false);
        // pwd_text is the typed password; pwd_user_id is the user id from the extras and may be
        // null.
        String pwdText = pwdEdit.getText().toString();

        Map<String, String> params = new HashMap<>();
        params.put("pwd_text", pwdText);
        params.put("lock_id", key.getKeyId());
        params.put("pwd_user_id", userId);

        HttpClient.post(ApiUrls.F2_ADD_PWD, params, new ApiCallback<ApiResult>() {
            @Override
            public void onSuccess(Response<ApiResult> response) {
                Gson gson = JsonUtils.getGson();
                // The data payload is round-tripped through JSON to map it into PwdCommandBean.
                // The command bytes and pwdNo are stored before sendPwdCommand reads them.
                PwdCommandBean pwdBean = gson.fromJson(gson.toJson(response.body().getData()), PwdCommandBean.class);
                commandBytes = DateUtils.hexToBytes(pwdBean.getCommand_val());
                pwdNo = pwdBean.getPwd_no();
                sendPwdCommand();
            }

            @Override
            public void onFinished(String error) {
                dismissProgressDialog();
                showToast(error);
            }
        });
    }

    private void sendPwdCommand(){
        // Checks Bluetooth before starting the thread. If it is off, the failure is reported to
        // the server without a callback and a toast asks the user to enable it.
        if(!BleUtils.isBleEnabled(AppContext.getContext())){
            dismissProgressDialog();
            notifyServerResult(false);
            showToast(getString(R.string.ble_not_open_dialog));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking connect on the worker thread. The branches treat 0 as connected, 1 as
                // the lock not being found, and other values as other failures, as their logs say.
                int res = BleInterface.connect(key.getLockerType(), bleService, key);
                if(res == 0){
                    final SyncWaiter s = new SyncWaiter();
                    s.reset();
                    BleInterface.send(bleService, commandBytes, new BleCallback() {
                        @Override
                        public void onDataReceived(String mac, byte[] response) {
                            BleCmdAck ack = BleCmd.parse(BleInterface.mType, response);
                            // Any reply, parsed or not, hides the progress dialog.
                            dismissProgressDialog();
                            if (ack != null) {
                                LogUtils.d("\n" + "ack = " + ack +
                                        "\nack.getCmdType() = " + Integer.toHexString(ack.getCmdType()) +
                                        "\nack.getStatus() = " + ack.getStatus());
                            }
                            if (ack != null) {
                                // Only a reply with command type 8197 and status 0 signals the
                                // waiter. Every other reply leaves it untouched, so the wait runs
                                // to its limit.
                                if (ack.getCmdType() == 8197) {
                                    if (ack.getStatus() == 0) {
                                        LogUtils.d("F2 设置密码成功");
                                        dismissProgressDialog();
                                        // Finishing is posted with zero delay, and the success
                                        // toast text follows isSetPwd.
                                        postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent();
                                                setResult(Activity.RESULT_OK, intent);
                                                finish();
                                                if ("Y".equals(isSetPwd)) {
                                                    showToast(getString(R.string.edit_pwd_succ));
                                                }else {
                                                    showToast(getString(R.string.add_pwd_succ));
                                                }
                                            }
                                        }, 0);
                                        s.notifyResult(ack.getStatus() == 0);
                                    }
                                }
                            }
                        }
                    });
                    // Blocks for up to 30 000 ms. Any result other than 0 reports the failure to
                    // the server with its toasts enabled.
                    if (s.waitFor(30000) != 0) {
                        LogUtils.d("设置F2密码门锁交互超时失败-反馈服务器");
                        dismissProgressDialog();
                        notifyServerResult(true);
                    }
                }else if(res == 1){
                    dismissProgressDialog();
                    notifyServerResult(false);
                    // The server has already been told. The not-found dialog is skipped when
                    // Bluetooth is off, because checkBleEnabled then shows its own dialog.
                    if (!checkBleEnabled()) {
                        return;
                    }
                    showDelayedDialog(getString(R.string.ble_error_not_found_device));
                    LogUtils.d("添加F2密码失败-无法找到门锁");
                }else{
                    dismissProgressDialog();
                    notifyServerResult(false);
                    if (!checkBleEnabled()) {
                        return;
                    }
                    showDelayedDialog(getString(R.string.ble_error_init_failed));
                    LogUtils.d("添加F2密码失败-其它异常");
                }
            }
        }).start();
    }
    private boolean checkBleEnabled() {
        if (!BleUtils.isBleEnabled(AppContext.getContext())) {
            showDelayedDialog(getString(R.string.ble_not_open_dialog));
            return false;
        }
        return true;
    }
    /**
     * Restyles the divider through updateLine on each change and ties the confirm button to
     * whether the field is empty. For example, deleting the last character greys and disables it.
     */
    private TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditTextUtil.updateLine(s, divider);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(s.length() > 0){
                confirmButton.setBackgroundResource(R.drawable.button_gradient_red_bg);
                confirmButton.setEnabled(true);
            }else{
                confirmButton.setBackgroundResource(R.drawable.button_grey_bg);
                confirmButton.setEnabled(false);
            }
        }
    };

    private boolean validatePwd() {
        // Counts characters, so 6 is the shortest accepted password.
        if (pwdEdit.getText().length() < 6) {
            showToast(getString(R.string.add_pwd_short));
            return false;
        }
        return true;
    }
}
