/*
 * Asks the user for an install code and hands it to AddLockHelper to finish adding a lock.
 * initViews reads the lock number, type and MAC from the launching intent and creates the helper
 * with this activity as its callback. done then sends the typed code. The helper reports back
 * through the AddLockCallback methods: an error shows a blocking dialog, and onKeyReady returns
 * success to the caller.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.addlock.AddLockHelper;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.LockInstallStatusBean;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.ClearEditText;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.utils.LockHelper;
import cn.lorbevio.locker.utils.ToastUtils2;

import java.util.List;

public class LockInstallCodeActivity extends BaseActivity implements AddLockHelper.AddLockCallback {

    @BindView(R.id.et_code) ClearEditText etCode;

    /**
     * lock_no and type come from the intent. type falls back to 0 when absent, which initViews
     * treats as missing.
     */
    private String lockNo;
    private int type;
    private AddLockHelper presenter;

    @Override public void initViews() {
        lockNo = getIntent().getStringExtra("lock_no");
        type = getIntent().getIntExtra("type", 0);
        String mac = getIntent().getStringExtra("mac");

        // All three extras are required. If any string is empty or type is 0, a toast appears and
        // the screen closes before the helper exists.
        if (TextUtils.isEmpty(mac)
                || TextUtils.isEmpty(lockNo)
                || type == 0) {
            ToastUtils2.showShortToast("未获取到数据");
            finish();
            return;
        }

        presenter = new AddLockHelper(this);
        // The MAC is set on the helper directly rather than passed with each call.
        presenter.mac = mac;
    }

    @OnClick(R.id.iv_done) void done() {
        // Surrounding spaces are trimmed, so input made only of spaces counts as empty and shows
        // the hint.
        String code = etCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastUtils2.showShortToast(getString(R.string.input_project_pwd_hint));
            return;
        }
        showLoading(false, getString(R.string.installing_locker));
        presenter.setInstallCode(lockNo, type, code);
    }

    @Override public void initParams(Bundle params) {
        setContentView(R.layout.activity_lock_install_code);
    }

    @Override public String getTitleText() {
        return getString(R.string.install_code_title);
    }

    /**
     * Left empty; this screen acts only on errors and on the ready key.
     */
    @Override public void onInstallCodeRequired(boolean required, String mac, int type) {
    }

    @Override public void onError(String error, String msg) {
        showErrorDialog(msg);
    }

    @Override public void onBindStatus(List<LockInstallStatusBean> bindStatusList, String lockNo, String mac, int lockType, String version) {

    }

    @Override public void onKeyReady(Lock lock, String keyToken) {
        // Marks success for the caller, then passes the lock and key token to
        // LockHelper.handleInstallResult.
        setResult(RESULT_OK);
        LockHelper.handleInstallResult(this, lock, keyToken);
    }

    private void showErrorDialog(String msg) {
        // Loading is hidden first so the error dialog is not left under a spinner; the dialog is
        // built non-cancelable.
        hideLoading();
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        MessageDialog dialog = builder.build();
        dialog.show();
    }
}
