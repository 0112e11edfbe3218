/*
 * Lets the user add a door card to the current lock by typing a card number and a name. Two text
 * watchers keep the clear icons and the confirm button in step with the fields. They also refresh
 * cardName and cardNo, which addCard then checks through isInputValid. A valid entry passes the
 * lock, name and number to DoorCardManager. Its AddCardCallback answer either opens the success
 * screen or shows a toast, and the Bluetooth link to the lock is dropped in onDestroy.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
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
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.net.cache.LockManager;

/**
 * 添加输入卡号
 *
 */
public class DoorCardAddInputNumActivity extends BaseActivity implements AddCardCallback {
	@BindView(R.id.card_no)
	EditText mCardNoEdTv;
	@BindView(R.id.pw_no_clear_iv)
	ImageView mNOClearTextIv;
	@BindView(R.id.name_edtv)
	EditText mCardNameEdTv;
	@BindView(R.id.pw_name_clear_iv)
	ImageView mNameClearTextIv;
	@BindView(R.id.confirm_tv)
	TextView mConfirmTv;
	/**
	 * Taken from LockManager in initViews; onDestroy uses its MAC address to disconnect.
	 */
	private Lock lock;
	private String cardName;
	/**
	 * Trimmed field values, refreshed by isInputComplete on every edit; both stay null until the
	 * user first types.
	 */
	private String cardNo;

	@Override
	public String getTitleText() {
		return getString(R.string.input_door_card_add);
	}

	@Override
	public void initParams(Bundle params) {
		setContentView(R.layout.activity_door_card_add_input_num);
	}

	@Override
	public void initViews() {
		lock = LockManager.getCurrentLock();
		// The number field takes at most 10 characters and the name at most 20, both without
		// spaces, so isInputValid only has to reject numbers that are too short.
		EditTextUtils.setMaxLengthNoSpace(mCardNoEdTv, 10);
		EditTextUtils.setMaxLengthNoSpace(mCardNameEdTv, 20);
		mCardNoEdTv.addTextChangedListener(noTextWatcher);
		mCardNameEdTv.addTextChangedListener(nameTextWatcher);
		// The clear icon shows only while the field is focused and non-empty, and the cursor is
		// hidden once focus leaves.
		mCardNameEdTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					mCardNameEdTv.setCursorVisible(true);
					mNameClearTextIv.setVisibility(TextUtils.isEmpty(mCardNameEdTv.getText().toString()) ? View.GONE : View.VISIBLE);
				} else {
					mCardNameEdTv.setCursorVisible(false);
					mNameClearTextIv.setVisibility(View.GONE);
				}
			}
		});
		mCardNoEdTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					mCardNoEdTv.setCursorVisible(true);
					mNOClearTextIv.setVisibility(TextUtils.isEmpty(mCardNoEdTv.getText().toString()) ? View.GONE : View.VISIBLE);
				} else {
					mCardNoEdTv.setCursorVisible(false);
					mNOClearTextIv.setVisibility(View.GONE);
				}
			}
		});
	}

	@OnClick(R.id.pw_name_clear_iv)
	public void clearNameText() {
		// Setting empty text fires the watcher, which hides the icon and disables the confirm
		// button.
		mCardNameEdTv.setText("");
	}

	@OnClick(R.id.pw_no_clear_iv)
	public void clearNoText() {
		mCardNoEdTv.setText("");
	}


	@OnClick(R.id.confirm_tv)
	public void addCard() {
		if (isInputValid()) {
			showLoading("");
			// The manager answers through onSuccess or onFailure, and both dismiss the
			// loading shown above.
			DoorCardManager doorCardManager = new DoorCardManager(lock, cardName, cardNo, this);
			doorCardManager.setDoorCardByCardNo();
		}
	}

	@Override
	protected void onDestroy() {
		BleManager.disconnect(lock.getMac());
		super.onDestroy();
	}

	@Override
	public void onSuccess(String cardId) {
		// The callback can arrive after the screen has closed, and returning early keeps it from
		// touching released views.
		if (isClosed()) {
			return;
		}
		hideLoading();
		// Finishing before starting the success screen keeps Back on that screen from returning to
		// this form.
		finish();
		com.blankj.utilcode.util.ActivityUtils.startActivity(this, DoorCardAddInputNumSuccessActivity.class);
	}

	@Override
	public void onFailure(String msg) {
		if (isClosed()) {
			return;
		}
		hideLoading();
		// An empty message only dismisses the loading, without a toast.
		if (!TextUtils.isEmpty(msg)) {
			ToastUtils2.showShortToast(msg);
		}
	}

	private TextWatcher noTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mNOClearTextIv.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Confirm is enabled only while both trimmed fields are non-empty, so a field holding
			// only spaces keeps it disabled.
			mConfirmTv.setEnabled(isInputComplete());
		}
	};

	private TextWatcher nameTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mNameClearTextIv.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
		}

		@Override
		public void afterTextChanged(Editable s) {
			mConfirmTv.setEnabled(isInputComplete());
		}
	};

	/**
	 * Besides answering, this stores the trimmed texts that isInputValid and addCard read.
	 */
	private boolean isInputComplete() {
		cardName = mCardNameEdTv.getText().toString().trim();
		cardNo = mCardNoEdTv.getText().toString().trim();
		return !TextUtils.isEmpty(cardName) && !TextUtils.isEmpty(cardNo);
	}

	private boolean isInputValid() {
		int messageResId = 0;
		boolean valid = true;
		// The number must be exactly 10 characters: "12345678" has 8, so the
		// door_card_input_no_note toast shows and nothing is sent.
		if (TextUtils.isEmpty(cardNo) || cardNo.length() != 10) {
			valid = false;
			messageResId = R.string.door_card_input_no_note;
		} else if (!RegexUtils.isPrintableOrChinese(cardName)) {
			valid = false;
			messageResId = R.string.pw_name_need_num;
		}
		if (!valid) {
			ToastUtils2.showShortResId(messageResId);
		}
		return valid;
	}
}
