/*
 * Lets the user pick a Wi-Fi network for a lock: it scans nearby networks, lists them and asks for
 * the chosen network's password. onCreate resolves the key, gets WifiManager and, for a known key,
 * builds the list and starts WifiLoadThread. startScan registers WifiScanReceiver before
 * triggering a scan. BleService is bound in onResume and released in onDestroy, and the activity
 * finishes on resume if its key has been deleted.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.util.DialogBuilder;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.key.Key;

import java.util.ArrayList;
import java.util.HashSet;

public class LockerWifiSettingActivity extends BaseActivity {
    private TextView savedWifiName;
    private ListView wifiList;
    private View savedWifiArea;
    private String keyId;
    Key key;

    BleService bleService = null;
    private boolean serviceBound = false;
    private ServiceConnection bleConnection = new WifiBleServiceConnection(this);
    View progressBar;

    WifiScanAdapter wifiAdapter;

    ArrayList wifiItems = new ArrayList();

    WifiManager wifiManager;

    WifiScanReceiver scanReceiver;

    ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>();
    /**
     * As a set, seenSsids holds each network name at most once, alongside the full scanResults
     * list.
     */
    HashSet<String> seenSsids = new HashSet<String>();

    /**
     * Asks for the password of the chosen network, showing its SSID as the message. The builder is
     * made non-cancelable with DialogCancelListener attached and given 8 and 100 as its input
     * range bounds; the entered text goes to PasswordInputCallback.
     */
    final void showPasswordDialog(ScanResult scanResult) {
        DialogBuilder dialogBuilder = new DialogBuilder(this);
        dialogBuilder.setMessage(scanResult.SSID);
        dialogBuilder.setNegativeButtonText(R.string.cancel);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setOnCancelListener(new DialogCancelListener(this));
        dialogBuilder.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        dialogBuilder.setInputRange(8, 100, R.color.red_btn_bg_color);

        dialogBuilder.setInput(R.string.locker_wifi_setting_input_wifi_password, 0, new PasswordInputCallback(this));
        dialogBuilder.show();
    }

    private void initViews() {
        savedWifiArea = findViewById(R.id.saved_wifi_area);
        savedWifiName = (TextView) findViewById(R.id.saved_wifi_name);

        wifiList = (ListView) findViewById(R.id.wifi_list);

        progressBar = findViewById(R.id.toolbar_progress_bar);
        // The toolbar progress bar is made visible before the loading thread starts.
        progressBar.setVisibility(View.VISIBLE);

        wifiList = (ListView) findViewById(R.id.wifi_list);
        wifiAdapter = new WifiScanAdapter(this);
        wifiList.setAdapter(wifiAdapter);

        wifiList.setOnItemClickListener(new WifiItemClickListener(this));

        new Thread(new WifiLoadThread(this)).start();
    }

    /**
     * The receiver is registered before startScan so the broadcast from this scan can reach it;
     * each call creates and registers a new receiver.
     */
    final void startScan() {
        scanReceiver = new WifiScanReceiver(this);
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_locker_wifi_setting);
        setTitle(R.string.locker_setting_wifi_setting);
        Bundle bundle = getIntent().getBundleExtra("extra");

        if (bundle != null) {
            keyId = bundle.getString("SetLockerPWActivity.PARAM_KEY_ID");
        }

        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }

        // Set before initViews, whose loading thread uses it.
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (key != null) {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bleService is set only by the connection callback; unbinding happens whenever a bind was
        // made.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(bleConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null keyId skips the check, so a screen started without an id stays open.
        if (keyId != null) {
            key = KeyManager.getInstance().getKey(keyId);
            if (key == null) {
                finish();
                return;
            }
        }

        // Binding is requested only while no service is connected; serviceBound tells onDestroy
        // that a bind was made.
        if (bleService == null) {
            bindService(new Intent(this, BleService.class), bleConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Turns Wi-Fi on if needed, blocks the calling thread for one second, then returns the live
     * state, so it can still return false if the radio takes longer to come up. An interrupted
     * sleep is only printed.
     */
    public boolean ensureWifiEnabled() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return wifiManager.isWifiEnabled();
    }
}
