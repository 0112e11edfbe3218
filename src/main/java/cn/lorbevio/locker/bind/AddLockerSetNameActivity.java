/*
 * Lets the user name a newly found door lock and finish binding it. The device and an optional key
 * come from the launch extras. submitLocker posts the name and lock number to the server, and
 * sendLockSettings sends the key-acknowledge and set-time commands through the bound BleService,
 * waiting on the shared cmdWaiter for each reply. The failure, already-added and success paths
 * each dismiss the progress dialog, open a result screen and end in releaseBleAndFinish. onResume
 * binds the service while bleService is null, and onDestroy unbinds it.
 */
package cn.lorbevio.locker.bind;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.util.DialogBuilder;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;

import com.lidroid.xutils.http.RequestParams;

@Deprecated
public class AddLockerSetNameActivity extends BaseActivity {

    private EditText nameEdit = null;

    View addButton;

    /** 本次要添加的门锁 */
    BleDevice lockerDevice;

    /** 门锁密钥，可为null */
    private byte[] passwordKey = null;

    /**
     * While this is null, onResume asks for a new binding. Once it is set, onDestroy clears its
     * callback before unbinding.
     */
    BleService bleService = null;
    /**
     * Holds the result of the last bindService call, so onDestroy can still unbind when a bind was
     * requested but bleService was never set.
     */
    private boolean serviceBound = false;

    private ServiceConnection bleConnection = new ServiceConnectionListener(this);

    private BleCallback bleCallback = new BleCallbackImpl(this);

    /**
     * Each command in sendLockSettings resets this waiter and then blocks on it for up to 30000
     * ms. A result of 0 means the command succeeded.
     */
    SyncWaiter cmdWaiter = new SyncWaiter();

    /**
     * 完成界面按钮和本地变量的绑定和初始化
     */
    private void initViews() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        nameEdit = (EditText) findViewById(R.id.locker_name);

        // The lock number is used as the hint, so this needs lockerDevice to be set; onCreate
        // returns before calling initViews when the device is missing.
        nameEdit.setHint(lockerDevice.getLockNo());

        addButton = findViewById(R.id.add);
        addButton.setOnClickListener(new AddButtonListener(this));
    }


    final void showAddError(String error) {
        LogUtils.log("添加错误：" + error);
        dismissProgressDialog();
        ActivityUtils.launch(this, AddLockerFailedActivity.class);
        releaseBleAndFinish();
    }

    final void submitLocker() {
        if (AccountManager.checkLogin(false)) {
            String url = ApiUrls.ADD_LOCKER;
            RequestParams params = new RequestParams();
            // Concatenating the empty string turns getLockNo's value into a String.
            params.addBodyParameter("lock_no", lockerDevice.getLockNo() + "");
            params.addBodyParameter("lock_name", nameEdit.getText().toString());

            // The key is optional. Without one the request has no secretkey field; with one it is
            // sent as Base64 with no line breaks.
            if (passwordKey != null) {
                params.addBodyParameter("secretkey", Base64.encodeToString(passwordKey, Base64.NO_WRAP));
            }

            ApiClient.request(url, params, new AddLockerCallback(this));
        } else {
            // Without a login no request is sent; only the progress dialog is dismissed and the
            // screen stays open.
            dismissProgressDialog();
        }
    }

    final void sendLockSettings() {
        String error = "";
        int result;

        // The callback is registered on the service before any command goes out, so it is in place
        // for the first reply.
        bleService.setConnectCallback(bleCallback);

        // 设置密钥
        cmdWaiter.reset();
        // The waiter is reset just before each send so the wait reads only this command's result.
        // The time command runs only if the key step returned 0, and error keeps the text of the
        // first failed step; for example, a key step that returns nonzero skips the time command
        // entirely.
        BleInterface.send(bleService, BleCmd.fetchKeySucc(true), bleCallback);
        result = cmdWaiter.waitForResult(30000);
        if (result != 0) {
            error = "设置密钥ACK失败";
        } else {
            // 设置门锁时间
            cmdWaiter.reset();
            BleInterface.send(bleService, BleCmd.setTime(), bleCallback);
            result = cmdWaiter.waitForResult(30000);
            if (result != 0) {
                error = "设置门锁时间失败！";
            }
        }

        // A nonzero result from either step ends on the failure screen; only two zero results
        // reach onAddSuccess.
        if (result != 0) {
            showAddError(error);
        } else {
            onAddSuccess();
        }
    }

    final void startBleWork() {
        (new Thread(new BleWorkRunnable(this))).start();
    }

    final boolean isNameFilled() {
        // Only emptiness is tested, so a name of spaces counts as filled.
        return !TextUtils.isEmpty(nameEdit.getText().toString());
    }

    final void releaseBleAndFinish() {
        if (bleService != null) {
            // The service is reset only if it was ever set. The finish itself is posted 200 ms
            // later rather than run at once.
            bleService.reset();
        }
        postDelayed(new FinishRunnable(this), 200);
    }

    private void confirmQuit() {
        DialogBuilder dialog = new DialogBuilder(this);
        dialog.setMessage(R.string.bind_quit_hint);
        dialog.setPositiveButton(R.string.confirm);
        dialog.setNegativeButton(R.string.cancel);
        dialog.setListener(new QuitDialogListener(this));
        dialog.show();
    }

    final void onAlreadyAdded() {
        dismissProgressDialog();
        ActivityUtils.launch(this, AddLockerAlreadyAddedActivity.class);
        releaseBleAndFinish();
    }

    private void onAddSuccess() {
        dismissProgressDialog();
        ActivityUtils.launch(this, AddLockerSuccActivity.class);
        releaseBleAndFinish();
    }

    final void onAlreadyOwned() {
        dismissProgressDialog();
        Dialog dialog = showDialog(getString(R.string.bind_locker_already_owned));
        // Unlike the other outcomes, this one does not launch a screen or finish here; what
        // happens next is left to the dismiss listener.
        dialog.setOnDismissListener(new AlreadyOwnedDismissListener(this));
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen directly; it asks for confirmation first.
        confirmQuit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_locker_set_name_title);
        setContentView(R.layout.activity_add_locker_set_name);

        Bundle bundle = getExtra();
        if (bundle != null) {
            passwordKey = bundle.getByteArray("AddLockerSetNameActivity.KEY_PASSWD");
            lockerDevice = bundle.getParcelable("AddLockerSetNameActivity.PARAM_DEVICE");
        }
        // Missing extras or a missing device go straight to the failure path, which also finishes
        // the activity, and the views are never built.
        if (lockerDevice == null) {
            showAddError("添加门锁出错！");
            return;
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleService != null) {
            bleService.setConnectCallback(null);
            unbindService(bleConnection);
        } else if (serviceBound) {
            unbindService(bleConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bleService == null) {
            serviceBound = bindService(new Intent(this, BleService.class), bleConnection, Context.BIND_AUTO_CREATE);
        }
    }
}
