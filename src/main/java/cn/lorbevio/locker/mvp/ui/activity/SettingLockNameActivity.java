/*
 * Edits the current lock's remark name. The box starts with the "name" extra, or the lock's stored
 * remark name when that is empty, with the cursor at the end and the keyboard shown. While typing,
 * the clear icon follows whether the box is empty and a toast warns about disallowed characters;
 * saving re-checks the trimmed text, sends it to the server and, on success, posts it as a
 * TextEvent, writes it into the cached lock and finishes.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.event.TextEvent;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.KeyboardUtils;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

import org.greenrobot.eventbus.EventBus;

public class SettingLockNameActivity extends BaseActivity {

    @BindView(R.id.clear_text)
    ImageView mClearText;
    @BindView(R.id.locker_name_et)
    EditText mLockName;
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    /**
     * Taken from LockManager once in initViews; the same object is renamed and written back after
     * a successful save.
     */
    private Lock lock;

    @OnClick(R.id.clear_text)
    public void clearText() {
        mLockName.setText("");
        mClearText.setVisibility(View.GONE);
    }

    @Override
    public void initViews() {
        lock = LockManager.getCurrentLock();
        String name = getIntent().getStringExtra("name");
        if (TextUtils.isEmpty(name)) {
            // Falls back to the lock's stored name whenever the extra is null or empty.
            name = lock.getRemarkName();
        }
        mLockName.setText(name);
        mLockName.setSelection(name.length());
        // The watcher is added after the initial setText, so the prefilled name does not trigger a
        // warning toast.
        mLockName.addTextChangedListener(lockNameWatcher);

        KeyboardUtils.showKeyboard(mLockName, this);
    }

    /**
     * Clicking the box shows the cursor and the clear icon even when the text is empty.
     */
    @OnClick(R.id.locker_name_et)
    public void lockerNameEt() {
        mLockName.setCursorVisible(true);
        mClearText.setVisibility(View.VISIBLE);
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_mvp_setting_lock_name);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.lock_name);
    }

    private TextWatcher lockNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The toast only warns and typing is not blocked; checkInput repeats the test on save.
            if (!TextUtils.isEmpty(s)) {
                mClearText.setVisibility(View.VISIBLE);
                if (!RegexUtils.isPrintableOrChinese(s)) {
                    ToastUtils2.showShortToast(getString(R.string.lock_name_hint_error));
                }
            } else {
                mClearText.setVisibility(View.GONE);
            }
        }
    };

    @OnClick(R.id.tv_save)
    public void submitName() {
        if (checkInput()) {
            updateLockName();
        }
    }

    /**
     * Validates the trimmed text, so a name of only spaces counts as empty and gets the
     * enter-a-name toast; a failed isPrintableOrChinese test gets the format-error toast, and only
     * a non-empty matching name returns true.
     */
    private boolean checkInput() {
        String remarkName = mLockName.getText().toString().trim();
        if (TextUtils.isEmpty(remarkName)) {
            ToastUtils2.showShortResId(R.string.input_lock_name);
            return false;
        }
        if (!RegexUtils.isPrintableOrChinese(remarkName)) {
            ToastUtils2.showShortToast(getString(R.string.lock_name_hint_error));
            return false;
        }
        return true;
    }

    @OnClick(R.id.iv_back)
    public void ivBack() {
        // Does nothing once the binding has nulled the field.
        if (mLockName != null) {
            KeyboardUtils.hideKeyboard(mLockName, this);
            finish();
        }
    }

    /**
     * 更新标签
     */
    private void updateLockName() {
        // No onError override, so failures go to DefaultHttpRequest's own handling and the screen
        // stays open with the typed name.
        LockRequest.editLockRemarkName(lock.getLockId(), "0", mLockName.getText()
                .toString()
                .trim(), new DefaultHttpRequest<Object>(null, this) {
            @Override
            public void onSuccess(Object data) {
                EventBus.getDefault().post(new TextEvent(mLockName.getText().toString().trim()));
                lock.setRemark_name(mLockName.getText().toString().trim());
                LockManager.updateLock(lock);
                finish();
            }
        });
    }
}
