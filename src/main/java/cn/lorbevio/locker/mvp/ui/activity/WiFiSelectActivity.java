/*
 * Lets the user pick the Wi-Fi network and password that a lock should join, then hands them to
 * the network-setup screen. On start it reads the launch bundle and the phone's current Wi-Fi
 * state. After a 500 ms delay it asks the lock for the networks it can see, using
 * WifiSetup.queryWifiSsid. The chosen SSID lives in the ssid field, which the scan result, a
 * WiFiSelectEvent or the phone's own connection can set. The set button turns the SSID and
 * password into a "ssid,password\r\n" string for WiFiSetActivity; skip and cancel leave the flow
 * instead.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.WifiSetup;
import cn.lorbevio.locker.event.WiFiSelectEvent;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.first.wifi.WiFiInfo;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.NetworkUtils2;
import cn.lorbevio.locker.utils.ToastUtils2;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 配网前选择WiFi
 */
public class WiFiSelectActivity extends BaseActivity {

    @BindView(R.id.layout_ssid)
    LinearLayout mSsidLayout;
    @BindView(R.id.layout_input_pwd)
    LinearLayout mPwdLayout;
    @BindView(R.id.tv_cancel)
    TextView mCancelTV;
    @BindView(R.id.et_ssid)
    TextView mSsidET;
    @BindView(R.id.img_get_wifi)
    ImageView mGetWiFiListImg;
    @BindView(R.id.pb_loading)
    ProgressBar mProgressBar;
    @BindView(R.id.et_pwd)
    EditText mPwdET;
    @BindView(R.id.img_eye)
    ImageView mSeePwdImg;
    @BindView(R.id.img_clear)
    ImageView mClearPwdImg;
    @BindView(R.id.btn_set_wifi)
    TextView mSetWiFiBtn;
    @BindView(R.id.tv_skip)
    TextView mSkipTV;

    /**
     * Taken from the launch bundle, or from LockManager's current lock when the bundle has none;
     * it is passed to every screen started from here, and its MAC is used in onDestroy.
     */
    private Lock lock;
    private String operateSource;
    private boolean hasWiFiList;
    private ArrayList<WiFiInfo> wiFiList;
    /**
     * Both flags are read once in initData, and they decide whether the phone's own SSID survives
     * the lock's scan result.
     */
    boolean isWiFiConnected;
    boolean isWiFiSsidHidden;

    /**
     * Starts as the phone's current SSID, then is replaced by the scan or by a pick from the list;
     * while it is null, goToSetWiFi stops with an error toast.
     */
    private String ssid;
    private boolean isFirst = true;
    private String wifiName;

    /**
     * Starts true, so the first tap on the eye icon switches the field to masked input.
     */
    private boolean isPwdVisible = true;

    private MessageDialog exitDialog;

    /**
     * While a scan runs, the SSID row and text are disabled, so a tap cannot open the list
     * part-way through the scan.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            // 正在加载WiFi
            mProgressBar.setVisibility(View.VISIBLE);
            mGetWiFiListImg.setVisibility(View.GONE);
            mSsidLayout.setEnabled(false);
            mSsidET.setEnabled(false);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mGetWiFiListImg.setVisibility(View.VISIBLE);
            mSsidLayout.setEnabled(true);
            mSsidET.setEnabled(true);
        }
    }

    @OnClick({R.id.layout_ssid, R.id.et_ssid})
    void getWiFiList() {
        openWiFiList();
    }

    @OnClick(R.id.tv_skip)
    void skip() {
        goToInstallSuccess();
    }

    @OnClick(R.id.img_eye)
    void turnPwdMode() {
        if (isPwdVisible) {
            // 不可见输入
            mPwdET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mSeePwdImg.setBackgroundResource(R.drawable.eye_close);
            isPwdVisible = false;
        } else {
            // 切换到输入可见的模式
            mPwdET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mSeePwdImg.setBackgroundResource(R.drawable.eye_open);
            isPwdVisible = true;
        }
        // Moves the cursor back to the end of the text after the display mode changes.
        mPwdET.setSelection(mPwdET.getText().toString().length());
    }

    @OnClick(R.id.img_clear)
    void clearPwd() {
        mPwdET.setText("");
    }

    @OnClick(R.id.btn_set_wifi)
    void setWiFi() {
        goToSetWiFi();
    }

    @OnClick(R.id.tv_cancel)
    void cancel() {
        showExitDialog();
    }

    /**
     * Passes the current list, which is still null if no scan result has arrived yet, and the
     * lock; a chosen network comes back through onEvent.
     */
    private void openWiFiList() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("wiFiListData", wiFiList);
        bundle.putSerializable("lock", lock);
        Intent intent = new Intent();
        intent.putExtra("wiFiList", bundle);
        intent.setClass(this, WiFiListActivity.class);
        startActivity(intent);
    }

    /**
     * Checks run in order (network, then Bluetooth, then SSID), and a failing check returns
     * without starting the next screen.
     */
    private void goToSetWiFi() {
        if (!NetworkUtils2.isNetworkAvailable(this)) {
            ToastUtils2.showShortResId(R.string.no_internet_please_check_network);
            return;
        }
        if (!BleManager.isBluetoothEnabled()) {
            BleManager.enableBluetooth();
            return;
        }

        if (!BleManager.isBluetoothEnabled()) {
            BleManager.requestEnableBluetooth(null);
            return;
        }

        if (ssid == null) {
            ToastUtils2.showShortResId(R.string.wifi_not_exist_error);
            return;
        }

        String pwd = mPwdET.getText().toString();

        // the SSID is the part after a carriage return, when there is one
        String[] arr = ssid.split("\r");
        String wifiSsid = arr.length == 1 ? arr[0] : arr[1];
        // For example, an ssid of "Home" with the password "abc123" gives "Home,abc123\r\n".
        String wifiInfo = wifiSsid + "," + pwd + "\r\n";

        Bundle bundle = new Bundle();
        bundle.putString("wiFiInfo", wifiInfo);
        bundle.putString("ssid", ssid);
        bundle.putString("operateSource", operateSource);
        bundle.putBoolean("isFirst", isFirst);
        bundle.putSerializable("lock", lock);
        bundle.putString("wifiName", wifiName);

        Intent intent = new Intent();
        intent.putExtra("setWiFi", bundle);
        intent.setClass(this, WiFiSetActivity.class);
        startActivity(intent);
    }

    @Override
    public void initViews() {
        // This is paired with the unregister in onDestroy; without it, onEvent never receives a
        // pick from the list.
        EventBus.getDefault().register(this);
        EditTextUtils.setAsciiOnly(mPwdET);

        // 判断是否是新安装的锁，只要跳后面步骤，就显示“跳过配网”按钮。
        if ("SET_WIFI_FROM_INSTALL_LOCK".equals(operateSource)) {
            // 从install lock中跳转
            mSkipTV.setVisibility(View.VISIBLE);
        } else {
            mSkipTV.setVisibility(View.GONE);
        }

        // A placeholder shows until the delayed scan callback replaces it with an SSID, the
        // "other" text or a not-found message.
        mSsidET.setText(getString(R.string.scanning_ssid));
        Handler handle = new Handler();
        handle.postDelayed(new Runnable() {

            @Override
            public void run() {
                requestWiFiList();
            }
        }, 500);
        // The clear icon starts hidden, and the watcher shows it once any text is typed.
        mPwdET.addTextChangedListener(pwdTextWatcher);
        mClearPwdImg.setVisibility(View.GONE);
    }

    /**
     * Reads the "selectWiFi" bundle, which may be absent, then snapshots the phone's SSID and
     * connection state before any scan runs.
     */
    private void initData() {
        Bundle bundle = getIntent().getBundleExtra("selectWiFi");
        if (bundle != null) {
            operateSource = bundle.getString("operateWiFiSource");
            lock = (Lock) bundle.getSerializable("lock");
            wifiName = bundle.getString("wifiName");
        }
        if (lock == null) {
            lock = LockManager.getCurrentLock();
        }

        ssid = NetworkUtils2.getWifiSsid(this);
        isWiFiConnected = NetworkUtils2.isWifiConnected(this);
        isWiFiSsidHidden = NetworkUtils2.isWifiSsidHidden(this);

    }

    /**
     * Each of the three callbacks ends by calling setLoading(false). A failure or message leaves
     * hasWiFiList false and shows the "other" text.
     */
    private void requestWiFiList() {
        setLoading(true);
        WifiSetup.queryWifiSsid(lock, new WifiSetup.WifiListCallback() {

            @Override
            public void showMessage(String msg) {
                // This returns early once the screen reports itself closed, so a late reply does
                // not touch views that are gone.
                if (isClosed()) {
                    return;
                }
                hasWiFiList = false;
                mSsidET.setText(getString(R.string.tab_data_other));
                setLoading(false);
            }

            @Override
            public void showError(String code) {
                if (isClosed()) {
                    return;
                }
                hasWiFiList = false;
                mSsidET.setText(getString(R.string.tab_data_other));
                setLoading(false);
            }

            @Override
            public void onWifiListLoaded(ArrayList<WiFiInfo> wiFiList) {
                if (isClosed()) {
                    return;
                }
                // The qualified this is needed because the parameter hides the field; the field
                // gets its own copy of the list.
                WiFiSelectActivity.this.wiFiList = new ArrayList<>(wiFiList);
                if (wiFiList.size() > 0) {
                    hasWiFiList = true;
                    // The phone's SSID is kept only if Wi-Fi is connected, the SSID is not hidden,
                    // and ssid is not null. For example, if the phone is on a hidden network, the
                    // first scanned entry replaces it.
                    if(!(isWiFiConnected&&!isWiFiSsidHidden)|| ssid == null){
                        ssid = wiFiList.get(0).getSsId();
                    }
                    mSsidET.setText(ssid);
                } else {
                    hasWiFiList = false;
                    mSsidET.setText(getString(R.string.wifi_not_exist_error));

                    // An empty scan disables the set button until a network is picked from the
                    // list.
                    mSetWiFiBtn.setEnabled(false);
                    mSetWiFiBtn.setBackgroundResource(R.drawable.selector_btn_unable);
                }
                setLoading(false);
            }
        });
    }


    /**
     * The list and isFirst are replaced even when no network was picked; a pick also clears and
     * enables the password field and enables the set button.
     */
    @Subscribe
    public void onEvent(WiFiSelectEvent event) {
        if (event == null) {
            return;
        }
        WiFiInfo wiFi = event.getSelectedWiFi();
        if (wiFi != null) {
            ssid = wiFi.getSsId();
            mSsidET.setText(ssid);
            mPwdLayout.setBackgroundResource(R.drawable.icon_edit);
            mPwdET.setEnabled(true);
            mPwdET.setText("");
            mSeePwdImg.setEnabled(true);
            mSetWiFiBtn.setEnabled(true);
        }
        // Both fields are taken from the event whether or not a network was selected.
        wiFiList = event.getWiFiInfos();
        isFirst = event.isFirstTime();
    }

    /**
     * Shows the clear icon for any non-empty text and trims input longer than 63 characters.
     */
    private TextWatcher pwdTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Editable editable = mPwdET.getText();
            int len = editable.length();
            if (len > 0) {
                mClearPwdImg.setVisibility(View.VISIBLE);
                // the password is cut to at most 63 characters
                if (len > 63) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String text = editable.toString();
                    String newStr = text.substring(0, 63);
                    // The setText call runs this watcher again with 63 characters, so the second
                    // pass only updates the clear icon and does not cut again.
                    mPwdET.setText(newStr);
                    editable = mPwdET.getText();
                    int newLen = editable.length();
                    // The cursor end is clamped to the new length; for example, if the end was at
                    // 70 in pasted text, it becomes 63.
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                }
            } else {
                mClearPwdImg.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Marks the install as skipped and jumps straight to the success screen with the lock.
     */
    private void goToInstallSuccess() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSkip", true);
        bundle.putSerializable("lock", lock);
        Intent intent = new Intent();
        intent.putExtra("installLock", bundle);
        intent.setClass(this, InstallLockSuccessActivity.class);
        startActivity(intent);
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_select_wifi);
        initData();
    }

    @Override
    public String getTitleText() {
        return null;
    }

    /**
     * The dialog is built on first use and then reused, and it is shown only if it is not already
     * on screen.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
            builder.setMessage(getString(R.string.are_you_sure_exit_setwifi));
            builder.setPositiveText(R.string.yes);
            builder.setNegativeText(R.string.no);
            builder.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the flow came from installing a lock, confirming goes to MainActivity;
                    // otherwise this screen just finishes.
                    if ("SET_WIFI_FROM_INSTALL_LOCK".equals(operateSource)) {
                        com.blankj.utilcode.util.ActivityUtils.startActivity(WiFiSelectActivity.this, MainActivity.class);
                    } else {
                        finish();
                    }
                }
            });

            builder.setShowDivider();

            exitDialog = builder.build();
        }
        if (!exitDialog.isShowing()) {
            exitDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open exit dialog; a back press with no dialog open
        // asks for confirmation instead of leaving.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
            return;
        }
        showExitDialog();
    }

    @Override
    protected void onDestroy() {
        // This undoes the EventBus registration made in initViews, then drops the Bluetooth
        // connection to the lock by its MAC.
        EventBus.getDefault().unregister(this);
        BleManager.disconnect(lock.getMac());
        super.onDestroy();
    }

}
