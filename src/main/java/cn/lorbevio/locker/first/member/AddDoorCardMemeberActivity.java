/*
 * Adds a door card member to the lock of one stored key. The key id comes from the "extra" bundle
 * and is resolved through KeyManager in onCreate and again on each resume. onResume also binds
 * BleService while bleService is still null. Lock traffic goes through BleInterface and helper
 * tasks on background threads. Server calls go through ApiClient, and their replies land in the
 * queryCallback and addCallback fields.
 */
package cn.lorbevio.locker.first.member;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.ack.AuthKeyAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

public class AddDoorCardMemeberActivity extends BaseActivity {
    private View submitButton;
    TextView remarkView;

    private String keyId;
    Key key;

    BleService bleService = null;
    private ServiceConnection serviceConnection = new AddDoorCardServiceConnection(this);
    private boolean serviceBound = false;

    byte[] cachedBytes = null;
    String cachedName = null;

    /**
     * Both bounds are read when the activity is constructed, so the window starts at creation
     * time. 7 * 24 * 60 * 60 is 604,800 seconds, and multiplying by 1000L gives 604,800,000 ms as
     * a long, which is one week.
     */
    long startTime = System.currentTimeMillis();
    long endTime = System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        setContentView(R.layout.activity_add_door_card_memeber);
        // A null or empty id leaves key null, so initView is skipped and no submit listener is
        // attached.
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKeyById(keyId);
        }

        if (key != null) {
            initView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The callback is cleared before disconnecting so no BLE event reaches this closing
        // activity. Unbinding happens whenever a bind was requested.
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

        // The key is looked up again on every resume, and the activity closes if KeyManager no
        // longer has it. Without a key id this check is skipped.
        if (keyId != null) {
            key = KeyManager.getInstance().getKeyById(keyId);

            if (key == null) {
                finish();
                return;
            }
        }
        if (bleService == null) {
            Intent intent = new Intent(this, BleService.class);
            // OR-ing with the old flag keeps serviceBound true after an earlier successful bind,
            // so onDestroy still unbinds even if this attempt returns false.
            serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE) || serviceBound;
        }
    }

    public void initView() {
        setTitle(getString(R.string.add_door_card_memeber_title));

        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new AddDoorCardSubmitListener(this));
    }

    private void postMessage(String message) {
        postDelayed(new AddDoorCardMessageTask(this, message), 0L);
    }

    final void postDelayedTask() {
        postDelayed(new AddDoorCardDelayedTask(this));
    }

    /**
     * Requires bleService to be set. The service is reset first, then AddDoorCardBleTask runs on a
     * new thread with this activity.
     */
    final void disconnectAndStartTask() {
        bleService.reset();
        new Thread(new AddDoorCardBleTask(this)).start();
    }

    /**
     * Encodes the code with BleCmd.setOpCardResult. The SyncWaiter is started before the send and
     * is handed to OpCardResultListener.
     */
    public void sendOpCardResult(int code) {
        final SyncWaiter waiter = new SyncWaiter();

        byte[] bytes = BleCmd.setOpCardResult(code);
        waiter.start();
        BleInterface.send(bleService, bytes, new OpCardResultListener(this, waiter));
    }

    /**
     * 添加门卡请求
     */
    public void requestAddDoorCard(long startTime, long end, long pwdNo, long keyValue) {
        // A blank remark gets a default label from the "commensize" counter plus one; for example,
        // a stored 2 gives 门卡3. The counter itself is not written back here.
        String remark = remarkView.getText().toString();
        int num = PreferenceUtils.getInt("commensize", 0);

        if (remark.isEmpty()) {
            num += 1;
            remark = "门卡" + num;
        }
        String url = ApiUrls.DOOR_CARD_OPERATE;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("valid_time_start", "" + startTime);
        params.addBodyParameter("valid_time_end", "" + end);
        params.addBodyParameter("pwd_no", pwdNo + "");
        params.addBodyParameter("remark_name", remark);
        // op_type 0 is used for this add on DOOR_CARD_OPERATE, while the unbind in
        // DoorCardMemeberDetailsActivity sends 1. The numbers go out as decimal strings.
        params.addBodyParameter("op_type", "0");
        params.addBodyParameter("key", keyValue + "");
        ApiClient.post(url, params, addCallback);
    }

    public void loadKey(Key key) {
        new Thread(new LoadKeyTask(this)).start();
    }

    /**
     * Needs key to be set. Posts op_type 2 with a span from this activity's creation time to the
     * key's end time.
     */
    public void queryAuthorization() {
        String url = ApiUrls.AUTH_QUERY;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "2");
        params.addBodyParameter("auth_time_start", startTime + "");
        params.addBodyParameter("auth_time_end", key.getEndTime() + "");
        ApiClient.post(url, params, queryCallback);
    }

    private ResponseCallback queryCallback = new AddDoorCardAuthCallback(this);

    private ResponseCallback addCallback = new AddDoorCardCallback(this);

    private void logAddDoorAck(AuthKeyAck resp) {
        LogUtils.log("BleGetAddDoorAck:" + resp.getResult() + ", " + resp.getPwdNo() + "," + resp.getKey());

    }
}
