/*
 * Shows one door card member and lets the user rename, unbind or delete it. The key id, door id
 * and names come from the "extra" bundle, and the views are wired only when the key resolves.
 * onResume binds BleService, and BLE work runs in DoorCardBleTask on a background thread. Server
 * posts for rename, unbind and delete return through the callback fields, each built with this
 * activity.
 */
package cn.lorbevio.locker.first.member;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

/**
 * 门卡成员详情
 */
public class DoorCardMemeberDetailsActivity extends BaseActivity {
    private View submitButton;
    private EditText nicknameInput;
    private View deleteButton;

    private String keyId;
    Key key;
    String doorId;
    private String reName;
    private String name;
    BleService bleService = null;
    private ServiceConnection serviceConnection = new DoorCardDetailsServiceConnection(this);
    private boolean serviceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_card_memeber_details);

        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            // doorId identifies the card to the server. It is sent as to_user_id for renames and
            // as device_id for unbind and delete.
            doorId = bundle.getString("LockerMemeberManagerFragment.DOOR_ID");
            reName = bundle.getString("re_name");
            name = bundle.getString("NAME");
        }

        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKeyById(keyId);
        }
        // With a null or unknown key id, initView is skipped, so no buttons are wired.
        if (key != null) {
            initView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The callback is cleared before disconnecting so no BLE event reaches this closing
        // activity. Unbinding happens whenever a binding was made.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (bleService == null) {
            Intent intent = new Intent(this, BleService.class);
            // serviceBound is set without checking bindService's return value, so onDestroy calls
            // unbindService after any attempt made while bleService was null.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    public void initView() {
        setTitle(getString(R.string.memeber_detail_door));

        submitButton = findViewById(R.id.door_submit);
        nicknameInput = (EditText) findViewById(R.id.locker_comment);
        deleteButton = findViewById(R.id.door_delete_submit);
        submitButton.setOnClickListener(new DoorCardSubmitListener(this));

        deleteButton.setOnClickListener(new DoorCardDeleteListener(this));
        // A saved nickname (re_name) takes priority; the card's plain name is the fallback.
        if (reName == null) {
            nicknameInput.setText(name);
        } else {
            nicknameInput.setText(reName);
        }
    }

    final void postMessage(String message) {
        // Hands the message task to postDelayed with a delay of 0.
        postDelayed(new DoorCardMessageTask(this, message), 0L);
    }

    /**
     * Requires bleService to be set. The service is reset before DoorCardBleTask starts on its own
     * thread.
     */
    final void disconnectAndStartTask() {
        bleService.reset();
        new Thread(new DoorCardBleTask(this)).start();
    }


    public void updateNickname() {
        showProgressDialogIntederminate(false);

        String url = ApiUrls.UPDATE_NICKNAME;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        // Type "D" with doorId as the target is used for door cards; the home member screen sends
        // "P" with a user id.
        params.addBodyParameter("type", "D");
        params.addBodyParameter("to_user_id", doorId);
        params.addBodyParameter("nickname", nicknameInput.getText().toString());
        ApiClient.post(url, params, updateCallback);
    }

    private ResponseCallback updateCallback = new DoorCardNicknameCallback(this);
    byte[] cachedBytes = null;

    /**
     * 解除绑定
     */
    public void unbindDoor() {
        showProgressDialogIntederminate(false);

        String url = ApiUrls.DOOR_CARD_OPERATE;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("lock_id", key.getLockerId());
        // op_type 1 on DOOR_CARD_OPERATE is used for this unbind, while the add screen sends 0.
        // This call needs key to be set for the lock id.
        params.addBodyParameter("op_type", "1");
        params.addBodyParameter("device_id", doorId);
        ApiClient.post(url, params, unbindCallback);
    }

    /**
     * 删除门卡
     */
    public void deleteDoor() {
        // Unlike the rename and unbind calls, no progress dialog is shown here, and only the
        // device id is sent.
        String url = ApiUrls.DELETE_DEVICE;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("device_id", doorId);
        ApiClient.post(url, params, deleteCallback);
    }

    private ResponseCallback unbindCallback = new DoorCardUnbindCallback(this);
    private ResponseCallback deleteCallback = new DoorCardDeleteCallback(this);
}
