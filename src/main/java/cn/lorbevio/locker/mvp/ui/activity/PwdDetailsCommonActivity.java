/*
 * Shows one password's details for the current lock and offers renaming and deletion. Its data
 * arrives in the "pwdData" bundle of the launching intent, is read during initParams and is
 * displayed by initViews. Deleting goes through a confirmation dialog, then gesture verification,
 * then a PwdDeleter run keyed by the password number. Renaming opens PwdEditNameActivity with the
 * same details packed again. On destroy the activity disconnects Bluetooth from the current lock's
 * MAC address.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.PwdDeleter;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.PwdResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.interfaces.GestureVerifyCallback;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog.MessageDialogBuilder;
import cn.lorbevio.locker.old.gesture.GestureManager;
import cn.lorbevio.locker.utils.ToastUtils2;

public class PwdDetailsCommonActivity extends BaseActivity {
    @BindView(R.id.pwd_name_tv)
    TextView mPwdNameTv;
    @BindView(R.id.pwd_name_layout)
    LinearLayout mPwdNameLayout;
    @BindView(R.id.delete_pwd_tv)
    TextView mDeletePwdTv;

    /**
     * Current lock from LockManager; onDestroy calls getMac on it, so it must be non-null by then.
     */
    private Lock lock;
    private String pwdName;
    private int pwdNo;
    private PwdResult.Pwd pwd;
    private String authUserId;

    @OnClick(R.id.delete_pwd_tv)
    void deletePwd() {
        showDeleteConfirm();
    }

    @OnClick(R.id.pwd_name_layout)
    void editPwdName() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("pwd", pwd);
        bundle.putString("pwd_name", pwdName);
        // The password number is passed as a string, and the source tag tells the edit screen
        // which activity launched it.
        bundle.putString("pwd_no", pwdNo + "");
        bundle.putString("auth_user_id", authUserId);
        bundle.putString("op_source", "PwdDetailsCommonActivity");
        Intent intent = new Intent();
        intent.putExtra("pwdData", bundle);
        intent.setClass(PwdDetailsCommonActivity.this, PwdEditNameActivity.class);
        startActivity(intent);
    }

    @Override
    public void initViews() {
        // pwdName comes from loadPwdData, which initParams runs, so the name appears only if
        // initParams ran before this.
        mPwdNameTv.setText(pwdName);
    }

    @Override
    public void initParams(Bundle parms) {
        // The layout is set here, and the intent data is loaded right after so the fields are
        // filled.
        setContentView(R.layout.activity_pwd_detail_common);
        loadPwdData();
    }

    private void loadPwdData() {
        Bundle bundle = getIntent().getBundleExtra("pwdData");
        if (bundle != null) {
            pwd = (PwdResult.Pwd) bundle.getSerializable("pwd");
            // A serialized Pwd takes precedence and supplies the number and name; the loose
            // "pwd_no" and "pwd_name" extras are read only when no Pwd object was passed.
            pwdNo = pwd == null ? bundle.getInt("pwd_no") : pwd.getPwd_no();
            pwdName = pwd == null ? bundle.getString("pwd_name") : pwd.getName();
            // authUserId is kept only to pass on to the rename screen.
            authUserId = bundle.getString("auth_user_id");
        }
        // Read whether or not the bundle exists, so lock is assigned even without password data.
        lock = LockManager.getCurrentLock();
    }



    @Override
    public String getTitleText() {
        return getString(R.string.unlock_supervisor_password);
    }

    private void showDeleteConfirm() {
        MessageDialogBuilder builder = new MessageDialogBuilder(this);
        builder.setMessage(R.string.are_you_sure_to_delete_pwd);
        builder.setPositiveText(R.string.sure_delete);
        builder.setShowDivider();
        builder.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion starts only from onVerified, after the gesture check succeeds; no other
                // outcome of the check is handled here.
                GestureManager.getInstance().verifyGesture(PwdDetailsCommonActivity.this, "GestureActivity.MODE_VERIFY", new GestureVerifyCallback() {
                    @Override
                    public void onVerified() {
                        requestDeletePwd();
                    }
                });
            }
        });
        builder.build().show();
    }

    private void requestDeletePwd() {
        // The loading indicator is hidden on every PwdDeleter outcome below: success, error and
        // unavailable.
        showLoading("");
        new PwdDeleter(lock, pwdNo, new PwdDeleter.PwdDeleteCallback() {
            @Override
            public void onSuccess() {
                ToastUtils2.showShortResId(R.string.delete_pwd_succeed);
                hideLoading();
                // On success the screen closes after the toast and returns to the caller.
                finish();
            }

            @Override
            public void onError(String msg) {
                hideLoading();
                ToastUtils2.showShortToast(msg);
            }

            @Override
            public void onUnavailable() {
                hideLoading();
            }
        }).deletePwd();
    }

    @Override
    protected void onDestroy() {
        BleManager.disconnect(lock.getMac());
        super.onDestroy();
    }

}
