/*
 * Shows the current lock's number, type, software and hardware versions and address, and lets the
 * lock owner open the address editor. initViews takes the lock from LockManager, fills the fixed
 * rows and starts loadDetail. onResume calls loadDetail again, so versions and address are fetched
 * from the server each time the screen comes back. loadDetail stores address and regionCode from
 * the reply, and goToSetAddress forwards whatever the last successful load stored.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.LockDetailInfoResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.config.LockAuthType;
import cn.lorbevio.locker.config.LockTypes;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.CommonItemView;
import cn.lorbevio.locker.old.locker.setting.AddressData;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

/**
 * 锁信息页面
 */

public class LockInfoActivity extends BaseActivity {

	@BindView(R.id.lock_number) CommonItemView mLockNo;
	@BindView(R.id.lock_type) CommonItemView mLockType;
	@BindView(R.id.software_version) CommonItemView mSoftwareVersion;
	@BindView(R.id.hardware_version) CommonItemView mHardwareVersion;
	@BindView(R.id.tv_lock_address) TextView mLockAddress;
	@BindView(R.id.line) View mLine;
	@BindView(R.id.arrow) View mRightArrow;

	/**
	 * Set in initViews; the activity finishes there when no current lock exists.
	 */
	Lock lock;
	/**
	 * The street part and region code from the latest detail reply; both stay null until a load
	 * succeeds.
	 */
	String address;
	String regionCode;

	@OnClick(R.id.rl_set_address) void goToSetAddress() {
		// Only the owner can edit. For any other role the tap does nothing, which matches
		// loadDetail hiding the arrow for them.
		if (lock.getUserAuthType() == LockAuthType.OWENR) {
			Intent intent = new Intent(LockInfoActivity.this, LockAddressActivity.class);
			intent.putExtra("region_code", regionCode);
			intent.putExtra("mAddress", address);
			startActivity(intent);
		}
	}

	private void loadDetail() {
		LockRequest.getLockDetail(lock.getLockId(), new DefaultHttpRequest<LockDetailInfoResult>(LockDetailInfoResult.class, this) {
			@Override
			public void onSuccess(LockDetailInfoResult result) {

				// A null reply leaves the screen unchanged.
				if (result != null) {
					// Each version value is boxed as a Short and turned into display text by
					// ByteUtils.formatVersion.
					mSoftwareVersion.setTipText(ByteUtils.formatVersion(new Short(result.getSoftware_version())));
					mHardwareVersion.setTipText(ByteUtils.formatVersion(new Short(result.getHardware_version())));
					address = result.getAddress();
					regionCode = result.getRegion_code();
					// There are four cases: region code empty or not, and owner or not. An empty
					// code shows the not-set text; otherwise the row shows the region text from
					// AddressData followed by the street address. Owners get the arrow shown and
					// the divider hidden, and others get the reverse, so the row looks tappable
					// only for owners.
					if (TextUtils.isEmpty(regionCode)) {
						// 地址为空
						if (lock.getUserAuthType() == LockAuthType.OWENR) {
							mLockAddress.setText(getString(R.string.have_not_set));
							mRightArrow.setVisibility(View.VISIBLE);
							mLine.setVisibility(View.INVISIBLE);
						} else {
							mLockAddress.setText(getString(R.string.have_not_set));
							mRightArrow.setVisibility(View.GONE);
							mLine.setVisibility(View.VISIBLE);
						}
					} else {
						// 地址不为空
						if (lock.getUserAuthType() == LockAuthType.OWENR) {
							mLockAddress.setText(AddressData.getDetailByCode(regionCode) + address);
							mRightArrow.setVisibility(View.VISIBLE);
							mLine.setVisibility(View.INVISIBLE);
						} else {
							mLockAddress.setText(AddressData.getDetailByCode(regionCode) + address);
							mRightArrow.setVisibility(View.GONE);
							mLine.setVisibility(View.VISIBLE);
						}
					}

				}
			}

			@Override
			public void onError(String code, String msg) {
				// The default error handling runs first, then the server message is shown as a
				// short toast.
				super.onError(code, msg);
				ToastUtils2.showShortToast(msg);
			}
		});
	}

	@Override public void initViews() {
		lock = LockManager.getCurrentLock();

		// Without a current lock nothing can be shown, so the screen closes before any row is
		// filled.
		if (lock == null) {
			finish();
			return;
		}

		initView();
		loadDetail();
	}

	public void initView() {
		// These rows are display-only, so their right-side image is hidden.
		mLockNo.setImgVisibility(View.INVISIBLE);
		mLockType.setImgVisibility(View.INVISIBLE);
		mSoftwareVersion.setImgVisibility(View.INVISIBLE);
		mHardwareVersion.setImgVisibility(View.INVISIBLE);

		mLockNo.setTipText(lock.getLockNo());
		mLockType.setTipText(LockTypes.getTypeName(lock.getLockType()));
	}

	@Override public void initParams(Bundle params) {
		setContentView(R.layout.activity_lock_info);
	}

	@Override public String getTitleText() {
		return getString(R.string.lock_info);
	}

	@Override public void onResume() {
		super.onResume();
		loadDetail();
	}
}
