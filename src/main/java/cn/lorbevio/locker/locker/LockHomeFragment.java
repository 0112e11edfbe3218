/*
 * Home screen for one lock, seen through one of the user's keys. Arguments give the lock id, key
 * id and title, and the key is looked up from KeyManager. If it is found, init shows the battery
 * level stored in preferences, the key's start and end times and a header. It also wires a
 * one-time-password button that opens KeyDistributeActivity only inside the key's validity window.
 * onResume refreshes the address from the key.
 */
package cn.lorbevio.locker.locker;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyDistributeActivity;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.utils.HeaderUtils;
import cn.lorbevio.locker.utils.StatisticsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LockHomeFragment extends BaseFragment {

    private View mRootView = null;
    private TextView lockAddress;
    private TextView mBatteryPower;
    private ImageView mBatteryPowerIcon;


    private View mOnePasswd;
    private TextView mKeyNumber;

    String mLockId;
    String mKeyId;

    Key mKey;
    private LinearLayout mPowerLl;
    private String mLockerTitle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_lock_home, null);
            // Bound before the key check, so the address view exists even when the key is not
            // found.
            lockAddress = (TextView) mRootView.findViewById(R.id.lock_address);
            Bundle extra = getArguments();
            if (extra != null) {
                mLockId = extra.getString("LOCKER_ID", null);
                mKeyId = extra.getString("KEY_ID", null);
                // If no key matches, init is skipped and the battery, times and button stay unset.
                mKey = KeyManager.getInstance().getKeyById(mKeyId);
                mLockerTitle = extra.getString("LOCKER_COMMENT", null);
            }
            if (mKey != null) {
                init();
            }
        }
        return mRootView;
    }

    public void init() {
        // The level comes from the stored "power" preference; with no stored value it is 0, which
        // shows 0% and the empty icon.
        int power = PreferenceUtils.getInt("power", 0);

        getActivity().setTitle(mLockerTitle);
        mPowerLl = (LinearLayout) mRootView.findViewById(R.id.power_ll);
        mPowerLl.setVisibility(View.VISIBLE);
        mBatteryPowerIcon = (ImageView) mRootView.findViewById(R.id.battery_power_icon);
        mBatteryPower = (TextView) mRootView.findViewById(R.id.battery_power);

        int resId;
        // Buckets: up to 5 is empty, 6–24 uses the 10 icon, 25–44 the 40 icon, 45–74 the 60 icon,
        // 75–89 the 80 icon, and 90 and above the full icon; e.g. 30 selects battery_power_40.
        if (power <= 5) {
            resId = R.drawable.battery_power_empty;
        } else if (power < 25) {
            resId = R.drawable.battery_power_10;
        } else if (power < 45) {
            resId = R.drawable.battery_power_40;
        } else if (power < 75) {
            resId = R.drawable.battery_power_60;
        } else if (power < 90) {
            resId = R.drawable.battery_power_80;
        } else {
            resId = R.drawable.battery_power_100;
        }
        mBatteryPower.setText(power + "%");
        mBatteryPowerIcon.setImageResource(resId);
        mOnePasswd = mRootView.findViewById(R.id.one_passwd);
        ViewUtils.applyRippleEffect(mOnePasswd, Color.argb(16, 0, 0, 0));
        mKeyNumber = (TextView) mRootView.findViewById(R.id.key_number);
        mOnePasswd.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                // one-time passwords can only be sent while the key is valid
                if (mKey.getStartTime() <= currentTime && currentTime <= mKey.getEndTime()) {
                    StatisticUtil.onEvent(StatisticsUtils.click_send_passwd, null);
                    Bundle bundle = new Bundle();
                    bundle.putString("LOCKER_ID", mLockId);
                    bundle.putString("LOCKER_NAME", mLockerTitle);
                    bundle.putString("KeyDistributeActivity.SOURCE_KEY_ID", getArguments().getString("KEY_ID"));
                    bundle.putInt("KEY_ACTION", 1);

                    if (getActivity() != null) {
                        PlatformUtils.startActivity(getActivity(), KeyDistributeActivity.class, bundle);
                    }
                } else {
                    // The same dialog appears whether the key has not started yet or has already
                    // ended.
                    showDialog("授权开始时间尚未生效，无法发送一次性密码");
                }
            }
        });

        // Formats the times in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Date startDate = new Date(mKey.getStartTime());
        ((TextView) mRootView.findViewById(R.id.start_time)).setText(sdf.format(startDate));
        Date endDate = new Date(mKey.getEndTime());
        ((TextView) mRootView.findViewById(R.id.end_time)).setText(sdf.format(endDate));

        HeaderUtils.applyHeader(mRootView, mKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mKey != null) {
            // Runs on every resume, so it overwrites any address set earlier through
            // setAddressName.
            lockAddress.setText(mKey.getAddress());
        }
    }

    /**
     * Works only after onCreateView has bound lockAddress; an earlier call fails on the null view.
     */
    public void setAddressName(String addressName) {
        lockAddress.setText(addressName);
    }

    /**
     * Uses the same thresholds as init and needs the views that init binds, so it can only run
     * after init.
     */
    private void initBattery(int power) {
        int resId;
        if (power <= 5) {
            resId = R.drawable.battery_power_empty;
        } else if (power < 25) {
            resId = R.drawable.battery_power_10;
        } else if (power < 45) {
            resId = R.drawable.battery_power_40;
        } else if (power < 75) {
            resId = R.drawable.battery_power_60;
        } else if (power < 90) {
            resId = R.drawable.battery_power_80;
        } else {
            resId = R.drawable.battery_power_100;
        }
        mBatteryPower.setText(power + "%");
        mBatteryPowerIcon.setImageResource(resId);
    }


}
