/*
 * Collects feedback text and optional contact info and saves them as a FeedBack AVObject in the
 * background. The submit button starts disabled with a grey background. It becomes enabled, with
 * the red background, once the content field receives text. submitFeedBack then sends both fields,
 * reports the outcome by toast, and closes the screen only on a successful save.
 */
package cn.lorbevio.locker.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;

public class FeedBackActivity extends BaseActivity {
	private EditText contentEdit;
	private EditText contactEdit;
	private Button submitButton;

	private void initViews() {
		contentEdit = (EditText) findViewById(R.id.et_feed_back);
		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This listener only enables the button, so clearing the field leaves it enabled.
				// The empty check in submitFeedBack then stops the send.
				if (s.length() > 0) {
					submitButton.setEnabled(true);
					submitButton.setBackgroundResource(R.drawable.button_gradient_red_bg);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		contactEdit = (EditText) findViewById(R.id.et_feed_back_phone);
		submitButton = (Button) findViewById(R.id.btn_feed_back_submit);
		// The button is set disabled after the listener is attached but before any typing, so the
		// screen opens with submit unavailable.
		submitButton.setEnabled(false);
		submitButton.setBackgroundResource(R.drawable.button_grey_bg);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitFeedBack();

			}
		});
	}

	private void submitFeedBack() {
		String content = contentEdit.getText().toString();
		if (StringUtils.isEmpty(content)) {
			return;
		}
		String contact = contactEdit.getText().toString();
		
		AVObject feedBack = new AVObject("FeedBack");
		feedBack.put("feedBackContent", content);
		feedBack.put("feedBackContact", contact);
		feedBack.saveInBackground(new SaveCallback() {
			@Override
			public void done(AVException e) {
				// Network state is checked when the save finishes, not before sending, and it
				// takes precedence. With no network, the wifi toast shows whatever e holds;
				// otherwise a null e means the save succeeded.
				if (!NetworkUtils.isNetworkAvailable(FeedBackActivity.this)) {
					showToast(FeedBackActivity.this.getString(R.string.wifi_exception));
				} else {
					if (e == null) {
						showToast(FeedBackActivity.this.getString(R.string.submit_success));
						finish();
					} else {
						showToast(FeedBackActivity.this.getString(R.string.submit_fail));
					}
				}
			}
		});

	}

	@Override
	protected boolean setToolbarBGToPrimary() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		initViews();
	}
}
