/*
 * Lets the user rename a door card and saves the new name to the server. The card arrives as a
 * serializable inside the "doorCardData" bundle; initParams reads it before initViews puts the
 * current name in the field, applies a length limit of 20, and asks for the keyboard. A text
 * watcher and a focus listener share the hasFocus flag, so the clear icon shows only while the
 * field has focus and holds text. On save the trimmed name is validated and sent with the card id;
 * on success this screen and DoorCardDetailsActivity are both closed.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.result.DoorCardResult;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.LockDeviceRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.blankj.utilcode.util.ActivityUtils;

public class DoorCardEditNameActivity extends BaseActivity {

  @BindView(R.id.et_card_name)
  EditText mCardNameEdTv;
  @BindView(R.id.iv_clear_text)
  ImageView mClearTextIv;
  @BindView(R.id.tv_save)
  TextView mSaveTv;

  /**
   * Starts as the name from the intent; checkCardName replaces it with the trimmed field text,
   * which is what saveName sends.
   */
  private String cardName;
  private DoorCardResult doorCard;

  /**
   * Written by the focus listener and read by the text watcher; it starts false.
   */
  private boolean hasFocus;

  private TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Example: typing "A" while the field is focused shows the icon; deleting back to empty
      // hides it.
      if (!TextUtils.isEmpty(s) && hasFocus) {
        mClearTextIv.setVisibility(View.VISIBLE);
      } else {
        mClearTextIv.setVisibility(View.GONE);
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  };

  @OnClick(R.id.iv_clear_text)
  void cleatText() {
    mCardNameEdTv.setText("");
  }

  @Override
  public void initViews() {
    EditTextUtils.setMaxLengthNoSpace(mCardNameEdTv, 20);
    mCardNameEdTv.addTextChangedListener(textWatcher);

    // The watcher runs now while hasFocus is still false, so the icon stays hidden until the first
    // focus change.
    mCardNameEdTv.setText(cardName);
    // Puts the cursor at the end of the name, or at 0 when there is no name.
    mCardNameEdTv.setSelection(cardName != null ? cardName.length() : 0);
    // The keyboard is requested 100 ms after setup instead of at once.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        InputMethodManager inputManager =
            (InputMethodManager) mCardNameEdTv.getContext().getSystemService(INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mCardNameEdTv, 0);
      }
    }, 100);

    mCardNameEdTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean focus) {
        hasFocus = focus;
        if (!TextUtils.isEmpty(mCardNameEdTv.getText().toString()) && hasFocus) {
          mClearTextIv.setVisibility(View.VISIBLE);
        } else {
          mClearTextIv.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * 解析intent中的数据
   */
  private void loadIntentData() {
    Intent intent = getIntent();
    Bundle bundle = intent.getBundleExtra("doorCardData");
    // Without the bundle, both doorCard and cardName stay null.
    if (bundle != null) {
      doorCard = (DoorCardResult) bundle.getSerializable("doorCard");
      cardName = doorCard == null ? "" : doorCard.getName();
    }
  }

  @Override
  public void initParams(Bundle bundle) {
    setContentView(R.layout.activity_door_card_edit_name);
    loadIntentData();
  }

  @Override
  public String getTitleText() {
    return getString(R.string.card_name);
  }

  @OnClick(R.id.tv_save)
  void saveName() {
    if (checkCardName()) {
      LockDeviceRequest.editDeviceName(doorCard.getId(), cardName, new DefaultHttpRequest<Object>(null, this) {
        @Override
        public void onSuccess(Object obj) {
          DoorCardEditNameActivity.this.finish();
          // Also closes the details screen, so the user returns to the list, which reloads in
          // onResume.
          ActivityUtils.finishActivity(DoorCardDetailsActivity.class);
        }
      });
    }
  }

  private boolean checkCardName() {
    int stringId = 0;

    // Surrounding spaces are dropped, so "  " becomes empty and triggers the empty-name message.
    cardName = mCardNameEdTv.getText().toString().trim();
    if (TextUtils.isEmpty(cardName)) {
      stringId = R.string.pwd_name_can_not_be_empty;
    } else if (!RegexUtils.isPrintableOrChinese(cardName)) {
      stringId = R.string.pwd_name_format_error;
    } else {
      return true;
    }
    ToastUtils2.showShortResId(stringId);
    return false;
  }
}
