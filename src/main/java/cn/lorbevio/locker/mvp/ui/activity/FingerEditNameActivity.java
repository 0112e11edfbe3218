/*
 * Lets the user rename one fingerprint. The screen opens with a fingerprint id and, optionally,
 * its current name in the intent; the name prefills the text field. On confirm, the trimmed text
 * is checked for emptiness and for allowed characters, and a toast explains any rejection. A valid
 * name is sent to the server, and only a successful response sets RESULT_OK and closes the screen.
 * Without an id the screen closes at once.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.ClearEditText;
import cn.lorbevio.locker.net.api.DeviceFingerRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

public class FingerEditNameActivity extends BaseActivity {

    @BindView(R.id.et_finger_name)
    ClearEditText etFingerName;

    /**
     * Comes from the "finger_id" extra in initViews and is passed unchanged to the rename request.
     */
    private String fingerId;

    @OnClick(R.id.btn_confirm)
    void editName() {
        // Trimming turns a name of only spaces into an empty string, which is then rejected as
        // missing.
        String name = etFingerName.getText().toString().trim();
        if (isValidName(name)) {
            renameFinger(name);
        }
    }

    private boolean isValidName(String name) {
        // Zero means no error; any other value is the string resource shown in the toast.
        int msg = 0;
        if (TextUtils.isEmpty(name)) {
            msg = R.string.please_enter_name;
        } else if (!RegexUtils.isPrintableOrChinese(name)) {
            msg = R.string.name_string_failed_card_limitation;
        }
        if (msg == 0) {
            return true;
        } else {
            ToastUtils2.showShortResId(msg);
            return false;
        }
    }

    private void renameFinger(String name) {
        // Only onSuccess is overridden here, and it is the only path that returns RESULT_OK and
        // closes the screen.
        DeviceFingerRequest.editDeviceName(fingerId, name, new DefaultHttpRequest<Object>(null, this) {
            @Override
            public void onSuccess(final Object obj) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void initViews() {
        fingerId = getIntent().getStringExtra("finger_id");
        String name = getIntent().getStringExtra("finger_name");
        // A missing id leaves nothing to rename, so the screen closes before the field is touched.
        if (TextUtils.isEmpty(fingerId)) {
            finish();
            return;
        }
        if (!TextUtils.isEmpty(name)) {
            etFingerName.setText(name);
            // Puts the cursor after the prefilled text.
            etFingerName.setSelection(name.length());
        }
    }

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_finger_edit_name);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.edit_fingerprint_name);
    }
}
