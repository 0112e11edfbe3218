/*
 * Shows the security settings page. A tap on the gesture row opens GestureActivity with extras
 * asking it to create a gesture in setting mode.
 */
package cn.lorbevio.locker.setting;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.setting.gesture.GestureActivity;

/**
 * 安全设置
 * 
 */
public class SecuritySettingActivity extends BaseActivity {

    /**
     * Read during construction through ResourceUtils, before onCreate runs.
     */
    private int rippleColor = ResourceUtils.getColor(R.color.ripple_color);
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_setting);
		initGestureSetting();
		setTitle(R.string.security_setting);
	}

	/**
	 * 初始化手势密码的设置
	 */
	private void initGestureSetting() {
		View view = findViewById(R.id.gesture_setting);
		ViewUtils.setRippleColor(view, rippleColor);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                    // 进入手势密码创建界面
                    Bundle bundle = new Bundle();
                    // The key and value are literal strings, so GestureActivity must read exactly
                    // these texts.
                    bundle.putBoolean("isCreate", true);
                    bundle.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_SETTING");
                    showActivity(GestureActivity.class, bundle);
			}
		});
	}
}
