/*
 * Lets the user rename a door card that was just added by swiping. The card id and default name
 * are read from the "doorCardData" bundle, and the default name is shown in grey. Gaining or
 * losing focus, or typing text different from that default, switches the field to the darker
 * colour. A focus listener and a text watcher share the hasFocus flag to decide when the clear
 * icon shows. On confirm, the trimmed name is validated and sent with the card id through
 * LockDeviceRequest.editDeviceName. The screen closes only when that request succeeds.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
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
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.LockDeviceRequest;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ResourceUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

/**
 * 刷卡添加成功页
 */
public class DoorCardAddSwipeSuccessActivity extends BaseActivity {

	@BindView(R.id.et_door_card_name)
	EditText mNameEdTv;
	@BindView(R.id.name_clear_iv)
	ImageView mClearImg;
	@BindView(R.id.next_step_btn)
	TextView mNextStepBtn;
	/**
	 * Starts as the name from the intent, and isNameValid then replaces it with the trimmed field
	 * text that editName sends.
	 */
	private String cardName;
	private String cardId;
	/**
	 * The default name as first shown; the watcher compares edits against it to decide whether to
	 * darken the text.
	 */
	private String originalName;
	/**
	 * Mirrors the field's focus, so the watcher can hide the clear icon while the field is not
	 * focused.
	 */
	private boolean hasFocus;
	@Override
	public String getTitleText() {
		return null;
	}

	@Override
	public void initParams(Bundle params) {
		setContentView(R.layout.activity_door_card_add_swipe_success);
		// The intent is read here, so cardName is available when initViews fills the field.
		readIntentData();
	}

	@Override
	public void initViews() {
		EditTextUtils.setMaxLengthNoSpace(mNameEdTv, 20);
		mNameEdTv.addTextChangedListener(nameTextWatcher);
		// This setText runs the watcher while originalName is still null, so the colour check is
		// skipped; the grey colour below is then set explicitly.
		mNameEdTv.setText(cardName == null ? "" : cardName);
		originalName = cardName;
		mNameEdTv.setTextColor(ResourceUtils.getColor(R.color.color_FF999999));
		mNameEdTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Gaining or losing focus both switch to the darker colour. The clear icon is
				// shown only when the field is focused and has text, and hidden otherwise.
				DoorCardAddSwipeSuccessActivity.this.hasFocus = hasFocus;
				mNameEdTv.setTextColor(ResourceUtils.getColor(R.color.color_FF333333));
				if (!TextUtils.isEmpty(mNameEdTv.getText().toString()) && DoorCardAddSwipeSuccessActivity.this.hasFocus) {
					mClearImg.setVisibility(View.VISIBLE);
				} else {
					mClearImg.setVisibility(View.GONE);
				}
			}
		});
	}

	@OnClick(R.id.name_clear_iv)
	void clearText() {
		mNameEdTv.setText("");
	}

	private TextWatcher nameTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// This only shows the icon when the old text was non-empty and the field focused;
			// onTextChanged then sets the final state from the new text.
			if(!TextUtils.isEmpty(s) && DoorCardAddSwipeSuccessActivity.this.hasFocus){
				mClearImg.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typing "Door" over an original "Card 1" darkens the text. Typing the original back
			// leaves the colour dark, because nothing here restores grey.
			if(originalName!=null && !originalName.contentEquals(s)){
				mNameEdTv.setTextColor(ResourceUtils.getColor(R.color.color_FF333333));
			}
			// Clearing the field through the icon ends here with the icon hidden, since the text
			// is now empty.
			mClearImg.setVisibility(TextUtils.isEmpty(s) || !DoorCardAddSwipeSuccessActivity.this.hasFocus ? View.GONE : View.VISIBLE);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@OnClick(R.id.next_step_btn)
	void setName() {
		// Nothing is sent when validation fails; isNameValid has already shown the toast.
		if (isNameValid()) {
			editName();
		}

	}

	/**
	 * 修改名称
	 */
	private void editName(){

		showLoading("");
		// Both outcomes dismiss the loading shown above. An error keeps the screen open with a
		// toast of the server message, and success closes it.
		DefaultHttpRequest defaultHttpRequest = new DefaultHttpRequest(null,this) {
			@Override
			public void onError(String errorCode, String msg) {
				DoorCardAddSwipeSuccessActivity.this.hideLoading();
				ToastUtils2.showShortToast(msg);
			}

			@Override
			public void onSuccess(Object response) {
				DoorCardAddSwipeSuccessActivity.this.hideLoading();
				DoorCardAddSwipeSuccessActivity.this.finish();
			}
		};
		LockDeviceRequest.editDeviceName( cardId, cardName, defaultHttpRequest);
	}

	private void readIntentData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("doorCardData");
		// Without the bundle, cardId and cardName stay null, and the field starts empty.
		if (bundle != null) {
			cardId = bundle.getString("doorCard");
			cardName = bundle.getString("doorCardName");
		}
	}

	private boolean isNameValid() {
		int messageResId = 0;
		boolean valid = true;
		// Trimming means a name of only spaces counts as empty and gets the door_card_need_name
		// toast.
		cardName = mNameEdTv.getText().toString().trim();
		if (TextUtils.isEmpty(cardName)) {
			valid = false;
			messageResId = R.string.door_card_need_name;
		} else if (!RegexUtils.isPrintableOrChinese(cardName)) {
			valid = false;
			messageResId = R.string.door_card_name_need_num;
		}
		if (!valid) {
			ToastUtils2.showShortResId(messageResId);
		}
		return valid;
	}
}
