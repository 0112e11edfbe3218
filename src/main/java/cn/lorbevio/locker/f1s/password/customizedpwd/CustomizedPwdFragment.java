/*
 * Adds a custom password in three steps: addPwd checks the input and posts it to the server, the
 * command from the reply goes to the lock over Bluetooth on a worker thread, and the outcome is
 * handled in a posted Runnable. BleService is bound in onCreateView and unbound in onDestroy, and
 * bleService stays null until the binding connects. pwdNo, taken from the server reply, is what
 * reportFailed sends when the lock step does not succeed. Success closes the host activity with
 * RESULT_OK.
 */
package cn.lorbevio.locker.f1s.password.customizedpwd;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.lorbevio.base.BaseFragment;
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
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

/**
 * Adds a custom password to an F1s lock (tab of F1sAddPwdActivity): the server gives the command
 * that stores the password on the lock and its number; the lock must answer 0x2005 with status 0.
 * When the lock cannot be reached or does not answer, the server is told the number failed.
 */
public class CustomizedPwdFragment extends BaseFragment {

    private String keyId;
    private Key key;
    private EditText nameEdit;
    private EditText pwdEdit;
    /**
     * Set only after a reply with HH0000; reportFailed reads it, so it always names the number
     * from the latest accepted request.
     */
    private String pwdNo;
    /**
     * Filled by serviceConnection once the binding connects and cleared when it drops; until then
     * it is null.
     */
    private BleService bleService;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a binding that was made.
     */
    private boolean serviceBound;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    /**
     * Puts the key id, and a count under CUSTOMIZED_PASSWORD_SUM, into the arguments; onCreateView
     * reads the arguments without a null check, so the fragment must be built here.
     */
    public static CustomizedPwdFragment newInstance(String keyId, int customizedSum) {
        CustomizedPwdFragment fragment = new CustomizedPwdFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_KEY_ID", keyId);
        args.putInt("CUSTOMIZED_PASSWORD_SUM", customizedSum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_f1s_customized_pwd, container, false);
        keyId = getArguments().getString("PARAM_KEY_ID");
        key = KeyManager.getInstance().getKeyById(keyId);
        nameEdit = (EditText) rootView.findViewById(R.id.et_customized_pwd_name);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_customized_pwd);
        rootView.findViewById(R.id.btn_add_customized_pwd).setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                addPwd();
            }
        });
        // BIND_AUTO_CREATE creates the service if it is not running; bleService is filled later by
        // the connection callback.
        serviceBound = getActivity().bindService(new Intent(getActivity(), BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a successful bind is undone.
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
        }
    }

    private void addPwd() {
        String pwdText = pwdEdit.getText().toString();
        // Checks are by character count only: "" gets the empty hint, "12345" is too short, and
        // "123456" passes; there is no upper limit or digit check here.
        if (pwdText.length() == 0) {
            showDialog(getString(R.string.set_customize_password_empty_password_hint));
            return;
        }
        if (pwdText.length() < 6) {
            showDialog(getString(R.string.set_customize_password_password_too_short));
            return;
        }
        // The progress dialog stays up through the network call and the Bluetooth exchange, and is
        // dismissed in each outcome branch.
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(ApiUrls.F2_ADD_PWD);
        params.addBodyParameter("op_type", "2");
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("pwd_text", pwdText);
        params.addBodyParameter("pwd_name", nameEdit.getText().toString());
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                // A code other than HH0000 ends the attempt: no command goes to the lock and no
                // failure is reported, since no number was issued.
                if (!"HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    dismissProgressDialog();
                    if (isAdded()) {
                        showDialog(response.getErrorMsg());
                    }
                    return;
                }
                JSONObject data = response.getData();
                // Stored before the command goes out, so a later failure report can name this
                // number.
                pwdNo = data.getString("pwd_no");
                // The server's command_val is converted by DateUtils.hexToBytes and sent to the
                // lock as it is.
                sendCommand(DateUtils.hexToBytes(data.getString("command_val")));
            }

            @Override
            public void onFinished(String error) {
                dismissProgressDialog();
                if (isAdded()) {
                    showDialog(getString(R.string.set_customize_password_failed_network_exception));
                }
            }
        });
    }

    private void sendCommand(final byte[] command) {
        // Connecting and waiting block, so they run on a new thread rather than on the caller's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean succ = false;
                // Only a connect result of 0 leads to sending; any other result leaves succ false
                // and counts as a failure.
                if (BleInterface.connect(key.getLockerType(), bleService, key) == 0) {
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.reset();
                    BleInterface.send(bleService, command, new BleCallback() {
                        @Override
                        public void onDataReceived(String mac, byte[] response) {
                            // Replies of other command types are ignored; only a 0x2005 ack ends
                            // the wait, passing true only for status 0.
                            BleCmdAck ack = BleCmd.parse(BleInterface.mType, response);
                            if (ack != null && ack.getCmdType() == 0x2005) {
                                waiter.notifyResult(ack.getStatus() == 0);
                            }
                        }
                    });
                    // succ is true only when waitFor returns 0; the wait is bounded at 30000 ms,
                    // that is 30 seconds.
                    succ = waiter.waitFor(30000) == 0;
                }
                // Copied into a final local so the posted Runnable can read it.
                final boolean added = succ;
                // The outcome is handled in a Runnable posted with zero delay rather than on this
                // worker thread.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // Success closes the host only while attached; a failure is reported to
                        // the server even when detached, and only its dialog needs the fragment
                        // attached.
                        if (added && isAdded()) {
                            ToastUtils.show(getString(R.string.set_customize_password_succ));
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else if (!added) {
                            reportFailed();
                            if (isAdded()) {
                                showDialog(getString(R.string.set_customize_password_failed));
                            }
                        }
                    }
                }, 0);
            }
        }).start();
    }

    /**
     * Both callbacks are empty, so the report's outcome is never shown or retried.
     */
    private void reportFailed() {
        RequestParams params = new RequestParams(ApiUrls.F2_PWD_FAILED);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("pwd_no", pwdNo);
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFinished(String error) {
            }
        });
    }
}
