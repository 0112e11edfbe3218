/*
 * Drives the last step of joining a lock to a Wi-Fi network. It sends the network details to the
 * lock through WifiSetup while a loading animation and a 61-second countdown run, then uploads the
 * URL-encoded SSID to the server. initParams reads the extras, initViews calls setWiFi, and the
 * lock's success callback leads into submitWiFiConfig. Lock failures, server errors and the
 * countdown running out all end in showResultDialog. The isFinished flag silences the countdown
 * once a result is in, and isFirst sets the dialog text and what its button does on the first
 * failure and on later ones.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.ActivityUtils;

import org.greenrobot.eventbus.EventBus;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.WifiSetup;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.event.WiFiSelectEvent;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.CircleLoadingView;
import cn.lorbevio.locker.mvp.widget.CountDownTimer2;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WiFiSetActivity extends BaseActivity {

    @BindView(R.id.circle_loading_view)
    CircleLoadingView mCircleLoadingView;
    @BindView(R.id.tv_countdown)
    TextView mCountDownTV;
    @BindView(R.id.ll_layout_set_success)
    LinearLayout mSetSuccessLayout;
    @BindView(R.id.ll_layout_wifi_set)
    LinearLayout mSettingLayout;
    @BindView(R.id.tv_set_wifi_success_confirm)
    TextView mConfirmBtn;
    @BindView(R.id.tv_wifi_set_hint)
    TextView mSetWiFiSuccessHintTv;

    /**
     * Opaque payload read from the launch extras and handed unchanged to
     * WifiSetup.setWifiPassword.
     */
    private String wifiInfo;
    private String ssid;
    /**
     * Set true once the lock or server has answered, so onTick and onFinish return early and no
     * countdown text or timeout dialog follows a result; the dialog's button clears it again
     * before a retry.
     */
    private boolean isFinished;
    private CountDownTimer2 countDownTimer;
    /**
     * The value "SET_WIFI_FROM_INSTALL_LOCK" sends success to InstallLockSuccessActivity and a
     * later failure to MainActivity; any other value, null included, keeps the success view here
     * and closes WiFiSelectActivity on a later failure.
     */
    private String operateSource;// 从哪里来
    /**
     * True until the first failure dialog is shown; each first-failure path shows its dialog with
     * the current value and then clears it.
     */
    private boolean isFirst = true;// 是否是结果第一次回调
    /**
     * Lock being configured, taken from the extras or else from LockManager.getCurrentLock(); its
     * MAC is used to drop the Bluetooth link in onDestroy.
     */
    private Lock lock;
    /**
     * Only checked for emptiness, to choose between the two success hint texts.
     */
    private String wifiName;


    /**
     * Starts the whole setup as soon as the views are ready, with the in-progress layout showing
     * and the success layout hidden.
     */
    @Override
    public void initViews() {
        mSettingLayout.setVisibility(View.VISIBLE);
        mSetSuccessLayout.setVisibility(View.GONE);
        setWiFi();
    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_wifi_set);

        readIntentExtras();
    }

    @Override
    public String getTitleText() {
        return null;
    }

    private void startCountDown() {
        // Runs for 61000 ms in 1000 ms steps; showResultDialog and onDestroy cancel it, and a
        // server retry resets it.
        countDownTimer = new CountDownTimer2(61000L,
                1000L) {
            @Override
            public void onTick(final long millisUntilFinished) {
                if (isFinished || isClosed()) {
                    // wifi 设置失败或设置成功
                    return;
                }
                // Integer division drops the remainder, e.g. 45300 ms left shows "45s".
                String time = millisUntilFinished / 1000L + "s";
                mCountDownTV.setGravity(Gravity.CENTER);
                mCountDownTV.setText(time);
            }

            @Override
            public void onFinish() {
                if (isFinished || isClosed()) {
                    return;
                }
                // Timeout shows the same dialogs as a lock-side failure, with retry false, so the
                // first dialog's button leaves the screen instead of resubmitting.
                mCountDownTV.setText("0s");
                mCircleLoadingView.stopLoading();
                if (isFirst) {
                    showResultDialog(
                            getString(R.string.dialog_title_time_out),
                            getString(R.string.cancel_settings), isFirst, false);
                    isFirst = false;
                } else {
                    showResultDialog(
                            getString(R.string.dialog_title_time_out),
                            getString(R.string.retry_settings), isFirst, false);
                }
            }
        };

        countDownTimer.start();
    }

    private void readIntentExtras() {
        // All extras sit in one Bundle under "setWiFi"; without it every field keeps its default
        // and isFirst stays true.
        Bundle bundle = getIntent().getBundleExtra("setWiFi");
        if (bundle != null) {
            wifiInfo = bundle.getString("wiFiInfo");
            ssid = bundle.getString("ssid");
            operateSource = bundle.getString("operateSource");
            // Bundle.getBoolean returns false for a missing key, so a bundle without "isFirst"
            // starts this screen in later-failure mode.
            isFirst = bundle.getBoolean("isFirst");
            lock = (Lock) bundle.getSerializable("lock");
            wifiName = bundle.getString("wifiName");
        }
        if (lock == null) {
            lock = LockManager.getCurrentLock();
        }
    }

    /**
     * Handles every message from the lock-side callback, showMessage included, as a failure: marks
     * the run finished, stops the animation and shows a non-retrying dialog with the error code
     * appended to the title.
     */
    private void onSetWiFiFailed(String errorCode) {
        if (!isClosed()) {
            isFinished = true;
            mCircleLoadingView.stopLoading();
            if (isFirst) {
                showResultDialog(
                        getString(R.string.dialog_title_wifi_set_failed)
                                + errorCode,
                        getString(R.string.cancel_settings), isFirst, false);
                isFirst = false;
            } else {
                showResultDialog(
                        getString(R.string.wifi_set_failed) + errorCode,
                        getString(R.string.retry_settings), isFirst, false);
            }
            // Every lock-side failure is also reported through Logger, first or not.
            Logger.reportError("设置 WiFi 失败错误码：" + errorCode);
        }
    }

    /**
     * @param retry       是重新设置 WiFi 还是重新提交设置信息给服务器
     */
    private void showResultDialog(String message, String buttonMessage,
                                  final boolean isFirst, final boolean retry) {
        // Cancelling first keeps the countdown from reaching onFinish and stacking a timeout
        // dialog over this one.
        countDownTimer.cancel();
        MessageDialog.MessageDialogBuilder dialogBuilder = new MessageDialog.MessageDialogBuilder(
                this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveText(buttonMessage);
        dialogBuilder.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This isFirst is the value captured when the dialog was built, not the field,
                // which the caller usually clears right after. A first dialog either restarts
                // loading and, for server errors (retry true), resubmits with a reset countdown,
                // or posts WiFiSelectEvent(false) and closes this screen.
                if (isFirst) {
                    isFinished = false;
                    mCircleLoadingView.startLoading();
                    if (retry) {
                        countDownTimer.reset();
                        submitWiFiConfig();
                        return;
                    } else {
                        EventBus.getDefault().post(
                                new WiFiSelectEvent(false));
                    }
                } else {
                    // A later dialog reached from installation opens MainActivity and returns
                    // without finishing; otherwise WiFiSelectActivity is closed and this activity
                    // finishes below.
                    if ("SET_WIFI_FROM_INSTALL_LOCK"
                            .equals(operateSource)) {
                        ActivityUtils.startActivity(WiFiSetActivity.this,MainActivity.class);
                        return;
                    } else {
                        ActivityUtils.finishActivity(WiFiSelectActivity.class);
                    }
                }
                WiFiSetActivity.this.finish();
            }
        });
        // Not cancelable, so the positive button is the only way to dismiss it.
        dialogBuilder.setCancelable(false);
        Dialog dialog = dialogBuilder.build();
        dialog.show();
    }

    @OnClick(R.id.tv_set_wifi_success_confirm)
    void backToSettingActivity() {
        ActivityUtils.finishActivity(WiFiSelectActivity.class);
        finish();
    }

    /**
     * Second stage, reached from the lock's onSuccess or a server retry: uploads the SSID for this
     * lock, then either forwards to InstallLockSuccessActivity or switches to the success layout;
     * errors open dialogs built with retry true.
     */
    private void submitWiFiConfig() {
        // encode into a local so a retry does not encode the SSID twice
        String encodedSsid = ssid;
        // On UnsupportedEncodingException the unencoded SSID is uploaded instead.
        try {
            encodedSsid = URLEncoder.encode(ssid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        WifiSetup.uploadWifiName(encodedSsid, lock,
                new DefaultHttpRequest(null, null) {
                    @Override
                    public void onSuccess(Object result) {
                        if (isClosed()) {
                            return;
                        }
                        isFinished = true;
                        mCircleLoadingView.stopLoading();
                        if ("SET_WIFI_FROM_INSTALL_LOCK"
                                .equals(operateSource)) {
                            // InstallLockSuccessActivity receives the lock in a Bundle under
                            // "installLock", with isSkip false.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isSkip", false);
                            bundle.putSerializable("lock",
                                    lock);
                            Intent intent = new Intent();
                            intent.putExtra("installLock", bundle);
                            intent.setClass(WiFiSetActivity.this,
                                    InstallLockSuccessActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            mSetSuccessLayout.setVisibility(View.VISIBLE);
                            mSettingLayout.setVisibility(View.GONE);
                            if (!TextUtils.isEmpty(wifiName)) {
                                mSetWiFiSuccessHintTv.setText(getString(R.string.wifi_set_success_label));
                            } else {
                                mSetWiFiSuccessHintTv.setText(getString(R.string.wifi_set_success_label2));
                            }
                        }
                    }

                    @Override
                    public void onError(String code, String message) {
                        if (isClosed()) {
                            return;
                        }
                        isFinished = true;
                        mCircleLoadingView.stopLoading();
                        // Codes "401" to "406" get fixed dialog texts; any other code shows the
                        // server's own message. Both branches pass retry true, so a first dialog
                        // resubmits the upload instead of leaving.
                        if ("401".equals(code) || "402".equals(code) || "403".equals(code) || "404".equals(code) || "405".equals(code) || "406".equals(code)) {
                            if (isFirst) {
                                showResultDialog(
                                        getString(R.string.dialog_title_wifi_set_failed3),
                                        getString(R.string.cancel_settings),
                                        isFirst, true);
                                isFirst = false;
                            } else {
                                showResultDialog(
                                        getString(R.string.dialog_title_wifi_set_failed4),
                                        getString(R.string.retry_settings),
                                        isFirst, true);
                            }
                        } else {
                            if (isFirst) {
                                showResultDialog(
                                        message,
                                        getString(R.string.cancel_settings),
                                        isFirst, true);
                                isFirst = false;
                            } else {
                                showResultDialog(
                                        message,
                                        getString(R.string.retry_settings),
                                        isFirst, true);
                            }
                        }
                        Logger.reportError("设置 WiFi 网络问题：" + code + "， " + message);
                    }
                });
    }

    private void setWiFi() {
        // WifiSetup's try count starts afresh for each run, then the animation and countdown start
        // before the lock request goes out.
        WifiSetup.resetTryCount();
        mCircleLoadingView.startLoading();
        startCountDown();
        // Both showError and showMessage are treated as failure; only onSuccess moves on to the
        // server upload.
        WifiSetup.setWifiPassword(wifiInfo, lock,
                new WifiSetup.WifiResultCallback() {
                    @Override
                    public void showError(String message) {
                        onSetWiFiFailed(message);
                    }

                    @Override
                    public void showMessage(String message) {
                        onSetWiFiFailed(message);
                    }

                    @Override
                    public void onSuccess() {
                        submitWiFiConfig();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Drops the Bluetooth link to the lock and stops the countdown so no tick or timeout
        // touches the destroyed views; the null check covers a timer that was never started.
        BleManager.disconnect(lock.getMac());
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
