/*
 * Shows a lock's four notification switches plus a master switch, loads their state from the
 * server, mirrors each switch in shared preferences, and uploads those preferences when the user
 * presses Back. onCreate resolves the key from the PARAM_KEY_ID extra, and only when a key is
 * found does it set up the views and send the query. queryCallback writes each server flag into
 * its preference and sets the matching switch. It then turns the master switch on only when all
 * four flags are "Y" and marks the settings as loaded. saveSettings reads the same four preference
 * keys, so the preferences, not the switches, are what gets sent.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import org.xutils.http.RequestParams;

import com.alibaba.fastjson.JSONObject;

public class LockerNotificationSettingActivity extends BaseActivity {

    /**
     * The master switch's listener copies its new state into all four per-event switches and their
     * preferences.
     */
    private SwitchButton allToggle;
    private TextView statusText;
    private SwitchButton wifiDisconnectToggle;
    private SwitchButton doorUnlockedToggle;
    private SwitchButton tooManyDaysToggle;
    private SwitchButton userQuitToggle;

    private View ownerArea;

    private Key key;

    /**
     * Set only after a successful query that returned a data object. onBackPressed uploads only
     * when this is true, so a failed or empty load never sends preference defaults to the server.
     */
    private boolean settingsLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_locker_notification_setting);
        setTitle(R.string.locker_setting_notification);

        // With no PARAM_KEY_ID extra, or no key matching it in KeyManager, the screen keeps its
        // bare layout with no listeners and sends no request.
        Bundle bundle = getExtra();
        String keyId = null;
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }

        if (keyId != null) {
            key = KeyManager.getInstance().findById(keyId);
        }

        if (key != null) {
            initViews();
            loadSettings();
        }
    }

    private void initViews() {
        allToggle = (SwitchButton) findViewById(R.id.toggle_all_notification);
        allToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The master switch is made unclickable and re-enabled 1000 ms later through
                // postDelayed, so repeated taps are at least a second apart.
                LockerNotificationSettingActivity.this.allToggle.setClickable(false);
                StatisticUtil.onEvent(AnalyticsEvents.ALL_NOTIFICATION_TOGGLE, null);
                LockerNotificationSettingActivity.this.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        LockerNotificationSettingActivity.this.allToggle.setClickable(true);
                    }

                }, 1000);
                // The four preferences are written before the child switches are set. Each key
                // therefore ends up holding b whether or not the child's own listener runs.
                PreferenceUtils.put("mNotificationWifiDisconnected", b);
                PreferenceUtils.put("mNotificationDoorUnlocked", b);
                PreferenceUtils.put("mNotificationTooManyDaysUnused", b);
                PreferenceUtils.put("mNotificationUserQuit", b);
                // When a child's state actually changes, its listener logs that child's event and
                // writes the same preference a second time.
                wifiDisconnectToggle.setChecked(b);
                doorUnlockedToggle.setChecked(b);
                tooManyDaysToggle.setChecked(b);
                userQuitToggle.setChecked(b);
                statusText.setText(
                        b ?
                                R.string.notification_setting_open_all
                                : R.string.notification_setting_close_all
                );
            }
        });
        statusText = (TextView) findViewById(R.id.notification_status);
        wifiDisconnectToggle = (SwitchButton) findViewById(R.id.notification_wifi_disconnect);
        // Each child switch logs its event and writes only its own preference key. It leaves the
        // master switch alone and does not call the server; the server learns of the change only
        // through saveSettings.
        wifiDisconnectToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StatisticUtil.onEvent(AnalyticsEvents.WIFI_DISCONNECT_TOGGLE, null);
                PreferenceUtils.put("mNotificationWifiDisconnected", b);
            }
        });
        doorUnlockedToggle = (SwitchButton) findViewById(R.id.notification_door_unlocked);
        doorUnlockedToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StatisticUtil.onEvent(AnalyticsEvents.DOOR_UNLOCKED_TOGGLE, null);
                PreferenceUtils.put("mNotificationDoorUnlocked", b);
            }
        });
        tooManyDaysToggle = (SwitchButton) findViewById(R.id.notification_too_many_days_unused);
        tooManyDaysToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StatisticUtil.onEvent(AnalyticsEvents.TOO_MANY_DAYS_TOGGLE, null);
                PreferenceUtils.put("mNotificationTooManyDaysUnused", b);
            }
        });
        userQuitToggle = (SwitchButton) findViewById(R.id.notification_user_quit);
        userQuitToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StatisticUtil.onEvent(AnalyticsEvents.USER_QUIT_TOGGLE, null);
                PreferenceUtils.put("mNotificationUserQuit", b);
            }
        });

        // The owner area is set visible here, whatever visibility the layout gives it.
        ownerArea = findViewById(R.id.owner_setting_area);
        ownerArea.setVisibility(View.VISIBLE);
    }

    /**
     * Posts lock_id to the notify-query endpoint. The reply is handled asynchronously by
     * queryCallback, which fills in the switches.
     */
    public void loadSettings() {

        String url = ApiUrls.NOTIFY_QUERY_URL;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        HttpClient.send(params, queryCallback);

    }

    private HttpCallback queryCallback = new HttpCallback() {

        @Override
        public void onFinished(String request) {
            // onFinished closes the progress dialog and shows a fixed network-check message.
            dismissProgressDialog();
            showDialog("请检查网络是否畅通！");
        }

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse apiResponse = new ApiResponse(result);
            // Only a response whose code equals "HH0000", ignoring case, is read; any other code
            // shows the server's message. A missing data object returns without touching the
            // switches or settingsLoaded.
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                JSONObject data = apiResponse.getJson().getJSONObject("data");
                if (data == null) {
                    return;
                }
                // Each preference is stored as true only for an exact "Y". For example, "N" and
                // "y" both store false and turn the switch off.
                String lock_longtimes_no_open = data.getString("lock_longtimes_no_open");
                PreferenceUtils.put("mNotificationTooManyDaysUnused", "Y".equals(lock_longtimes_no_open));
                if (lock_longtimes_no_open.equals("Y")) {
                    // These setChecked calls run the child listeners only when a switch changes,
                    // so each preference is also set from the server's value above.
                    tooManyDaysToggle.setChecked(true);
                } else {
                    tooManyDaysToggle.setChecked(false);
                }
                String lock_no_network = data.getString("lock_no_network");
                PreferenceUtils.put("mNotificationWifiDisconnected", "Y".equals(lock_no_network));
                if (lock_no_network.equals("Y")) {
                    wifiDisconnectToggle.setChecked(true);
                } else {
                    wifiDisconnectToggle.setChecked(false);
                }
                String door_no_close = data.getString("door_no_close");
                PreferenceUtils.put("mNotificationDoorUnlocked", "Y".equals(door_no_close));
                if (door_no_close.equals("Y")) {
                    doorUnlockedToggle.setChecked(true);
                } else {
                    doorUnlockedToggle.setChecked(false);
                }
                String keyOpenDoor = data.getString("key_open_door");
                PreferenceUtils.put("mNotificationUserQuit", "Y".equals(keyOpenDoor));
                if (keyOpenDoor.equals("Y")) {
                    userQuitToggle.setChecked(true);
                } else {
                    userQuitToggle.setChecked(false);
                }
                // The master switch is checked only when all four flags are "Y". For example, Y,
                // Y, N, Y leaves it off.
                if (lock_longtimes_no_open.equals("Y") &&
                        lock_no_network.equals("Y") &&
                        door_no_close.equals("Y") &&
                        keyOpenDoor.equals("Y")) {
                    allToggle.setChecked(true);
                } else {
                    allToggle.setChecked(false);
                }
                // From here on, onBackPressed will upload the settings.
                settingsLoaded = true;

                data.getString("pwd_manytimes_error");
                data.getString("lock_broken");
                data.getString("lock_no_power");
            } else {
                dismissProgressDialog();
                showDialog(apiResponse.getMessage());
            }

        }
    };

    /**
     * Builds msg_conf from the four preference values, mapping true to "Y" and false to "N". A key
     * that was never written reads as false and so is sent as "N".
     */
    public void saveSettings() {
        String url = ApiUrls.NOTIFY_UPDATE_URL;
        boolean isWifiDisconnect = PreferenceUtils.get("mNotificationWifiDisconnected", false);
        boolean isDoorUnlocked = PreferenceUtils.get("mNotificationDoorUnlocked", false);
        boolean isTooManyDayUnused = PreferenceUtils.get("mNotificationTooManyDaysUnused", false);
        boolean isUserQuit = PreferenceUtils.get("mNotificationUserQuit", false);

        String isWifiDisconnectS = isWifiDisconnect ? "Y" : "N";
        String isDoorUnlockedS = isDoorUnlocked ? "Y" : "N";
        String isTooManyDayUnusedS = isTooManyDayUnused ? "Y" : "N";
        String isUserQuitS = isUserQuit ? "Y" : "N";

        JSONObject params = new JSONObject();
        //锁门过久未开门提醒
        params.put("lock_longtimes_no_open", isTooManyDayUnusedS);
        //门锁网络断开提醒
        params.put("lock_no_network", isWifiDisconnectS);
        //门未关提醒
        params.put("door_no_close", isDoorUnlockedS);
        //钥匙开门提醒
        params.put("key_open_door", isUserQuitS);

        // 异常警报类
        // 开门密码错误锁定
        params.put("pwd_manytimes_error", "Y");
        // 锁被砸坏/拆开
        params.put("lock_broken", "Y");
        // 锁电池电量不足
        params.put("lock_no_power", "Y");

        RequestParams request = new RequestParams(url);
        request.addBodyParameter("lock_id", key.getLockerId());
        // The JSON object goes into the body as its string form, produced by string concatenation.
        request.addBodyParameter("msg_conf", params + "");
        HttpClient.send(request, updateCallback);
    }

    /**
     * On a matching code nothing is shown. Any other code closes the dialog and shows the server's
     * message.
     */
    private HttpCallback updateCallback = new HttpCallback() {

        @Override
        public void onFinished(String request) {
            dismissProgressDialog();
            showDialog("请检查网络是否畅通！");
        }

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse apiResponse = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                return;
            } else {
                dismissProgressDialog();
                showDialog(apiResponse.getMessage());
            }

        }
    };

    /**
     * super.onBackPressed runs first, so the upload starts while the screen is finishing, and its
     * result still arrives through updateCallback.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (key != null && settingsLoaded) {
            saveSettings();
        }
    }
}
