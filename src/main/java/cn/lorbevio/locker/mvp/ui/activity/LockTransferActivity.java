/*
 * Transfers the current lock to another account, chosen by phone number. A tap on the transfer
 * button validates the number into the phone field, then sends the transfer request for the lock
 * read from LockManager. If the server answers with the reset-required code, LockKeyResetter
 * resets that lock. When the reset succeeds, the same request is sent again with the stored phone,
 * so the retry relies on phone still holding the validated value. Both outcomes end in a dialog
 * that cannot be dismissed, and only a success dialog leads back to MainActivity.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.addlock.LockKeyResetter;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.utils.log.Logger;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.blankj.utilcode.util.RegexUtils;

/**
 * 移交门锁页面
 */
public class LockTransferActivity extends BaseActivity {

    /**
     * Set only by checkInput and read by requestTransfer, including the retry that follows a key
     * reset.
     */
    private String phone;

    @BindView(R.id.et_phone)
    EditText etPhone;

    private Lock lock;

    /**
     * Its callbacks are the second half of the transfer: onStart shows the loading indicator,
     * onSuccess resends the transfer and onError shows the failure dialog.
     */
    private LockKeyResetter presenter;

    @Override
    public void initViews() {
        lock = LockManager.getCurrentLock();
        if (lock == null) {
            finish();
        }
        presenter = new LockKeyResetter(new LockKeyResetter.ResetCallback() {
            @Override
            public void onSuccess() {
                requestTransfer();
            }

            @Override
            public void onError(String msg) {
                showResultDialog(false, msg);
            }

            @Override
            public void onStart() {
                showLoading("正在删除数据并移交");
            }
        });
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_lock_transfer);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.transfer_door_lock);
    }

    @OnClick(R.id.btn_transfer)
    void transfer() {
        if (!checkInput()) {
            return;
        }
        requestTransfer();
    }

    /**
     * The text is trimmed before the tests, so surrounding spaces never make a number fail. An
     * empty or non-mobile number shows a toast, returns false, and no request is sent.
     */
    private boolean checkInput() {
        phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils2.showShortToast("请输入手机号");
            return false;
        }
        if (!RegexUtils.isMobileExact(phone)) {
            ToastUtils2.showShortToast("请输入正确手机号");
            return false;
        }
        return true;
    }

    private void requestTransfer() {
        // The lock id comes from the lock read in initViews. No loading indicator is shown on this
        // direct path; only the reset path shows one.
        LockRequest.transferLock(lock.getLockId(), phone, new DefaultHttpRequest(null, this) {

            @Override
            public void onSuccess(Object data) {
                showResultDialog(true, "移交成功");
            }

            @Override
            public void onError(String code, String message) {
                Logger.debug("onError" + code + message);
                // the lock's data has to be reset before the transfer can go through
                if ("U08078".equals(code)) {
                    presenter.fetchResetCommand(lock);
                } else {
                    showResultDialog(false, message);
                }

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Hides any loading indicator first, because both the direct path and the reset path can end
     * here. Back and outside touches cannot dismiss the dialog, so the positive button is the only
     * way out; when result is false that button does nothing more.
     */
    private void showResultDialog(final boolean result, String msg) {
        hideLoading();
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(LockTransferActivity.this);
        builder.setMessage(msg);
        builder.setPositiveListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (result) {
                    Intent intent = new Intent(LockTransferActivity.this, MainActivity.class);
                    // CLEAR_TOP goes back to an existing MainActivity in the task and removes the
                    // activities above it, including this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
        Dialog dialog = builder.build();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
