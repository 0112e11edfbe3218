/*
 * Shows the bound phone number with its middle digits masked and opens ChangePhoneSmsActivity when
 * the change button is tapped. The number is read from LockManager.getPhone each time initViews
 * runs.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;

public class BindPhoneActivity extends BaseActivity {
	@BindView(R.id.tv_phone_number)
	TextView tvPhoneNumber;
	@BindView(R.id.btn_change_phone_number)
	Button btnChangePhoneNumber;
	@OnClick(R.id.btn_change_phone_number)
	public void changePhoneNumber() {
		startActivity(new Intent(this, ChangePhoneSmsActivity.class));
		//跳转到修改绑定界面
	}

	@Override
	public void initViews() {
		//手机号中间四位用*号隐藏
		String phoneText = LockManager.getPhone().substring(0, 3) + "****" + LockManager.getPhone().substring(7, 11);
		tvPhoneNumber.setText(phoneText);
	}

	@Override
	public void initParams(Bundle bundle) {
		setContentView(R.layout.activity_bind_phone);

	}

	@Override
	public String getTitleText() {
		return getString(R.string.app_bind_phone);
	}
}
