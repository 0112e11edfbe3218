/*
 * Shows the result screen after a card has been added by number, with a back icon and a confirm
 * button that both leave the screen. The status bar is made transparent, and the back icon is
 * padded down so it sits below the status bar.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import common.ui.statusbar.StatusBarHelper;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SizeUtils;

/**
 * 输入卡号添加成功页
 *
 */
public class DoorCardAddInputNumSuccessActivity extends BaseActivity {
	@BindView(R.id.btn_confirm)
	TextView mConfirmTv;
	@BindView(R.id.back_iv)
	ImageView mBackIv;
	@Override
	public String getTitleText() {
		// No title text is supplied for this screen.
		return null;
	}

	@Override
	public void initParams(Bundle params) {
		setContentView(R.layout.activity_door_card_add_input_num_success);
	}

	@Override
	public void initViews() {
		initStatusBar();
	}

	private void initStatusBar() {
		StatusBarHelper.applyTranslucentStatusBar(this, Color.TRANSPARENT, null);
		// On API 18 and below, only the translucent-bar call is made and the icon keeps its layout
		// padding.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		int top = BarUtils.getStatusBarHeight();
		int padding = SizeUtils.dp2px(20.0F);
		// Top padding is the BarUtils.getStatusBarHeight() value plus half of padding. With 60 and 40 that gives 40, 80,
		// 40, 20 for left, top, right and bottom.
		mBackIv.setPadding(padding, top + padding / 2, padding, padding / 2);
	}


	@OnClick(R.id.back_iv)
	void back() {
		// Back goes through onBackPressed, while confirm simply finishes; both close this screen.
		onBackPressed();
	}

	@OnClick(R.id.btn_confirm)
	void add() {
		finish();
	}
}
