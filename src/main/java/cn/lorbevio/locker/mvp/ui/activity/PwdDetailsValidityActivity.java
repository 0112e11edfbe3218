/*
 * Shows the details of a password with a validity period: its name, the start-to-end range and the
 * mobile number it belongs to, all from the Pwd in the "pwdData" intent bundle. On first reveal
 * the password text is fetched from the server, formatted into dash-separated groups of five and
 * cached in pwdValue. After that the show/hide label toggles it between masked and plain. Deletion
 * asks for confirmation and then runs a PwdDeleter for the Pwd, and renaming opens
 * PwdEditNameActivity with the Pwd. On destroy the activity disconnects Bluetooth from the current
 * lock's MAC address.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.PwdDeleter;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.PwdResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.PwdRequest;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog.MessageDialogBuilder;
import cn.lorbevio.locker.utils.DateUtils2;
import cn.lorbevio.locker.utils.ResourceUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

public class PwdDetailsValidityActivity extends BaseActivity {
    @BindView(R.id.lock_pwd_details_mobile_tv)
    TextView tvMobile;
    @BindView(2131231778)
        TextView mPwdNameTv;
    @BindView(R.id.lock_pwd_details_valid_time_tv)
        TextView mValidityTv;
    @BindView(2131231777)
        TextView mDeleteTv;

    @BindView(R.id.tv_pwd_nubmer)
    TextView tvPwdNumber;
    @BindView(R.id.tv_show_hide)
    TextView tvShowHide;

    private PwdResult.Pwd pwd;

    /**
     * Cached dash-formatted password; empty until the first successful fetch, after which reveals
     * reuse it.
     */
    private String pwdValue;

    private Lock lock;

    @OnClick(2131231777)
    void deletePwd() {
        showDeleteConfirm();
    }

    @OnClick(2131231499)
    void editPwdName() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("pwd", pwd);
        // Only the Pwd and a source tag are passed, whereas the common details screen also sends
        // the name, number and user id separately.
        bundle.putString("op_source", "PwdDetailsValidityActivity");
        Intent intent = new Intent();
        intent.putExtra("pwdData", bundle);
        intent.setClass(this, PwdEditNameActivity.class);
        startActivity(intent);
    }

    @Override
    public void initViews() {
        Bundle bundle = getIntent().getBundleExtra("pwdData");
        if (bundle != null) {
            pwd = (PwdResult.Pwd) bundle.getSerializable("pwd");
        }

        // Lock is read even when no Pwd arrived; onDestroy and fetchPwdValue both use it.
        lock = LockManager.getCurrentLock();
        // Each view falls back to empty text when no Pwd was passed, so the screen opens blank
        // instead of failing.
        mPwdNameTv.setText(pwd == null ? "" : pwd.getName());
        // Both ends use the full date and time pattern and fill the two placeholders of the
        // validity string in start, end order.
        mValidityTv.setText(pwd == null ? "" : ResourceUtils.getFormattedString(R.string.pwd_tip_auth_valid_time, DateUtils2.formatDateWithPattern(pwd.getValid_time_start(), "yyyy-MM-dd HH:mm"), DateUtils2.formatDateWithPattern(pwd.getValid_time_end(), "yyyy-MM-dd HH:mm")));

        tvMobile.setText(pwd != null ? pwd.getPwd_user_mobile() : "");
    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_pwd_detail_validity);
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
                // Unlike the common details screen, confirming here deletes directly, with no
                // gesture check.
                requestDeletePwd();
            }
        });
        builder.build().show();
    }

    private void requestDeletePwd() {
        showLoading("");
        // The deleter receives the whole Pwd rather than just its number.
        new PwdDeleter(lock, pwd, new PwdDeleter.PwdDeleteCallback() {
            @Override
            public void onSuccess() {
                ToastUtils2.showShortResId(R.string.delete_pwd_succeed);
                hideLoading();
                // Every outcome hides the loading indicator; only success closes the screen.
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
    @OnClick(R.id.tv_show_hide)
    void showOrHide() {
        boolean check;
        // The label text is the toggle state: while it reads "show", the password is masked and
        // this tap reveals it.
        if (getString(R.string.pwd_show).equals(this.tvShowHide.getText().toString())) {
            tvShowHide.setText(getString(R.string.pwd_hide));
            // First reveal: the fetch runs, and its success callback shows the text with the label
            // already switched to "hide".
            if (TextUtils.isEmpty(pwdValue)) {
                fetchPwdValue();
                return;
            }
            check = true;
        } else {
            tvShowHide.setText(getString(R.string.pwd_show));
            check = false;
        }
        setPwdVisible(check);
    }

    private void setPwdVisible(boolean visible) {
        if (visible) {
            tvPwdNumber.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            tvPwdNumber.setText(pwdValue);
        } else {
            // Masking only changes how the text is drawn; pwdValue stays in the view for the next
            // reveal.
            tvPwdNumber.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * 远程获取密码文本
     */
    private void fetchPwdValue() {
        PwdRequest.getPwdText(lock.getLockId(), pwd.getPwd_no(), new DefaultHttpRequest(Object.class, this) {
            @Override
            public void onSuccess(String data) {
                if (!TextUtils.isEmpty(data)) {
                    // An empty response leaves pwdValue unset, so the next reveal fetches again.
                    pwdValue = formatPwdWithDashes(data);
                    setPwdVisible(true);
                }
            }

            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onError(String code, String msg) {
                super.onError(code, msg);
                // On failure the label is reset to "show", matching the masked text.
                tvShowHide.setText(getString(R.string.pwd_show));
            }
        });
    }

    private String formatPwdWithDashes(String data) {
        try {
            // Inputs of five characters or fewer are returned unchanged.
            if (data.length() > 5) {
                StringBuilder sb = new StringBuilder();
                // Walks the input in steps of five: "0123456789" appends "01234", then a dash
                // because 5 < 9, then "56789", and ends with j = 10, giving "01234-56789".
                for (int i = 0; i < data.length(); ) {
                    int j = i + 5;
                    // When the length is not a multiple of five, the last group's end passes the
                    // string length, so substring throws and the catch returns the input without
                    // dashes; a twelve-character value, for example, comes back unformatted.
                    sb.append(data.substring(i, j));
                    // No dash follows a group that ends at the string's end or one character
                    // before it.
                    if (j < data.length() - 1) {
                        sb.append("-");
                    }
                    i = j;
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
}
