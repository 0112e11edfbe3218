/*
 * Shows a read-only diagnostic screen: one list of label/value rows describing the build, the
 * installed app, the device, telephony and the screen. initViews delegates to initView, which
 * fills factoryInfos through addFactoryInfos before handing it to FactoryModeAdapter, so the list
 * is complete before the adapter receives it and its rows appear in the order they were added. Two
 * helpers produce values that take more than one call: getAppSignature hashes the signing
 * certificate, and getPhoneStatus joins several TelephonyManager readings. Rows that depend on
 * READ_PHONE_STATE are appended only when that permission is already granted, and the screen never
 * requests it.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.BindView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.bean.FactoryInfoBean;
import cn.lorbevio.locker.mvp.ui.adapter.FactoryModeAdapter;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.PhoneUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * 厂测模式。
 */

public class FactoryModeActivity extends BaseActivity {

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    /**
     * Rows in display order; recreated by initView and filled only by addFactoryInfos.
     */
    private List<FactoryInfoBean> factoryInfos;

    @Override
    public void initViews() {
        initView();
    }

    private void initView() {
        factoryInfos = new ArrayList<>();
        addFactoryInfos();

        BaseQuickAdapter<FactoryInfoBean, BaseViewHolder> adapter = new FactoryModeAdapter(factoryInfos);
        // Every row is built up front, so the adapter has no further pages to load.
        adapter.setEnableLoadMore(false);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Draws a divider between the rows of the vertical list.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    private void addFactoryInfos() {
        // These first rows are fixed strings, except packageName and AndroidSDKVersion, which are
        // read at run time.
        factoryInfos.add(new FactoryInfoBean("flavor", "YYB"));
        factoryInfos.add(new FactoryInfoBean("packageName", getPackageName()));
        factoryInfos.add(new FactoryInfoBean("buildType", "release"));
        factoryInfos.add(new FactoryInfoBean("host", "https://server.example/"));
        factoryInfos.add(new FactoryInfoBean("applicationId", "cn.lorbevio.locker"));
        factoryInfos.add(new FactoryInfoBean("AndroidSDKVersion", String.valueOf(Build.VERSION.SDK_INT)));

        // String.valueOf turns a null result into the text "null", so a missing value still
        // produces a row instead of failing.
        factoryInfos.add(new FactoryInfoBean("App 是否有 root 权限", String.valueOf(AppUtils.isAppRoot())));
        factoryInfos.add(new FactoryInfoBean("App 是否是 Debug 版本", String.valueOf(AppUtils.isAppDebug())));
        factoryInfos.add(new FactoryInfoBean("App 是否是系统应用", String.valueOf(AppUtils.isAppSystem())));
        factoryInfos.add(new FactoryInfoBean("App 包名", String.valueOf(AppUtils.getAppPackageName())));
        factoryInfos.add(new FactoryInfoBean("App 名称", String.valueOf(AppUtils.getAppName())));
        factoryInfos.add(new FactoryInfoBean("App 路径", String.valueOf(AppUtils.getAppPath())));
        factoryInfos.add(new FactoryInfoBean("App 版本号", String.valueOf(AppUtils.getAppVersionName())));
        factoryInfos.add(new FactoryInfoBean("App 版本码", String.valueOf(AppUtils.getAppVersionCode())));
        // Each algorithm hashes the same certificate; an empty value means the package lookup or
        // the digest failed.
        factoryInfos.add(new FactoryInfoBean("应用签名的的 SHA1 值", getAppSignature("SHA1")));
        factoryInfos.add(new FactoryInfoBean("应用签名的的 SHA256 值", getAppSignature("SHA256")));
        factoryInfos.add(new FactoryInfoBean("应用签名的的 MD5 值", getAppSignature("MD5")));

        factoryInfos.add(new FactoryInfoBean("设备是否 rooted", String.valueOf(DeviceUtils.isDeviceRooted())));
        factoryInfos.add(new FactoryInfoBean("设备 ADB 是否可用", String.valueOf(DeviceUtils.isAdbEnabled())));
        factoryInfos.add(new FactoryInfoBean("设备系统版本号", String.valueOf(DeviceUtils.getSDKVersionName())));
        factoryInfos.add(new FactoryInfoBean("设备系统版本码", String.valueOf(DeviceUtils.getSDKVersionCode())));
        factoryInfos.add(new FactoryInfoBean("设备 AndroidID", String.valueOf(DeviceUtils.getAndroidID())));
        factoryInfos.add(new FactoryInfoBean("设备 MAC 地址", String.valueOf(DeviceUtils.getMacAddress())));
        factoryInfos.add(new FactoryInfoBean("设备厂商", String.valueOf(DeviceUtils.getManufacturer())));
        factoryInfos.add(new FactoryInfoBean("设备型号", String.valueOf(DeviceUtils.getModel())));
        // getABIs is called again for the loop. A null array adds no ABI row, and each entry of a
        // non-null array adds its own row labelled ABI, so two supported ABIs give two rows.
        if (DeviceUtils.getABIs() != null) {
            for (String abi : DeviceUtils.getABIs()) {
                factoryInfos.add(new FactoryInfoBean("ABI", abi));
            }
        }

        factoryInfos.add(new FactoryInfoBean("设备是否是手机", String.valueOf(PhoneUtils.isPhone())));
        factoryInfos.add(new FactoryInfoBean("移动终端类型", String.valueOf(PhoneUtils.getPhoneType())));
        factoryInfos.add(new FactoryInfoBean("sim 卡是否准备好", String.valueOf(PhoneUtils.isSimCardReady())));
        factoryInfos.add(new FactoryInfoBean("Sim 卡运营商名称", String.valueOf(PhoneUtils.getSimOperatorName())));
        factoryInfos.add(new FactoryInfoBean("Sim 卡运营商名称ByMnc", String.valueOf(PhoneUtils.getSimOperatorByMnc())));

        factoryInfos.add(new FactoryInfoBean("屏幕的宽度（单位：px）", String.valueOf(ScreenUtils.getScreenWidth())));
        factoryInfos.add(new FactoryInfoBean("屏幕的高度（单位：px）", String.valueOf(ScreenUtils.getScreenHeight())));
        factoryInfos.add(new FactoryInfoBean("屏幕密度", String.valueOf(ScreenUtils.getScreenDensity())));
        factoryInfos.add(new FactoryInfoBean("屏幕密度 DPI", String.valueOf(ScreenUtils.getScreenDensityDpi())));
        factoryInfos.add(new FactoryInfoBean("是否是平板", String.valueOf(DeviceUtils.isTablet())));

        // Everything after this check reads hardware identifiers or telephony state that need
        // READ_PHONE_STATE. When that permission is denied, the method returns here, so the list
        // ends after the tablet row and no identifier row appears.
        int readPhoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (readPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        factoryInfos.add(new FactoryInfoBean("设备码", String.valueOf(PhoneUtils.getDeviceId())));
        factoryInfos.add(new FactoryInfoBean("序列号", String.valueOf(PhoneUtils.getSerial())));
        factoryInfos.add(new FactoryInfoBean("IMEI 码", String.valueOf(PhoneUtils.getIMEI())));
        factoryInfos.add(new FactoryInfoBean("MEID 码", String.valueOf(PhoneUtils.getMEID())));
        factoryInfos.add(new FactoryInfoBean("IMSI 码", String.valueOf(PhoneUtils.getIMSI())));
        factoryInfos.add(new FactoryInfoBean("手机状态信息", getPhoneStatus()));
    }

    /**
     * The app's signing certificate hashed with the algorithm, as colon-separated hex; empty when
     * the package carries no signature.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private String getAppSignature(String algorithm) {
        try {
            // Only the first signature is hashed, so a package with several signers still shows
            // one value per algorithm.
            Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // An unknown algorithm name or a failed package lookup throws, and the catch below
            // turns that into an empty string as well.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two uppercase hex digits, with a colon before every pair
                // except the first. %02X on a Byte prints negative values unsigned, so -1 gives
                // FF. A 20-byte SHA-1 digest therefore becomes 20 pairs and 19 colons, 59
                // characters in all.
                hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The phone's telephony state, one "label: value" line each (needs READ_PHONE_STATE).
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String getPhoneStatus() {
        // getSystemService may return null when there is no telephony service; the row then shows
        // an empty value.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        // The readings are joined with newlines into one multi-line value. A null reading appears
        // as the text null through string concatenation, and phone type and SIM state appear as
        // their integer constants.
        return "DeviceSoftwareVersion: " + tm.getDeviceSoftwareVersion() + "\n"
                + "NetworkCountryIso: " + tm.getNetworkCountryIso() + "\n"
                + "NetworkOperator: " + tm.getNetworkOperator() + "\n"
                + "NetworkOperatorName: " + tm.getNetworkOperatorName() + "\n"
                + "PhoneType: " + tm.getPhoneType() + "\n"
                + "SimCountryIso: " + tm.getSimCountryIso() + "\n"
                + "SimOperator: " + tm.getSimOperator() + "\n"
                + "SimOperatorName: " + tm.getSimOperatorName() + "\n"
                + "SimState: " + tm.getSimState();
    }

    @Override
    public void initParams(Bundle params) {
        // The layout is set here; the recycler_view bound through @BindView must come from this
        // layout.
        setContentView(R.layout.activity_factory_mode);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.action_factory_mode);
    }
}
