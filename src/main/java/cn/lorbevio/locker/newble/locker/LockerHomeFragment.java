/*
 * Builds the lock home page from the key found by the PARAM_KEY_ID argument. The key's stored
 * power is shown at once; the lock detail request then replaces it and sets the link text, the two
 * permission flags and the clock prompt. One click listener serves every entry: it puts the key
 * and lock ids into a bundle and opens the screen for the tapped view, checking the flags and the
 * key type first. onResume re-reads the key to keep the title current.
 */
package cn.lorbevio.locker.newble.locker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.first.history.NotificationHistoryActivity;
import cn.lorbevio.locker.first.history.UnlockHistoryActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.UnlockActivity;
import cn.lorbevio.locker.locker.setting.LockerSetPasswordActivity;
import cn.lorbevio.locker.locker.setting.SyncTimeActivity;
import cn.lorbevio.locker.newble.MainActivity;
import cn.lorbevio.locker.newble.locker.member.NewBleMemberManagerActivity;
import cn.lorbevio.locker.newble.locker.password.NewBlePeriodPwdActivity;
import cn.lorbevio.locker.newble.locker.setting.NewLockerSettingActivity;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

/**
 * First tab of newble.MainActivity: the lock's battery and gateway link, the unlock button, and
 * the entries the guide overlay names (custom password, member manager, period password, unlock
 * history, notification history) plus the lock settings. The lock detail decides which password
 * entries the user may open; members are managed by key types 1 and 2.
 */
public class LockerHomeFragment extends BaseFragment {

    /**
     * Inflated once and reused if the view is created again. The key, texts and listeners are set
     * again on each creation.
     */
    private View rootView;
    private String keyId;
    private Key key;
    private TextView batteryText;
    private TextView wifiStatusText;
    /**
     * Both flags start true, so until the detail reply arrives, or if it never does, both password
     * entries open.
     */
    private boolean allowCustomPwd = true;
    private boolean allowPeriodPwd = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_newble_locker_home, container, false);
        }
        if (getArguments() != null) {
            keyId = getArguments().getString("PARAM_KEY_ID");
        }
        // Null when the argument is missing or the key is unknown. In that case no detail is
        // requested and every tap shows the key hint.
        key = KeyManager.getInstance().getKeyById(keyId);
        batteryText = (TextView) rootView.findViewById(R.id.locker_home_battery);
        wifiStatusText = (TextView) rootView.findViewById(R.id.locker_home_wifi_status);
        rootView.findViewById(R.id.unlock).setOnClickListener(itemClick);
        rootView.findViewById(R.id.locker_custom_pwd).setOnClickListener(itemClick);
        rootView.findViewById(R.id.locker_period_pwd).setOnClickListener(itemClick);
        rootView.findViewById(R.id.locker_unlock_history).setOnClickListener(itemClick);
        rootView.findViewById(R.id.locker_noti_history).setOnClickListener(itemClick);
        rootView.findViewById(R.id.locker_home_member_manager).setOnClickListener(itemClick);
        rootView.findViewById(R.id.locker_home_setting).setOnClickListener(itemClick);
        if (key != null) {
            // The stored power gives an immediate value; the server's power overwrites it when the
            // detail arrives.
            showBattery(key.getLockerPower());
            getLockDetail();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up again on each resume, so the title and the click handler use the key that
        // KeyManager holds now.
        key = KeyManager.getInstance().getKeyById(keyId);
        if (key != null && getActivity() != null) {
            getActivity().setTitle(key.getLockerComment());
        }
    }

    private void showBattery(int power) {
        batteryText.setText(getString(R.string.locker_bluetooth_battery_power) + power + "%");
    }

    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (key == null) {
                showDialog(getString(R.string.key_hint));
                return;
            }
            // Every target gets the key id, the lock id and the newble marker; single cases add
            // PARAM_NORMAL_MODE.
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", key.getKeyId());
            bundle.putString("PARAM_LOCKER_ID", key.getLockerId());
            bundle.putBoolean("is_new_ble", true);
            switch (v.getId()) {
                case R.id.unlock:
                    bundle.putBoolean("PARAM_NORMAL_MODE", true);
                    // Started from the application context with an action string, and always in
                    // normal mode. The settings entry, by contrast, copies the host's mode.
                    ActivityUtils.startActivity(GoPlusApplication.getApplication(), UnlockActivity.class,
                            "UnlockActivity.ACTION_MANUAL_UNLOCK", bundle);
                    break;
                case R.id.locker_custom_pwd:
                    if (allowCustomPwd) {
                        ActivityUtils.startActivity(getActivity(), LockerSetPasswordActivity.class, bundle);
                    } else {
                        showDialog(getString(R.string.permission_forbit_setpwd));
                    }
                    break;
                case R.id.locker_period_pwd:
                    if (allowPeriodPwd) {
                        ActivityUtils.startActivity(getActivity(), NewBlePeriodPwdActivity.class, bundle);
                    } else {
                        showDialog(getString(R.string.permission_forbit_period_pwd));
                    }
                    break;
                case R.id.locker_unlock_history:
                    ActivityUtils.startActivity(getActivity(), UnlockHistoryActivity.class, bundle);
                    break;
                case R.id.locker_noti_history:
                    ActivityUtils.startActivity(getActivity(), NotificationHistoryActivity.class, bundle);
                    break;
                case R.id.locker_home_member_manager:
                    if (key.getType() == 1 || key.getType() == 2) {
                        ActivityUtils.startActivity(getActivity(), NewBleMemberManagerActivity.class, bundle);
                    } else {
                        showDialog(getString(R.string.permission_forbit_manage));
                    }
                    break;
                case R.id.locker_home_setting:
                    // The cast requires this fragment to be hosted by newble.MainActivity; any
                    // other host throws ClassCastException here.
                    bundle.putBoolean("PARAM_NORMAL_MODE", ((MainActivity) getActivity()).isNormalMode());
                    ActivityUtils.startActivity(getActivity(), NewLockerSettingActivity.class, bundle);
                    break;
            }
        }
    };

    /**
     * Reads the lock detail: power, gateway link ("00" = linked), the two password permissions
     * and whether the lock clock still needs aligning.
     */
    private void getLockDetail() {
        RequestParams params = new RequestParams(ApiUrls.LOCK_DETAIL);
        params.addBodyParameter("lock_id", key.getLockerId());
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                // The reply can arrive after the fragment has left its activity; isAdded stops
                // getString and the view updates in that case.
                if (!isAdded() || !"HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    return;
                }
                JSONObject data = response.getData();
                if (data == null) {
                    return;
                }
                showBattery(data.getIntValue("power"));
                // Only the exact string "00" shows the linked text; any other value, or a missing
                // key, shows the fail text.
                wifiStatusText.setText("00".equals(data.getString("comu_status"))
                        ? R.string.locker_bluetooth_wifi_success : R.string.locker_bluetooth_wifi_fail);
                // The two flags read their keys in opposite ways: custom passwords are allowed
                // only on "Y", and period passwords are refused only on "N". A reply without
                // either key therefore forbids custom passwords and allows period passwords.
                allowCustomPwd = "Y".equals(data.getString("allow_custom_pwd"));
                allowPeriodPwd = !"N".equals(data.getString("allow_operate_pwd"));
                // Only an exact "N" asks for a clock sync; other values, or no key, show nothing.
                if ("N".equals(data.getString("aline_time_status"))) {
                    showSyncTimeDialog();
                }
            }

            @Override
            public void onFinished(String result) {
                // Whenever this callback runs while the fragment is attached, the network error
                // dialog opens.
                if (isAdded()) {
                    showDialog(getString(R.string.network_error));
                }
            }
        });
    }

    private void showSyncTimeDialog() {
        // The sync screen opens when the prompt is dismissed, and it receives the key id rather
        // than the lock id. isAdded skips it if the fragment was detached in the meantime.
        showDialog(getString(R.string.sync_time_dialog_message)).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isAdded()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("PARAM_KEY_ID", keyId);
                    bundle.putBoolean("is_new_ble", true);
                    ActivityUtils.startActivity(getActivity(), SyncTimeActivity.class, bundle);
                }
            }
        });
    }
}
