/*
 * Lets the user set a custom unlock password on a lock and reveal the password stored on the
 * server; for F0 locks it also offers a tab that holds the door card list for the same key.
 * Setting a password runs on a worker thread. That thread asks the server for a Base64 command,
 * sends it over Bluetooth through the bound BleService, waits for the lock's acknowledgement and
 * reports a failed attempt back to the server. Network and Bluetooth callbacks pass their outcomes
 * to the waiting thread through the shared SyncWaiter, which is re-initialised before each
 * request. Both protected actions may need gesture verification first, and its result re-enters
 * through onActivityResult.
 */
package cn.lorbevio.locker.old.locker.setting;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.old.locker.member.F0DoorCardListFragment;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.locker.old.utils.LockerHandler;
import cn.lorbevio.locker.old.utils.NetworkUtils;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import org.xutils.http.RequestParams;

/**
 * 设置开锁密码Activity
 */
public class LockerSetPasswordActivity extends OldBaseActivity {
    /**
     * Request codes passed to the gesture check; onActivityResult uses them to resume whichever
     * action asked for verification.
     */
    private static final int REQUEST_SET_CUSTOMIZE_PASSWORD = 1;
    private static final int REQUEST_VIEW_CUSTOMIZE_PASSWORD = 2;

    private View mCategoryLayout;
    private View mCategorySetPassword;
    private View mCategoryAddCard;
    private View mAddLockerCardArea;

    private TextView mSetPasswordTitleText;
    private TextView mCardTitleText;

    private View mTabIndicator;
    /**
     * Id of the selected tab. It starts at 0, so the first tab click always counts as a change.
     */
    private int mCurrentId;
    /**
     * Left edges of the password tab and the card tab, captured once layout is done; they are the
     * start and end points of the indicator animation.
     */
    private int mLockerX;
    private int mGatewayX;
    /**
     * Door card list for this key, created in init and shown in the card tab's area; it also
     * receives activity results that are not gesture results.
     */
    private Fragment mAddCardFragment;

    private ImageView mGuideImageView;
    // for setting customize password
    private EditText mNewPassword;
    private EditText mConfirmPassword;
    private View mSetCustomizePW;
    // for view old password
    private TextView mOldPasswordTV;
    private Button mToggleViewPassword;

    /**
     * Non-null only while connected to BleService: null before the binding completes and again
     * after a disconnect.
     */
    private BleService mBleService = null;
    /**
     * Set when bindService is called, not when the connection arrives, so onDestroy knows an
     * unbind is due.
     */
    private boolean serviceBound = false;
    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            // A fresh connection stops any scan and resets the service before this screen uses it.
            mBleService.stopScan();
            mBleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };

    private Key mKey;
    private String mKeyId;

    /**
     * Password last fetched from the server for display. Once it is non-empty, later toggles skip
     * the network.
     */
    private String mOldPassword = null;
    private boolean mShowingPassword = false;

    private View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<Object, Object> data = new HashMap<>();
            // Clicking the tab that is already selected does nothing.
            if (mCurrentId == v.getId()) {
                return;
            }
            // The animation starts from the cached x of the tab being left; with no tab selected
            // yet it falls back to the indicator's current x.
            int _pos_s = (int) mTabIndicator.getX();
            switch (mCurrentId) {
                case R.id.button_add_locker:
                    _pos_s = mLockerX;
                    break;

                case R.id.button_monitor_wrinkle:
                    _pos_s = mGatewayX;
                    break;

                default:
                    break;
            }
            mCurrentId = v.getId();
            int _pos_e = (int) mTabIndicator.getX();
            int _pos_t = (int) mTabIndicator.getY();
            // Only the card tab shows the card list area, and each tab highlights its own title
            // and greys out the other.
            switch (mCurrentId) {
                case R.id.button_add_locker:
                    mAddLockerCardArea.setVisibility(View.GONE);
                    mSetPasswordTitleText.setTextColor(getResources().getColor(R.color.merchant_title_color));
                    mCardTitleText.setTextColor(getResources().getColor(R.color.text_color_hint));
                    _pos_e = mLockerX;
                    break;

                case R.id.button_monitor_wrinkle:
                    mAddLockerCardArea.setVisibility(View.VISIBLE);
                    mSetPasswordTitleText.setTextColor(getResources().getColor(R.color.text_color_hint));
                    mCardTitleText.setTextColor(getResources().getColor(R.color.merchant_title_color));
                    _pos_e = mGatewayX;
                    break;

                default:
                    break;
            }
            // Example: with the password tab at x 0 and the card tab at x 360, moving to the card
            // tab slides the indicator from 0 to 360 over 300 ms, and fillAfter keeps it at 360
            // afterwards; y stays fixed.
            final TranslateAnimation anim = new TranslateAnimation(_pos_s, _pos_e, _pos_t, _pos_t);
            anim.setFillAfter(true);
            anim.setFillEnabled(true);
            anim.setDuration(300L);
            mTabIndicator.startAnimation(anim);
        }
    };

    /**
     * Returns null until the binding connects and again after a disconnect.
     */
    public BleService getService() {
        return mBleService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_lockers);
        setTitle(R.string.title_lockers_set_password);

        // The key id comes from the "PARAM_KEY_ID" extra. Without a matching key the method
        // returns before init, so no views or listeners are wired.
        Bundle bundle = getExtra();
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
        }
        if (mKeyId != null) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }

        if (mKey == null) {
            return;
        }
        if (mKey.getLockerType() == Constants.LOCKER_TYPE_F0) {
            setTitle(R.string.title_F0_locker_add_key);
        }
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A connected service has its callback cleared and is disconnected first; the binding is
        // released whenever one was made.
        if (this.mBleService != null) {
            this.mBleService.setConnectCallback(null);
            this.mBleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(this.mConn);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A key removed while the screen was in the background closes the screen on return.
        if (mKeyId != null) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
            if (mKey == null) {
                finish();
                return;
            }
        }
        // Binding is requested on each resume until the service connects.
        if (mBleService == null) {
            Intent serviceIntent = new Intent(this, BleService.class);
            bindService(serviceIntent, mConn, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    private void init() {

        mCategoryLayout = findViewById(R.id.dialog_add_key_category_layout);
        mGuideImageView = (ImageView) findViewById(R.id.image_guide);
        // Only F0 locks show the tab bar and the guide image; other lock types see the password
        // form alone.
        if (mKey.getLockerType() == Constants.LOCKER_TYPE_F0) {
            mCategoryLayout.setVisibility(View.VISIBLE);
            mGuideImageView.setImageResource(R.drawable.locker_set_password);
        } else {
            mCategoryLayout.setVisibility(View.GONE);
        }

        mCategorySetPassword = (View) findViewById(R.id.button_add_locker);
        mCategoryAddCard = (View) findViewById(R.id.button_monitor_wrinkle);

        mAddLockerCardArea = (View) findViewById(R.id.dialog_context);

        mSetPasswordTitleText = (TextView) findViewById(R.id.text_set_password);
        mCardTitleText = (TextView) findViewById(R.id.text_dialog_title);

        mTabIndicator = (View) findViewById(R.id.indicator);

        mOldPasswordTV = (TextView) findViewById(R.id.text_password);
        mToggleViewPassword = (Button) findViewById(R.id.button_view_password);
        mToggleViewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding needs no verification. Showing goes ahead at once only if verfiyGesture
                // returns true; otherwise it resumes from onActivityResult after a successful
                // check.
                if (mShowingPassword || SecuritySetting.verfiyGesture(LockerSetPasswordActivity.this, REQUEST_VIEW_CUSTOMIZE_PASSWORD)) {
                    doToggleViewPW();
                }
            }
        });
        mSetCustomizePW = findViewById(R.id.button_set_password);
        mSetCustomizePW.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                Logger.debug("设置开锁密码开始-" + mKey.getKeyId() + " lock_no:" + mKey.getLockerNo());

                // Input is validated before the gesture check, so an invalid form never starts
                // verification.
                if (checkInput()) {
                    if (SecuritySetting.verfiyGesture(LockerSetPasswordActivity.this, REQUEST_SET_CUSTOMIZE_PASSWORD)) {
                        doSetCustomizePW();
                    }
                }
            }
        });
        mNewPassword = (EditText) findViewById(R.id.edit_password);
        mConfirmPassword = (EditText) findViewById(R.id.edit_confirm_password);
        // Widths are zero until the first layout, so the listener waits for a measured width. It
        // then sizes the indicator to the tab minus a small margin on each side (for example 360 -
        // 2 × 8 = 344 px), records the tab's x and removes itself.
        mCategorySetPassword.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = mCategorySetPassword.getWidth();
                if (width > 0) {
                    mLockerX = (int) mCategorySetPassword.getX();
                    ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) mTabIndicator.getLayoutParams();
                    lp.width = width - getResources().getDimensionPixelOffset(R.dimen.margin_small) * 2;
                    mTabIndicator.setLayoutParams(lp);
                    mTabIndicator.setVisibility(View.VISIBLE);
                    mCategorySetPassword.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        mCategoryAddCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // An x above 0 is taken as the sign that the card tab has been laid out; its
                // position is recorded once and the listener is removed.
                int x = (int) mCategoryAddCard.getX();
                if (x > 0) {
                    mGatewayX = x;
                    mCategoryAddCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        mCategorySetPassword.setOnClickListener(mTabClickListener);
        mCategoryAddCard.setOnClickListener(mTabClickListener);

        // The card tab's area holds the lock's door card list, for the same key.
        mAddCardFragment = new F0DoorCardListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", mKeyId);
        mAddCardFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.dialog_context, mAddCardFragment).commit();
    }

    /**
     * Checks run in order and the first failure wins: "12345"/"12345" gives the length error,
     * while "123456"/"123457" gives the mismatch. Only the new password's length is checked, and
     * equality covers the confirmation. On failure it shows the dialog and returns false.
     */
    private boolean checkInput() {
        String password = mNewPassword.getText().toString();
        String confirm = mConfirmPassword.getText().toString();

        int errorId = 0;
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirm)) {
            errorId = R.string.error_password_empty;
        } else if (password.length() < 6) {
            errorId = R.string.dialog_set_password_length_error;
        } else if (!password.equals(confirm)) {
            errorId = R.string.dialog_not_same_password;
        }

        if (errorId != 0) {
            showDialog(getString(errorId));
            return false;
        }
        return true;
    }

    /**
     * Blocks a second set attempt while a worker thread is still running. The thread clears it
     * when it finishes, whatever the outcome.
     */
    private boolean mInSetCustomizePW = false;

    private void doSetCustomizePW() {
        if (mInSetCustomizePW) {
            return;
        }
        mInSetCustomizePW = true;
        // The progress dialog opens here, and setCustomizePW closes it at the end of every path.
        showProgressDialogIntederminate(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                setCustomizePW();
                mInSetCustomizePW = false;
            }
        }).start();
    }

    /**
     * Command from the server and the password it was issued for. They are reused while the typed
     * password is unchanged, so a retry after a Bluetooth failure skips the server round trip.
     */
    private byte[] mCmd = null;
    private String mPassword = null;
    /**
     * pwd_no from the latest command response; it is sent back when the lock rejects the command
     * or does not answer.
     */
    private String mPasswordNo = ""; // 用于更新状态
    private SyncWaiter waitEvent = new SyncWaiter();

    /**
     * Blocks, so it must run off the UI thread. The do/while body runs only once, and its break
     * statements jump straight to the shared result handling below.
     */
    private void setCustomizePW() {
        String password = mNewPassword.getText().toString();
        boolean success = false;
        String message = "";
        do {
            // A new command is fetched when none is cached or the password changed. mPassword is
            // only updated after a successful fetch.
            if (mCmd == null || !password.equals(mPassword)) {
                // 重新获取cmd
                waitEvent.init();
                getCustomizePWCmd(password);
                // On a fetch failure the message stays empty, so no dialog is shown below; the
                // fetch callbacks post their own.
                if (waitEvent.waitSignal(NetworkUtils.CONNECTION_TIMEOUT) != 0) {
                    Logger.debug("设置开锁密码失败-获取指令失败");
                    break;
                }
                Logger.debug("获取自定义密码指令成功！");
                mPassword = password;
            }
            // A result of 0 means connected and 1 means the lock was not found; any other value
            // gets the bluetooth-not-enabled message.
            int result = BleInterface.connect(mKey.getLockerType(), mBleService, mKey);
            if (result == 0) {
                // Re-initialised before sending so that a signal left from the command fetch
                // cannot end this wait.
                waitEvent.init();
                BleInterface.send(mBleService, mCmd, new BleCallback() {

                    @Override
                    public void onDataReceived(String address, byte[] value) {
                        // Acks that fail to parse or carry another command type are ignored, and
                        // the wait continues. Only type 8197 ends it, and it counts as success
                        // when its status is 0.
                        BleCmdAck ack = BleCmd.parse(BleInterface.mType, value);
                        if (ack == null) {
                            return;
                        }
                        if (ack.getCmdType() == 8197) {
                            waitEvent.setSignal(ack.getStatus() == 0);
                        }
                    }
                });
                // Any non-zero result is a failure: 2 maps to the no-signal message and 1 to the
                // connection-failed message.
                int waitresult = waitEvent.waitSignal(2000);
                if (waitresult == 2) {
                    message = getString(R.string.error_bt_no_signal);
                } else if (waitresult == 1) {
                    Logger.debug("设置自定义密码：门锁无响应！");
                    message = getString(R.string.error_ble_connection_failed);
                    Logger.debug("设置开锁密码失败-门锁无响应");
                } else {
                    Logger.debug("设置自定义密码成功！");
                    success = true;
                    // On success it calls _doDeletePW with the locker id and leaves the block, so
                    // the failure report below is skipped.
                    LockerHandler._doDeletePW(BleInterface.mType, mBleService, mKey.getLockerId());
                    break;
                }
                // 设置失败时通知服务器
                waitEvent.init();
                updateCustomizePassword();
                if (waitEvent.waitSignal(NetworkUtils.CONNECTION_TIMEOUT) != 0) {
                    Logger.debug("更新自定义密码状态失败！");
                    message = getString(R.string.set_customize_password_failed_network_exception);
                } else {
                    Logger.debug("更新自定义密码状态成功！");
                }
            } else {
                if (result == 1) {
                    message = getString(R.string.error_ble_locker_lost);
                    Logger.debug("设置开锁密码失败-无法找到门锁");
                } else {
                    message = getString(R.string.error_bluetooth_not_enabled);
                    Logger.debug("设置开锁密码失败-设置通知失败");
                }
            }
            break;
        } while (true);

        dismissProgressDialog();
        if (success) {
            // Result dialogs go through postDelayed with zero delay instead of being shown from
            // this worker thread. Dismissing the success dialog closes the screen.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = showDialog(getString(R.string.confirm_set_customzie_password_success));
                    Logger.debug("设置开锁密码成功");
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            }, 0);
        } else if (!message.isEmpty()) {
            doHandleFailed(message);
        }

    }

    /**
     * Shows the message through postDelayed. Any exception thrown while showing it is caught and
     * printed, so it cannot propagate to the caller.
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
     * Asks the server, with op_type "2" and the key id, for the command that sets this password.
     * Results arrive only through waitEvent and the mCmd and mPasswordNo fields.
     */
    private void getCustomizePWCmd(String password) {
        RequestParams params = new RequestParams(Urls.PASSWORD_CMD);
        params.addQueryStringParameter("lock_id", mKey.getKeyId());
        params.addQueryStringParameter("op_type", "2");
        params.addQueryStringParameter("pwd_text", password);
        NetworkHttps.postHttpRequest(params, new HttpCallback() {

            @Override
            public void onSuccess(String json) {
                Response response = new Response(json);
                // "HH0000" is the success code. command_val is Base64-decoded into mCmd; a missing
                // field or decoding error is caught, clears mCmd and signals failure with the
                // network-exception dialog.
                if ("HH0000".equals(response.getReturnCode())) {
                    try {
                        JSONObject data = response.getDatas().getJSONObject("data");
                        mCmd = ByteUtils.base64Decode(data.getString("command_val"));
                        mPasswordNo = data.getString("pwd_no");
                    } catch (Exception e) {
                        e.printStackTrace();
                        mCmd = null;
                    }
                    if (mCmd != null) {
                        waitEvent.setSignal(true);
                    } else {
                        waitEvent.setSignal(false);
                        doHandleFailed(getString(R.string.get_cmd_network_exception));
                    }
                } else {
                    waitEvent.setSignal(false);
                    Logger.debug("设置自定义密码指令" + response.getErrorMsg());
                    Logger.debug("设置开锁密码失败-" + response.getErrorMsg());
                    doHandleFailed(response.getErrorMsg());
                }
            }

            @Override
            public void onFinished(String msg) {
                // onFinished also signals failure and posts the network-exception dialog.
                waitEvent.setSignal(false);
                doHandleFailed(getString(R.string.get_cmd_network_exception));
            }
        });
    }

    /**
     * Reports the failed attempt by its pwd_no. It also waits on waitEvent for up to 30 seconds
     * before returning, ahead of the caller's own wait.
     */
    private void updateCustomizePassword() {
        RequestParams params = new RequestParams(Urls.SET_PASSWORD_FAILED_NOTIFICATION);
        params.addQueryStringParameter("lock_id", mKey.getKeyId());
        params.addQueryStringParameter("pwd_no", mPasswordNo);
        NetworkHttps.postHttpRequest(params, new HttpCallback() {

            @Override
            public void onSuccess(String json) {
                Response response = new Response(json);
                if ("HH0000".equals(response.getReturnCode())) {
                    waitEvent.setSignal(true);
                } else {
                    waitEvent.setSignal(false);
                }
            }

            @Override
            public void onFinished(String msg) {
                waitEvent.setSignal(false);
            }
        });
        waitEvent.waitSignal(30 * 1000);
    }

    // 查看开锁密码
    private void _getLockerPw() {
        // Viewing sends the locker id with op_type "1", while setting sends the key id with
        // op_type "2". This runs on the thread started by doToggleViewPW.
        RequestParams params = new RequestParams(Urls.VIEW_PASSWORD);
        params.addQueryStringParameter("lock_id", mKey.getLockerId());
        params.addQueryStringParameter("op_type", "1");
        NetworkHttps.postHttpRequest(params, new HttpCallback() {

            @Override
            public void onSuccess(String json) {
                Response response = new Response(json);
                // An empty stored password shows the unset-password dialog, and a non-empty one is
                // revealed at once. The progress dialog is closed after every branch, even after a
                // caught exception.
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    try {
                        JSONObject data = response.getDatas().getJSONObject("data");
                        if (data != null) {
                            mOldPassword = data.getString("pwd_text");
                        }
                        if (!TextUtils.isEmpty(mOldPassword)) {
                            toggleViewPw();
                        } else {
                            showDialog(getString(R.string.unset_password));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showDialog(response.getErrorMsg());
                }
                dismissProgressDialog();
            }

            @Override
            public void onFinished(String msg) {
                dismissProgressDialog();
                showDialog(getString(R.string.network_exception));
            }
        });
    }

    /**
     * Switches between a mask of eight asterisks and the plain text. mShowingPassword is flipped
     * last, so afterwards it describes what is on screen.
     */
    private void toggleViewPw() {
        if (mShowingPassword) {
            mOldPasswordTV.setText("********");
            mToggleViewPassword.setText(R.string.view);
        } else {
            mOldPasswordTV.setText(mOldPassword);
            mToggleViewPassword.setText(R.string.hide);
        }
        mShowingPassword = !mShowingPassword;
    }

    private void doToggleViewPW() {
        // The server is called only while no password is cached; after that, toggling is local.
        if (TextUtils.isEmpty(mOldPassword)) {
            this.showProgressDialogIntederminate(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    _getLockerPw();
                }
            }).start();
        } else {
            toggleViewPw();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 260 with the verify-state extra set to true resumes the action matching the
        // request code; 260 without it does nothing. Every other result code is forwarded to the
        // card list fragment.
        if (resultCode == 260) {
            if (data != null && data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false)) {
                switch (requestCode) {
                    case REQUEST_SET_CUSTOMIZE_PASSWORD:
                        doSetCustomizePW();
                        break;
                    case REQUEST_VIEW_CUSTOMIZE_PASSWORD:
                        doToggleViewPW();
                        break;
                }
            }
        } else {
            if (mAddCardFragment != null) {
                ((F0DoorCardListFragment) mAddCardFragment).onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
