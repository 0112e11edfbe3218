/*
 * Shows one lock member's details and lets an admin rename them, change their validity period,
 * manage their password and fingerprint, or remove their access to the current lock. initViews
 * reads the lock and member id, then sets which rows and the delete button show from the is_admin
 * flag and whether the member is the current user. onResume then reloads the member's
 * authorization info and the lock's fingerprint count from the server. The loaded authInfo and
 * fingerCount are shared with the click handlers. A successful delete or validity change sets
 * RESULT_OK for the caller.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.addlock.AuthInfoDeleteOperator;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.AuthInfoResult;
import cn.lorbevio.locker.bean.result.FingerList;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.api.DeviceFingerRequest;
import cn.lorbevio.locker.net.api.LockAuthRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.AccountUtils;
import cn.lorbevio.locker.utils.DateUtils2;
import cn.lorbevio.locker.utils.LockHelper;
import cn.lorbevio.locker.utils.TimeRangePicker;
import cn.lorbevio.locker.utils.ToastUtils2;

/**
 * 门锁成员页面
 */
public class LockMemberEditActivity extends BaseActivity {
    @BindView(R.id.tv_mobile)
    TextView tvMobile;
    @BindView(R.id.tv_name)
    TextView tvName;
    @BindView(R.id.iv_edit_name)
    ImageView ivEditName;
    @BindView(R.id.rl_auth_time)
    RelativeLayout rlAuthTime;
    @BindView(R.id.tv_auth_time)
    TextView tvAuthTime;
    @BindView(R.id.rl_pwd)
    RelativeLayout rlPwd;
    @BindView(R.id.tv_pwd)
    TextView tvPwd;
    @BindView(R.id.rl_finger)
    RelativeLayout rlFinger;
    @BindView(R.id.tv_finger)
    TextView tvFinger;
    @BindView(R.id.tv_done)
    TextView tvDone;

    /**
     * Taken from LockManager's current lock in initViews; its id keys every request this screen
     * sends.
     */
    private Lock lock; // 门锁
    private String memberId; // 成员ID
    /**
     * Read from the intent; it switches the title and is passed on to the name editor.
     */
    private boolean isMemberAdmin; // 成员是否是管理员
    /**
     * Last non-null result of loadAuthInfo; null until the first response arrives, and replaced on
     * every onResume reload.
     */
    private AuthInfoResult authInfo; // 成员信息
    /**
     * Set only by the range picker and 0 until then; updateAuthTime sends nothing while either
     * bound is not positive.
     */
    private long authStartTime; // 有效期开始时间
    private long authEndTime; // 有效期结束时间
    /**
     * Fingerprint count for the whole lock as last reported by loadFingerCount; it stays 0 until a
     * response arrives and feeds LockHelper.getAuthWarningResId before a new fingerprint is
     * enrolled.
     */
    private int fingerCount;

    /**
     * Reads the target member and sets visibility: the name edit icon hides for the current user,
     * and the delete button and the time, password and fingerprint rows hide unless an admin views
     * someone else.
     */
    @Override
    public void initViews() {
        // 锁
        lock = LockManager.getCurrentLock();
        // 成员id
        memberId = getIntent().getStringExtra("member_id");
        // Without a lock or member id no request can be built, so the screen closes, and the
        // return skips the view setup.
        if (lock == null || TextUtils.isEmpty(memberId)) {
            finish();
            return;
        }
        isMemberAdmin = getIntent().getBooleanExtra("is_member_are_admin", false);
        // tvTitle comes from the base activity and is null-checked before the admin title replaces
        // the default one.
        if (isMemberAdmin && tvTitle != null) {
            tvTitle.setText(getString(R.string.member_edit_title_admin));
        }
        boolean isAdmin = getIntent().getBooleanExtra("is_admin", false);
        boolean isSelf = memberId.equals(LockManager.getCurrentUser().getUserId());
        ivEditName.setVisibility(isSelf ? View.INVISIBLE : View.VISIBLE);
        tvDone.setVisibility((isSelf || !isAdmin) ? View.GONE : View.VISIBLE);
        // For an F0-type lock an admin gets the validity row and loses the fingerprint row; the
        // next block runs after this one and can still hide all three rows for the member themself
        // or a non-admin.
        if (isAdmin && lock.getLockType() == Constants.LOCKER_TYPE_F0) {
            rlAuthTime.setVisibility(View.VISIBLE);
            rlFinger.setVisibility(View.GONE);
        }
        if (isSelf || !isAdmin) {
            rlAuthTime.setVisibility(View.GONE);
            rlPwd.setVisibility(View.GONE);
            rlFinger.setVisibility(View.GONE);
        }
    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_lock_member_edit);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.member_edit_title);
    }

    /**
     * Reloading on each resume makes changes saved in the name, password or fingerprint screens
     * show here; the two requests are independent and either may finish first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadAuthInfo();
        loadFingerCount();
    }

    /**
     * Passes the lock and the loaded authInfo to AuthInfoDeleteOperator with false as its third
     * argument; on success the screen returns RESULT_OK and closes, on error it only drops the
     * loading indicator.
     */
    private void removeMember() {
        AuthInfoDeleteOperator authInfoDeleteOperator = new AuthInfoDeleteOperator(lock, authInfo, false, new AuthInfoDeleteOperator.AuthDeleteCallback() {
            @Override
            public void onSuccess() {
                hideLoading();
                LockMemberEditActivity.this.setResult(RESULT_OK);
                ToastUtils2.showShortToast(getString(R.string.delete_success));
                finish();
            }

            @Override
            public void onError(String msg) {
                hideLoading();
            }
        });
        // Both callbacks hide this indicator, so either outcome clears it.
        showLoading("");
        authInfoDeleteOperator.startDelete();
    }

    private void loadAuthInfo() {
        LockAuthRequest.getAuthInfo(lock.getLockId(), memberId, new DefaultHttpRequest<AuthInfoResult>(AuthInfoResult.class, this) {
            @Override
            public void onSuccess(AuthInfoResult result) {
                if (result != null) {
                    authInfo = result;
                    // A blank mobile becomes a single space, so neither tvMobile nor the
                    // masked-name fallback below gets an empty string.
                    String mobile = TextUtils.isEmpty(result.getMobile()) ? " " : result.getMobile();
                    tvMobile.setText(mobile);
                    // The remark name wins; without one the name row shows the masked mobile
                    // instead.
                    if (!TextUtils.isEmpty(result.getRemark_user_name())) {
                        tvName.setText(result.getRemark_user_name());
                    } else {
                        tvName.setText(AccountUtils.maskPhoneNumber(mobile));
                    }
                    // The range is only formatted when the row is visible, as set up in initViews.
                    if (rlAuthTime.getVisibility() == View.VISIBLE) {
                        String authTimeStart = DateUtils2.formatDateTimeMinute(result.getAuth_time_start());
                        String authTimeEnd = DateUtils2.formatDateTimeMinute(result.getAuth_time_end());
                        String timeStr = authTimeStart + " 至 " + authTimeEnd;
                        tvAuthTime.setText(timeStr);
                    }
                    // 密码状态
                    String lock_pwd_status = getString(R.string.pwd_none);
                    String lock_pwd_text = "";
                    // Three cases: flag Y with a named password shows that name, flag Y with no
                    // name shows a fixed default label, and anything else shows pwd_none. Example:
                    // flag Y with lock_pwd null gives the default label.
                    if (authInfo.getIs_lock_pwd().equals("Y") && authInfo.getLock_pwd() != null && !TextUtils.isEmpty(authInfo.getLock_pwd().getName())) {
                        lock_pwd_text = authInfo.getLock_pwd().getName();
                    } else if (authInfo.getIs_lock_pwd().equals("Y")) {
                        lock_pwd_text = "密码1";
                    } else {
                        lock_pwd_text = lock_pwd_status;
                    }
                    tvPwd.setText(lock_pwd_text);
                    // 指纹状态
                    String lock_finger_status = getString(R.string.finger_none);
                    String lock_finger_text = "";
                    // Same three cases as the password row, using the finger flag, name and
                    // finger_none.
                    if (authInfo.getIs_open_finger().equals("Y") && authInfo.getLock_finger() != null && !TextUtils.isEmpty(authInfo.getLock_finger().getName())) {
                        lock_finger_text = authInfo.getLock_finger().getName();
                    } else if (authInfo.getIs_open_finger().equals("Y")) {
                        lock_finger_text = "指纹1";
                    } else {
                        lock_finger_text = lock_finger_status;
                    }
                    tvFinger.setText(lock_finger_text);
                } else {
                    // A null body leaves authInfo as it was and only reports the failure.
                    ToastUtils2.showShortToast("获取信息失败");
                }
            }
        });
    }


    /**
     * 设置名称
     */
    @OnClick(R.id.rl_name)
    void editName() {
        // The icon's visibility also serves as the permission check: initViews hides it for the
        // current user, so tapping their own name row does nothing.
        if (ivEditName.getVisibility() != View.VISIBLE) {
            return;
        }
        openNameEditor();
    }

    /**
     * 打开名称编辑页面
     */
    private void openNameEditor() {
        // Taps before loadAuthInfo has succeeded would have no name to prefill.
        if (authInfo == null) {
            ToastUtils2.showShortToast("获取信息失败，请退出重试");
            return;
        }
        // The prefill is the remark name, or the raw mobile if there is none; this screen's
        // onResume reloads the name after the editor closes.
        startActivity(new Intent(this, LockMemberEditNameActivity.class)
                .putExtra("member_id", memberId)
                .putExtra("is_member_are_admin", isMemberAdmin)
                .putExtra("user_name", TextUtils.isEmpty(authInfo.getRemark_user_name()) ? authInfo.getMobile() : authInfo.getRemark_user_name()));
    }

    /**
     * 设置有效期
     */
    @OnClick(R.id.rl_auth_time)
    void authTime() {
        // The picked text is shown at once, before the server confirms; updateAuthTime puts back
        // the stored range if the request fails.
        TimeRangePicker.showTimeRangePicker(this, new TimeRangePicker.TimeRangeCallback() {
            @Override
            public void onTimeRangeSelected(long startTimeStamp, long endTimeStamp, String timeText) {
                authStartTime = startTimeStamp;
                authEndTime = endTimeStamp;
                tvAuthTime.setText(timeText);
                updateAuthTime();
            }
        });
    }

    /**
     * 更新有效期
     */
    private void updateAuthTime() {
        if (authStartTime <= 0 || authEndTime <= 0) {
            return;
        }
        LockAuthRequest.editAuthTime(lock.getLockId(), memberId, authStartTime, authEndTime, new DefaultHttpRequest(null, this) {
            @Override
            public void onError(String errorCode, String errorMsg) {
                // After the default error handling, the label reverts to the range from the last
                // loaded authInfo, not the picked one.
                super.onError(errorCode, errorMsg);
                if (authInfo != null) {
                    String authTimeStart = DateUtils2.formatDateTimeMinute(authInfo.getAuth_time_start());
                    String authTimeEnd = DateUtils2.formatDateTimeMinute(authInfo.getAuth_time_end());
                    String timeStr = authTimeStart + " 至 " + authTimeEnd;
                    tvAuthTime.setText(timeStr);
                }
            }

            @Override
            public void onSuccess(Object result) {
                // RESULT_OK tells the caller the member's validity changed.
                setResult(RESULT_OK);
                ToastUtils2.showShortToast("设置成功");
            }
        });
    }

    /**
     * 管理密码
     */
    @OnClick(R.id.tv_pwd)
    void managePwd() {
        // Both an empty label and a missing authInfo mean the member info has not loaded, and the
        // intent below reads authInfo.
        if (TextUtils.isEmpty(tvPwd.getText().toString()) || authInfo == null) {
            ToastUtils2.showShortToast("获取信息失败，请退出重试");
            return;
        }
        Bundle pwdData = new Bundle();
        pwdData.putString("auth_user_id", memberId);
        Intent pwdIntent = new Intent();
        pwdIntent.putExtra("pwdData", pwdData);
        // With the password flag Y the details screen opens for the existing password; otherwise
        // the add screen opens for this member.
        pwdIntent.setClass(this, "Y".equals(authInfo.getIs_lock_pwd()) ? PwdDetailsCommonActivity.class : PwdAddCommonActivity.class);
        // Only the details screen needs pwd_no and pwd_name, and only when lock_pwd is present.
        if ("Y".equals(authInfo.getIs_lock_pwd()) && authInfo.getLock_pwd() != null) {
            pwdData.putInt("pwd_no", authInfo.getLock_pwd().getPwdNo());
            pwdData.putString("pwd_name", authInfo.getLock_pwd().getName());
        }
        startActivity(pwdIntent);
    }

    /**
     * 管理指纹
     */
    @OnClick(R.id.tv_finger)
    void manageFinger() {
        // The label's text is the only sign checked that member info has loaded.
        if (TextUtils.isEmpty(tvFinger.getText().toString())) {
            ToastUtils2.showShortToast("获取信息失败，请退出重试");
            return;
        }

        Intent fingerIntent = null;
        String intentKey = "";
        String intentValue = "";
        // 指纹
        if ("Y".equals(authInfo.getIs_open_finger())) {
            fingerIntent = new Intent(this, FingerDeleteActivity.class)
                    .putExtra("finger_id", authInfo.getOpen_finger_id());
            intentKey = "finger_name";
            intentValue = authInfo.getLock_finger() != null ? authInfo.getLock_finger().getName() : null;
        } else {
            int warningResId = LockHelper.getAuthWarningResId(lock, fingerCount);
            // A positive resource id is a warning shown instead of starting enrolment; 0 or less
            // lets it proceed.
            if (warningResId > 0) {
                ToastUtils2.showShortResId(warningResId);
                return;
            }
            fingerIntent = new Intent(this, FingerGuideActivity.class);
            intentKey = "user_id";
            intentValue = memberId;
        }
        startActivity(fingerIntent.putExtra(intentKey, intentValue));
    }

    /**
     * 删除成员
     */
    @OnClick(R.id.tv_done)
    void deleteMember() {
        // Deletion runs only from the dialog's positive button, never straight from the tap.
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("确定要删除成员使用门锁的权限吗?");
        builder.setShowDivider();
        builder.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMember();
            }
        });
        builder.build().show();
    }

    /***
     * 获取指纹数量
     */
    public void loadFingerCount() {
        // The count covers the whole lock, not just this member; a null response keeps the
        // previous value.
        DeviceFingerRequest.getFingerList(lock.getLockId(), new DefaultHttpRequest<FingerList>(FingerList.class, this) {
            @Override
            public void onSuccess(FingerList result) {
                if (result != null) {
                    fingerCount = result.getFinger_count();
                }
            }
        });
    }
}
