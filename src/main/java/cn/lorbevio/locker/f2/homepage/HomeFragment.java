/*
 * Builds the F2 lock's home for the key from PARAM_KEY_ID. It shows the battery level cached on
 * the key, then asks the server for the lock detail to refresh battery and gateway state. Five
 * entry buttons share itemClick, which starts the chosen screen with the key id and lock id.
 * onResume reloads the key and sets the activity title to the lock's comment, and rootView is kept
 * so later onCreateView calls reuse the inflated layout.
 */
package cn.lorbevio.locker.f2.homepage;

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
import cn.lorbevio.locker.f2.member.F2MemberListActivity;
import cn.lorbevio.locker.f2.setting.F2NotificationHistoryActivity;
import cn.lorbevio.locker.f2.setting.F2SettingActivity;
import cn.lorbevio.locker.first.history.UnlockHistoryActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.UnlockActivity;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

/**
 * Home of an F2 lock (type 22), hosted by F2MainActivity: battery and gateway link, unlock, and
 * the entries for members (each member's password, fingerprint and card are set from the member's
 * page), the two histories and the lock settings.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Kept across onCreateView calls so the layout is inflated once; the child views are looked up
     * again each time.
     */
    private View rootView;
    private String keyId;
    private Key key;
    private TextView batteryText;
    private TextView wifiStatusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_f2_home, container, false);
        }
        // Without arguments keyId stays null, and the lookup below decides whether a key is found.
        if (getArguments() != null) {
            keyId = getArguments().getString("PARAM_KEY_ID");
        }
        // May be null when KeyManager has no key for this id; itemClick and onResume check for
        // that.
        key = KeyManager.getInstance().getKeyById(keyId);
        batteryText = (TextView) rootView.findViewById(R.id.f2_home_battery);
        wifiStatusText = (TextView) rootView.findViewById(R.id.f2_home_wifi_status);
        // Each id must exist in fragment_f2_home, since the result of findViewById is used without
        // a null check.
        int[] items = {R.id.f2_home_unlock, R.id.f2_home_member, R.id.f2_home_unlock_history,
                R.id.f2_home_noti_history, R.id.f2_home_setting};
        for (int item : items) {
            rootView.findViewById(item).setOnClickListener(itemClick);
        }
        // With no key, neither the cached battery text nor the lock-detail request is set up.
        if (key != null) {
            // A stored power of 60 shows the battery label followed by "60%", until the lock
            // detail replaces it.
            batteryText.setText(getString(R.string.locker_bluetooth_battery_power) + key.getLockerPower() + "%");
            getLockDetail();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up again so a key that changed or was removed while another screen was open is
        // noticed; with no key the title is left unchanged.
        key = KeyManager.getInstance().getKeyById(keyId);
        if (key == null) {
            return;
        }
        if (getActivity() != null) {
            getActivity().setTitle(key.getLockerComment());
        }
    }

    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a key, only the hint dialog appears and no screen is opened.
            if (key == null) {
                showDialog(getString(R.string.key_hint));
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", key.getKeyId());
            bundle.putString("PARAM_LOCKER_ID", key.getLockerId());
            switch (v.getId()) {
                case R.id.f2_home_unlock:
                    // Unlock is always in normal mode and is started from the application context
                    // with the manual-unlock action string.
                    bundle.putBoolean("PARAM_NORMAL_MODE", true);
                    ActivityUtils.startActivity(GoPlusApplication.getApplication(), UnlockActivity.class,
                            "UnlockActivity.ACTION_MANUAL_UNLOCK", bundle);
                    break;
                case R.id.f2_home_member:
                    ActivityUtils.startActivity(getActivity(), F2MemberListActivity.class, bundle);
                    break;
                case R.id.f2_home_unlock_history:
                    ActivityUtils.startActivity(getActivity(), UnlockHistoryActivity.class, bundle);
                    break;
                case R.id.f2_home_noti_history:
                    ActivityUtils.startActivity(getActivity(), F2NotificationHistoryActivity.class, bundle);
                    break;
                case R.id.f2_home_setting:
                    // Passes the host's current mode; the cast needs F2MainActivity as the host
                    // activity.
                    bundle.putBoolean("PARAM_NORMAL_MODE", ((F2MainActivity) getActivity()).isNormalMode());
                    ActivityUtils.startActivity(getActivity(), F2SettingActivity.class, bundle);
                    break;
            }
        }
    };

    /**
     * Power and gateway link ("00" = linked) from the lock detail.
     */
    private void getLockDetail() {
        RequestParams params = new RequestParams(ApiUrls.LOCK_DETAIL);
        params.addBodyParameter("lock_id", key.getLockerId());
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                JSONObject data = response.getData();
                // The result is ignored if the fragment is detached, the code is not HH0000
                // (compared ignoring case) or data is null, so the cached battery value stays.
                if (!isAdded() || !"HH0000".equalsIgnoreCase(response.getReturnCode()) || data == null) {
                    return;
                }
                // getIntValue gives 0 for a missing "power", which shows as 0%.
                batteryText.setText(getString(R.string.locker_bluetooth_battery_power) + data.getIntValue("power") + "%");
                // Only the exact string "00" shows as linked; any other value, null included,
                // shows the failure text.
                wifiStatusText.setText("00".equals(data.getString("comu_status"))
                        ? R.string.locker_bluetooth_wifi_success : R.string.locker_bluetooth_wifi_fail);
            }

            @Override
            public void onFinished(String error) {
                // The error dialog needs an attached fragment, since getString and the dialog use
                // its activity.
                if (isAdded()) {
                    showDialog(getString(R.string.network_error));
                }
            }
        });
    }
}
