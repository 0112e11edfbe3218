/*
 * Shows the QR code share screen: initParams sets its layout, the view binding binds the code
 * image view, and no title text or extra view setup is supplied.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;

import butterknife.BindView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;

/**
 * 二维码分享
 */

public class QwCodeShareActivity extends BaseActivity {

    @BindView(R.id.code)
    ImageView mCode;

    @Override
    public void initViews() {
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_share_qr_code);
    }

    @Override
    public String getTitleText() {
        return null;
    }

}
