/*
 * Adds a door card by having the user hold the card against the lock. The lock comes from
 * LockManager, and its type picks the guide picture and text. The card index arrives as an int
 * extra and gives the default card name. Tapping add starts DoorCardManager's swipe flow, and a
 * successful callback opens the naming screen with the new card's id and default name. The
 * Bluetooth link to the lock is closed when the screen is destroyed.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.DoorCardManager;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.interfaces.AddCardCallback;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.net.cache.LockManager;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SizeUtils;

/**
 * 刷卡添加
 *
 */
public class DoorCardAddSwipeActivity extends BaseActivity implements AddCardCallback {
	@BindView(R.id.iv_back)
	ImageView mBackIv;
	@BindView(R.id.lead_picture)
	ImageView mLeadPictureIv;
	@BindView(R.id.description)
	TextView tvDescription;
	private Lock lock;
	/**
	 * Read from the int extra "doorCard", defaulting to 0; the default name uses this value plus
	 * one.
	 */
	private int cardIndex;


	@Override
	public String getTitleText() {
		return null;
	}

	@Override
	public void initParams(Bundle params) {
		setContentView(R.layout.activity_door_card_add_swipe);
	}

	@Override
	public void initViews() {
		Intent intent = getIntent();
		// With no extra the index is 0, so the card is named with the prefix followed by 1; index
		// 2 would give 3.
		cardIndex = intent.getIntExtra("doorCard", 0);
		lock = LockManager.getCurrentLock();
		// Only the F1S and F2 lock types change the picture and text, so any other type keeps what
		// the layout shows.
		if (lock.getLockType()== Constants.LOCKER_TYPE_F1S){
			mLeadPictureIv.setImageResource(R.drawable.lead_net_gate);
			tvDescription.setText(getResources().getString(R.string.open_lock_ic_recourse_description_200));
		}else if (lock.getLockType()== Constants.LOCKER_TYPE_F2){
			mLeadPictureIv.setImageResource(R.drawable.img_open_lock_ic_recourse_12v);
			tvDescription.setText(getResources().getString(R.string.open_lock_ic_recourse_description_12v));
		}
		initStatusBar();
	}

	private void initStatusBar() {
		common.ui.statusbar.StatusBarHelper.applyTranslucentStatusBar(this, Color.TRANSPARENT, null);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		int top = BarUtils.getStatusBarHeight();
		int padding = SizeUtils.dp2px(20.0F);
		mBackIv.setPadding(padding, top + padding / 2, padding, padding / 2);
	}

	@OnClick(R.id.add_btn)
	void addCard() {
		// The dialog tells the user to hold the card to the lock before the swipe flow starts
		// waiting for it.
		showMessageDialog(false, getString(R.string.put_card_to_lock_bottom));
		// This name must match doorCardName sent in onSuccess, because the success screen
		// shows it and compares edits against it.
		DoorCardManager doorCardManager = new DoorCardManager(lock, "门卡" + (cardIndex + 1), "", this);
		doorCardManager.setDoorCardBySwipingCard();
	}

	@OnClick(R.id.iv_back)
	void back() {
		onBackPressed();
	}
	@Override
	protected void onDestroy() {
		BleManager.disconnect(lock.getMac());
		super.onDestroy();
	}

	@Override
	public void onSuccess(String cardId) {
		if (isClosed()) {
			return;
		}
		hideLoading();
		// Finishing first keeps Back on the naming screen from returning here.
		finish();
		Bundle bundle = new Bundle();
		// Unlike the incoming int extra of the same name, this "doorCard" is the new card's String
		// id, packed into the "doorCardData" bundle that the naming screen reads.
		bundle.putString("doorCard", cardId);
		bundle.putString("doorCardName", "门卡" + (cardIndex + 1));
		Intent intent = new Intent();
		intent.putExtra("doorCardData", bundle);
		intent.setClass(this, DoorCardAddSwipeSuccessActivity.class);
		startActivity(intent);
	}

	@Override
	public void onFailure(String msg) {
		if (isClosed()) {
			return;
		}
		hideLoading();
		// An empty failure message only dismisses the loading state, without a toast.
		if (!TextUtils.isEmpty(msg)) {
			ToastUtils2.showShortToast(msg);
		}
	}
}
