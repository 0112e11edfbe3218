/*
 * Lets the user set a member's display name. The prefill and member id come from the intent. save
 * validates the text, then submitName sends it with the current lock id. On success it posts a
 * TagEvent with the lock id on EventBus and closes. One error code instead shows the server
 * message in a dialog that cannot be cancelled, whose confirm button closes both this screen and
 * LockMemberEditActivity.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.event.TagEvent;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.ClearEditText;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.net.api.LockAuthRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.blankj.utilcode.util.ActivityUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 门锁编辑名称页面
 */
public class LockMemberEditNameActivity extends BaseActivity {
    @BindView(R.id.et_name)
    ClearEditText etName;
    private Lock lock; // 门锁
    private String memberId; // 成员id
    /**
     * Set in save and read by submitName, so it holds the text that passed both checks.
     */
    private String newName; // 新名字

    @Override
    public void initViews() {
        // 锁
        lock = LockManager.getCurrentLock();
        // 成员id
        memberId = getIntent().getStringExtra("member_id");
        if (lock == null || TextUtils.isEmpty(memberId)) {
            finish();
        }
        String userName = getIntent().getStringExtra("user_name");
        if (!TextUtils.isEmpty(userName)) {
            etName.setText(userName);
            // Puts the cursor after the prefilled name, so typing continues at the end.
            etName.getEtInput().setSelection(userName.length());
        }
        // The admin variant replaces the default title from getTitleText when tvTitle exists.
        if (getIntent().getBooleanExtra("is_member_are_admin", false) && tvTitle != null) {
            tvTitle.setText(getString(R.string.member_edit_name_title_admin));
        }
    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_lock_member_edit_name);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.member_edit_name_title);
    }

    /**
     * 保存
     */
    @OnClick(R.id.tv_done)
    void save() {
        newName = etName.getText().toString();
        // The empty check runs before the pattern check, so an empty field gets the more specific
        // message.
        if (TextUtils.isEmpty(newName)) {
            ToastUtils2.showShortToast(getString(R.string.member_name_empty));
            return;
        }
        // Any character RegexUtils.isPrintableOrChinese rejects blocks the request.
        if (!RegexUtils.isPrintableOrChinese(newName)) {
            ToastUtils2.showShortToast(getString(R.string.lock_name_regex_illegal));
            return;
        }
        submitName();
    }

    /**
     * 提交名字
     */
    private void submitName() {
        // Sends the lock id, a fixed "P" argument, the member id and the new name; the screen
        // stays open until a callback arrives.
        LockAuthRequest.editAuthNickname(lock.getLockId(), "P", memberId, newName, new DefaultHttpRequest(null, this) {
            @Override
            public void onSuccess(Object result) {
                // Listeners keyed by this lock id can refresh their member data.
                EventBus.getDefault().post(new TagEvent(lock.getLockId()));
                ToastUtils2.showShortToast("设置成功");
                finish();
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                // This one code skips the default handling: the server message must be confirmed,
                // and confirming posts the same TagEvent and also closes LockMemberEditActivity.
                if ("U08144".equals(errorCode)) {
                    MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(LockMemberEditNameActivity.this);
                    builder.setMessage(errorMsg);
                    builder.setCancelable(false);
                    builder.setPositiveListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new TagEvent(lock.getLockId()));
                            ActivityUtils.finishActivity(LockMemberEditActivity.class);
                            finish();
                        }
                    });
                    builder.build().show();
                    return;
                }
                // Every other error code gets the default handling and the screen stays open.
                super.onError(errorCode, errorMsg);
            }
        });
    }
}
