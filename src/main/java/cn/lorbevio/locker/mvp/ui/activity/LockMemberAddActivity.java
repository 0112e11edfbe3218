/*
 * Adds a member to the current lock using a mobile number and a name. After each edit, a shared
 * TextWatcher enables the done button only when both fields have text. For LOCKER_TYPE_F0 locks it
 * also requires that an authorization range has been picked. Pressing done checks the input, fills
 * any unset time bounds from the lock and sends the authorization request. When a user id comes
 * back, the screen sets RESULT_OK and shows a dialog that either opens the member edit screen or
 * just closes. The phone icon opens a contact picker, and the picked number fills the mobile
 * field.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.LockAuthRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.ClearEditText;
import cn.lorbevio.locker.mvp.widget.ConfirmDialog;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.utils.ContactUtils;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.TimeRangePicker;
import cn.lorbevio.locker.utils.ToastUtils2;


public class LockMemberAddActivity extends BaseActivity {


    @BindView(R.id.et_mobile)
    ClearEditText etMobile;

    @BindView(R.id.et_name)
    ClearEditText etName;

    @BindView(R.id.rl_auth_time)
    RelativeLayout rlAuthTime;

    @BindView(R.id.tv_auth_time)
    TextView tvAuthTime;

    @BindView(R.id.tv_done)
    TextView tvDone;

    /**
     * Zero means no range was picked. The watcher treats zero as incomplete on F0 locks, and
     * submitMember replaces zero with defaults.
     */
    private long authStart;
    private long authEnd;
    private Lock lock;

    /**
     * Copied from the two fields, trimmed, on every text change. checkInput and submitMember read
     * these copies instead of the views.
     */
    private String mobile;
    private String name;

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //默认方法不用实现
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //默认方法不用实现
        }

        @Override
        public void afterTextChanged(Editable s) {
            mobile = etMobile.getText().toString().trim();
            name = etName.getText().toString().trim();
            boolean doneEnable = !TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(name);
            // The time row is made visible only in initViews, for F0 locks, so other locks need
            // just a mobile number and a name.
            if (rlAuthTime.getVisibility() == View.VISIBLE) {
                doneEnable &= authStart > 0 && authEnd > 0;
            }
            tvDone.setEnabled(doneEnable);
        }
    };


    private void submitMember() {
        // Example: with no range picked and a lock whose getAuthTimeStart() is 0, authStart
        // becomes 1000. A nonzero lock start is used as it is.
        if (0L == authStart) {
            authStart = 0L == lock.getAuthTimeStart() ? 1000L : lock.getAuthTimeStart();
        }
        if (0L == authEnd) {
            if (0L != lock.getAuthimeEnd()) {
                authEnd = lock.getAuthimeEnd();
            } else {
                // If the lock has no end value either, the fallback constant depends on whether
                // getLockType() is 21.
                authEnd = lock.getLockType() == 21 ? 2081779200000L : 4102416000000L;
            }
        }
        LockAuthRequest.authorizeUser(lock.getLockId(), mobile, name, String.valueOf(authStart), String.valueOf(authEnd),
                new DefaultHttpRequest(null, this) {
                    @Override
                    public void onSuccess(Object data) {
                        //默认方法不用实现
                    }

                    @Override
                    public void onSuccess(String userId) {
                        // An empty id counts as a failure and no result is set, so the member list
                        // screen does not reload.
                        if (!TextUtils.isEmpty(userId)) {
                            // Setting RESULT_OK before the dialog lets LockMemberActivity reload
                            // its members when this screen finishes.
                            setResult(Activity.RESULT_OK);
                            showAddResult(userId);
                        } else {
                            ToastUtils2.showShortToast("成员ID为空，添加失败");
                        }
                    }
                });
    }

    private void openMemberEdit(String userId) {
        Intent intent = new Intent(this, LockMemberEditActivity.class);
        intent.putExtra("member_id", userId);
        intent.putExtra("is_admin", getIntent().getBooleanExtra("is_admin", false));
        startActivityForResult(intent, 1);
    }

    private void showAddResult(final String userId) {
        String result = Constants.LOCKER_TYPE_F0 == lock.getLockType() ? getString(R.string.toast_counter_auth_result) : getString(R.string.toast_lock_auth_result);
        Dialog dialog = new ConfirmDialog(this, result, new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onResult(boolean confirm) {
                // Both answers close this screen. Confirming first starts the edit screen for the
                // new member, passing on the is_admin extra this screen received.
                if (confirm) {
                    openMemberEdit(userId);
                }
                finish();
            }
        });
        // Back presses and outside taps cannot dismiss the dialog, so the user has to answer it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private boolean checkInput() {
        String toast = null;
        // The checks run in order and only the first failure is shown. A mobile number that
        // isMobileExact rejects takes priority over a bad name.
        if (!com.blankj.utilcode.util.RegexUtils.isMobileExact(mobile)) {
            toast = "请输入正确手机号码";
        } else if (!RegexUtils.isPrintableOrChinese(name)) {
            toast = getString(R.string.toast_lock_name);
        }
        if (!TextUtils.isEmpty(toast)) {
            ToastUtils2.showShortToast(toast);
            return false;
        }
        return true;
    }

    @OnClick(R.id.tv_done)
    void addMember() {
        if (checkInput()) {
            submitMember();
        }
    }

    @OnClick({R.id.tv_auth_time, R.id.rl_auth_time})
    void authTime() {
        TimeRangePicker.showTimeRangePicker(this, new TimeRangePicker.TimeRangeCallback() {
            @Override
            public void onTimeRangeSelected(long start, long end, String range) {
                // The bounds are stored before setText so that, on F0 locks, the watcher fired by
                // that text change sees them when it recomputes the done button.
                authStart = start;
                authEnd = end;
                tvAuthTime.setText(range);
            }
        });
    }

    @OnClick(R.id.iv_phone)
    void getPhoneFromBook() {
        // Request code 1 is the one onActivityResult reads back as a picked contact.
        ContactUtils.startContactSelectActivity(this, 1);
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_lock_member_add);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.text_add_member);
    }

    @Override
    public void initViews() {
        lock = LockManager.getLock();
        if (null == lock) {
            finish();
            return;
        }
        etMobile.addTextChangedListener(textWatcher);
        etName.addTextChangedListener(textWatcher);
        if (lock.getLockType() == Constants.LOCKER_TYPE_F0) {
            rlAuthTime.setVisibility(View.VISIBLE);
            // Watching the range text re-runs the done check when a range is picked, because
            // picking a range changes neither edit field.
            tvAuthTime.addTextChangedListener(textWatcher);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (1 == requestCode && Activity.RESULT_OK == resultCode) {
            try {
                // A null data intent or a lookup that throws ends in the catch, which shows the
                // invalid-number toast. On success, setText fires the watcher, which refreshes the
                // mobile field copy.
                String mobile = ContactUtils.getContactInfo(data.getData(), 1);
                etMobile.setText(mobile);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils2.showShortToast("请输入正确手机号码");
            }
        }
    }
}
