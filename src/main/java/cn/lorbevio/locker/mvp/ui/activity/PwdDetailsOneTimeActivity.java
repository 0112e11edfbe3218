/*
 * Shows the details of a one-time password taken from the "pwdData" intent bundle: its name, its
 * start time with date, and its end time as hours and minutes. For locks whose type equals
 * Constants.LOCKER_TYPE_F0, it swaps the name row for a password row. On first reveal the digits
 * are fetched from the server through PwdRequest.getPwdText, formatted with dashes and cached in
 * pwdValue. After that the show/hide label toggles them between masked and plain.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.PwdResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.PwdRequest;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.DateUtils2;

public class PwdDetailsOneTimeActivity extends BaseActivity {
    @BindView(R.id.one_time_pwd_name_tv)
    TextView mPwdNameTv;
    @BindView(R.id.lock_pwd_details_time_end_tv)
    TextView mEndTimeTv;
    @BindView(R.id.lock_pwd_details_time_start_tv)
    TextView mStartTimeTv;
    @BindView(R.id.view_line)
    View viewLine;
    @BindView(R.id.rl_pwd_content)
    RelativeLayout rlPwdContent;
    @BindView(R.id.tv_pwd_nubmer)
    TextView tvPwdNumber;
    @BindView(R.id.tv_show_hide)
    TextView tvShowHide;


    private PwdResult.Pwd pwd;

    /**
     * Cached dash-formatted password; empty until the first successful fetch, after which reveals
     * reuse it without another request.
     */
    private String pwdValue;

    private Lock lock;


    @Override
    public void initViews() {
        Bundle bundle = getIntent().getBundleExtra("pwdData");
        if (bundle != null) {
            pwd = (PwdResult.Pwd) bundle.getSerializable("pwd");
        }
        // Without a Pwd nothing is filled in and lock stays unassigned, so the views keep their
        // layout defaults.
        if (pwd == null) {
            return;
        }
        lock = LockManager.getCurrentLock();
        // For this lock type the password row is shown and the name and divider are hidden; the
        // name text is still set below.
        boolean isBCA = Constants.LOCKER_TYPE_F0 == lock.getLockType();
        if (isBCA) {
            rlPwdContent.setVisibility(View.VISIBLE);
            mPwdNameTv.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
            mEndTimeTv.setTextColor(getResources().getColor(R.color.text_color_9));
        }

        mPwdNameTv.setText(pwd.getName());

        // The end time is formatted as hours and minutes only, while the start carries the full
        // date.
        mEndTimeTv.setText(getString(R.string.pwd_one_time_end, DateUtils2.formatDateWithPattern(pwd.getValid_time_end(), "HH:mm")));
        mStartTimeTv.setText(getString(R.string.pwd_one_time_start, DateUtils2.formatDateWithPattern(pwd.getValid_time_start(), "yyyy-MM-dd HH:mm")));
    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_pwd_detail_one_time);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.unlock_supervisor_password);
    }

    @OnClick(R.id.tv_show_hide)
    void showOrHide() {
        boolean check;
        // The label's current text is the toggle state: while it reads the "show" string, the
        // password is masked.
        if (this.tvShowHide.getText().toString().equals(getString(R.string.pwd_show))) {
            tvShowHide.setText(getString(R.string.pwd_hide));
            // On the first reveal there is no cached value, so the request runs and its success
            // callback makes the text visible; the label already reads "hide".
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
            // HideReturnsTransformationMethod displays the digits as typed;
            // PasswordTransformationMethod masks them with dots while the text itself stays in the
            // view.
            tvPwdNumber.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            tvPwdNumber.setText(pwdValue);
        } else {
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
                    // An empty response leaves pwdValue unset, so a later reveal requests it
                    // again.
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
                // On failure the label goes back to "show" so it matches the still-masked text.
                tvShowHide.setText(getString(R.string.pwd_show));
            }
        });
    }

    private String formatPwdWithDashes(String data) {
        try {
            // Only inputs of ten or more characters are reformatted, into groups of four, three
            // and three: "0123456789" becomes "0123-456-789". Characters past the tenth are
            // dropped, and shorter inputs are returned unchanged.
            if (data.length() >= 10) {
                StringBuilder sb = new StringBuilder();
                sb.append(data.substring(0, 4))
                        .append("-")
                        .append(data.substring(4, 7))
                        .append("-")
                        .append(data.substring(7, 10));
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
}
