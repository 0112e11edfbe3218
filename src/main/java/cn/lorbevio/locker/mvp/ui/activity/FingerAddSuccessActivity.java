/*
 * Lets the user name a freshly enrolled fingerprint and saves that name to the server. initViews
 * needs the finger_id extra, pre-fills the name field, and wires a focus listener that restyles
 * it. The title-bar right button calls saveName, which validates the name through checkName, sends
 * DeviceFingerRequest.editDeviceName, and closes the screen once that request succeeds.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.DeviceFingerRequest;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.ClearEditText;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

/**
 * 指纹录入成功后为指纹命名。
 */

public class FingerAddSuccessActivity extends BaseActivity {

    @BindView(R.id.et_finger_name)
    ClearEditText etFingerName;

    private String fingerId;

    @Override
    public void initViews() {
        fingerId = getIntent().getStringExtra("finger_id");
        int count = getIntent().getIntExtra("finger_count", 0);
        // Without a fingerprint id there is nothing to rename, so the screen closes after a toast
        // and none of the field setup runs.
        if (TextUtils.isEmpty(fingerId)) {
            ToastUtils2.showShortToast("未获取到指纹ID");
            finish();
        } else {
            etFingerName.getEtInput().setTextColor(getResources().getColor(R.color.blackItemText));
            // Focused text uses the main colour and shows the clear icon only when the field holds
            // non-blank text; unfocused text returns to the item colour set above.
            etFingerName.getEtInput().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    EditText editText = etFingerName.getEtInput();
                    if (b) {
                        editText.setTextColor(getResources().getColor(R.color.blackMainText));
                        if (!TextUtils.isEmpty(etFingerName.getText().toString().trim())) {
                            etFingerName.setClearIconVisible(true);
                        }
                    } else {
                        editText.setTextColor(getResources().getColor(R.color.blackItemText));
                    }
                }
            });
            // The default name is the next ordinal after the count, so a count of 0 gives 指纹1. The
            // cursor goes to the end of the name and the clear icon starts hidden.
            String name = String.format("指纹%s", String.valueOf(count + 1));
            etFingerName.getEtInput().setText(name);
            etFingerName.getEtInput().setSelection(name.length());
            etFingerName.setClearIconVisible(false);
        }
    }

    @OnClick(R.id.tv_my_right)
    void saveName() {
        // Surrounding spaces are trimmed before validation, so a name made only of spaces counts
        // as empty.
        final String name = etFingerName.getText().toString().trim();
        if (checkName(name)) {
            DeviceFingerRequest.editDeviceName(fingerId, name, new DefaultHttpRequest<Object>(Object.class, FingerAddSuccessActivity.this) {
                @Override
                public void onSuccess(Object o) {
                    finish();
                }
            });
        }
    }

    /**
     * Rejects an empty name first, then one that RegexUtils.isPrintableOrChinese refuses; each
     * case shows its own toast.
     */
    private boolean checkName(String name) {
        if (TextUtils.isEmpty(name)) {
            ToastUtils2.showShortToast(getString(R.string.error_finger_err));
            return false;
        }

        if (!RegexUtils.isPrintableOrChinese(name)) {
            ToastUtils2.showShortToast(getString(R.string.error_finger_str_err));
            return false;
        }

        return true;
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_finger_add_succes);
    }

    @Override
    public String getTitleText() {
        return null;
    }
}
