/*
 * Lets the user name a newly installed lock and sends that name to the server. initParams reads
 * the intent bundle first so it can pick one of two layouts. The lock from that bundle, or the
 * current lock when absent, supplies the default name and the lock id. A text watcher caps the
 * name at 20 characters and keeps the clear icon in step with text and focus. The next button
 * validates the name and, once the server accepts it, opens MainActivity and closes this page.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.ResourceUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.blankj.utilcode.util.ActivityUtils;

import org.greenrobot.eventbus.EventBus;

import java.lang.Character.UnicodeBlock;

/**
 * 安装锁成功的界面
 */

public class InstallLockSuccessActivity extends BaseActivity {

    @BindView(R.id.lock_name_et)
    EditText mLockNameET;

    @BindView(R.id.next_step_btn)
    TextView mNextStepBtn;

    @BindView(R.id.clear_img)
    ImageView mClearImg;

    /**
     * Read from the "installLock" bundle. True selects the activity_install_lock_success_2 layout.
     */
    private boolean isSkip = false;

    // 是否获得焦点
    private boolean hasFocus = false;

    private Lock lock;

    /**
     * Runs on every edit. The clear icon is shown while the text is non-empty and the field has
     * focus, and hidden whenever the text is empty.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Editable editable = mLockNameET.getText();
            int len = editable.length();


            if (len > 0) {

                if (hasFocus) {
                    mClearImg.setVisibility(View.VISIBLE);
                }

                // Text longer than 20 characters, for example from a paste, is cut to its first 20
                // and the cursor is restored. The setText call re-enters this watcher with exactly
                // 20 characters, so no second cut happens. Example: 23 characters with the cursor
                // at 23 become 20 characters with the cursor clamped to 20.
                if (len > 20) {

                    //当输入字符个数超过限制的大小时，进行截断操作
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String text = editable.toString();
                    String newStr = text.substring(0, 20);
                    mLockNameET.setText(newStr);
                    editable = mLockNameET.getText();

                    //新字符串的长度
                    int newLen = editable.length();
                    //旧光标位置超过字符串长度
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    //设置新光标所在的位置
                    Selection.setSelection(editable, selEndIndex);
                }
            } else {
                mClearImg.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @OnClick(R.id.clear_img)
    void clearText() {
        mLockNameET.setText("");
    }

    @OnClick(R.id.next_step_btn)
    void installSuccess() {

        String lockName = mLockNameET.getText().toString();

        // Empty input is caught here, because isValidLockName on its own returns true for an empty
        // string.
        if (TextUtils.isEmpty(lockName)) {
            ToastUtils2.showShortToast(getString(R.string.edit_lock_name_hint));
            return;
        }

        if (isValidLockName(lockName)) {
            //绑定锁名称
            bindLockName(lockName);
        } else {
            ToastUtils2.showShortToast(getString(R.string.edit_lock_name_hint_error));
        }

    }

    /**
     * 检查锁名称中是否只包含中文字符（含中文标点）或可打印 ASCII 字符
     */
    private boolean isValidLockName(CharSequence text) {
        // Returns false at the first character that is neither in one of the CJK-related blocks
        // accepted by isChineseChar nor printable ASCII. Example: "Home1" passes, but "Home 1"
        // fails because the space is 0x20, which is in the Basic Latin block and below 0x21.
        char a;
        for (int i = 0; i < text.length(); i++) {
            a = text.charAt(i);
            if (isChineseChar(a) || isAsciiPrintable(a)) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts CJK unified ideographs, compatibility ideographs, Extension A, general punctuation,
     * CJK symbols and punctuation, and half- and full-width forms. Characters outside the Basic
     * Multilingual Plane arrive as surrogate chars and fall in the surrogate blocks, so they are
     * rejected.
     */
    private boolean isChineseChar(char a) {
        UnicodeBlock ub;
        ub = UnicodeBlock.of(a);
        return ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == UnicodeBlock.GENERAL_PUNCTUATION
                || ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    /**
     * 判断字符是否在可打印 ASCII 字符区间（不含空格）
     */
    private boolean isAsciiPrintable(char c) {
        return c >= 0x21 && c <= 0x7e;
    }

    /**
     * 绑定锁名字
     */
    private void bindLockName(String name) {
        // Sends the name along with the fixed "0" argument. Only on success does it open
        // MainActivity and finish this page; errors go to the base DefaultHttpRequest handling.
        LockRequest.editLockRemarkName(lock.getLockId(), "0", name, new DefaultHttpRequest(null, this) {
            @Override
            public void onSuccess(Object result) {
                ActivityUtils.startActivity(InstallLockSuccessActivity.this, MainActivity.class);
                finish();
            }
        });
    }


    @Override
    public void initViews() {
        mClearImg.setVisibility(View.GONE);

        // Pre-fills the name with the lock number. This happens before the watcher is added, so
        // this text is not checked or truncated by it.
        mLockNameET.setText(lock.getLockNo());
        mLockNameET.setTextColor(ResourceUtils.getColor(R.color.lock_status_offline));// 未获得焦点时的文字颜色
        mLockNameET.addTextChangedListener(nameWatcher);


        // Stores the focus state that the watcher reads, and shows the clear icon only when the
        // field gains focus while holding text.
        mLockNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InstallLockSuccessActivity.this.hasFocus = hasFocus;
                mLockNameET.setTextColor(ResourceUtils.getColor(R.color.lock_name_text_focused));
                String lockName = mLockNameET.getText().toString();
                if (!TextUtils.isEmpty(lockName) && hasFocus) {
                    mClearImg.setVisibility(View.VISIBLE);
                } else {
                    mClearImg.setVisibility(View.GONE);
                }

            }
        });

        EditTextUtils.setMaxLengthNoSpace(mLockNameET, 20);


    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public void initParams(Bundle savedInstanceState) {
        parseIntent();
        // parseIntent must run before setContentView, because it sets isSkip, which picks the
        // layout.
        setContentView(isSkip ? R.layout.activity_install_lock_success_2 : R.layout.activity_install_lock_success);
    }

    /**
     * Because super is not called, the back key never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        //禁止回退操作
    }

    private void parseIntent() {
        // A missing bundle leaves isSkip false. A missing lock falls back to LockManager's current
        // lock just below.
        Bundle installLock = getIntent().getBundleExtra("installLock");
        if (installLock != null) {
            isSkip = installLock.getBoolean("isSkip");
            lock = (Lock) installLock.getSerializable("lock");
        }
        if (lock == null) {
            lock = LockManager.getCurrentLock();
        }
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
