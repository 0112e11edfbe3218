/*
 * Edits the user's nickname. initViews fills the field from the "name" intent extra and focuses
 * its inner input. Save checks that the text is non-empty and passes
 * RegexUtils.isPrintableOrChinese, then calls ApiClient.modifyName. On success it posts a
 * MessageEvent carrying the new name and finishes.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.event.MessageEvent;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.ApiClient;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.ClearEditText;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

import org.greenrobot.eventbus.EventBus;

public class NameModifyActivity extends BaseActivity {
    @BindView(R.id.cet_name)
    ClearEditText cetName;
    @BindView(R.id.tv_save)
    TextView tvSave;

    @Override
    public void initParams(Bundle savedInstanceState) {
        setContentView(R.layout.activity_name_modify);
    }

    @Override
    public void initViews() {
        String userName = getIntent().getStringExtra("name");
        // A missing or empty extra leaves the field as laid out.
        if(!TextUtils.isEmpty(userName)){
            cetName.setText(userName);
        }
        cetName.getEtInput().requestFocus();
    }

    @Override
    public String getTitleText() {
        return getString(R.string.account_info_head_name);
    }

    @OnClick(R.id.tv_save)
    public void modifyName() {
        // The text is not trimmed, so a name made only of spaces passes the empty check and goes
        // on to the regex check.
        String name = cetName.getText().toString();
        if(TextUtils.isEmpty(name)){
            ToastUtils2.showShortResId(R.string.input_nick_name);
            return ;
        }
        if(!RegexUtils.isPrintableOrChinese(name)){
            ToastUtils2.showShortResId(R.string.name_format_error);
            return ;
        }
        ApiClient.modifyName(name, new DefaultHttpRequest(null, this) {
            @Override
            public void onSuccess(Object o) {
                // The name posted is the exact text sent to the server, for subscribers that show
                // it.
                EventBus.getDefault().post(new MessageEvent(name));
                finish();
            }
        });
    }
}
