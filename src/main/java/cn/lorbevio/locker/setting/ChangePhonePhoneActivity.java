/*
 * Second step of changing the bound phone number. The user enters a new number, the image captcha
 * and the SMS code sent to that number, then submits them with the code confirmed on the previous
 * screen. Three TextWatchers each keep one filled flag, and updateConfirmButton enables the
 * confirm button only when all three are set. A single SafeClickListener dispatches captcha
 * refresh, SMS request and submit by the clicked view id. onCreate reads the extras and binds the
 * views before loadPicture, which draws into pictureImage.
 */
package cn.lorbevio.locker.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.inputs.AppConstants;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.widget.SafeClickListener;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * 修改绑定手机
 */
public class ChangePhonePhoneActivity extends BaseActivity {

	//addTextChangedListener布局用到的变量分别是
	//输入的电话
	private EditText phoneInput;
	//图片吗
	private EditText pictureInput;
	//短信验证码
	private EditText smsInput;
	//布局三条线
	private View phoneLine;
	private View pictureLine;
	private View smsLine;
	//获取后台生成的图片
	private ImageView pictureImage;
	//获取短信验证码
	private TextView fetchSmsText;
	//确认
	private Button confirmButton;

	//上一步输入的短信验证码
	private String smsCode;

	//点击事件的监听器
	private SafeClickListener clickListener = new SafeClickListener() {
		@Override
		public void onNoMoreClick(View v) {
			switch (v.getId()){
				//获取短信
				case R.id.tv_change_phone_sms:
					requestSms();
					break;
				//刷新图片
				case R.id.iv_change_phone_picture:
					loadPicture();
					break;
				//点击button事件
				case R.id.btn_change_phone_confirm:
					submitChange();
					break;
			}
		}
	};
	//手机号的Boolean值
	private boolean phoneFilled = false;
	//图文吗的Boolean值
	private boolean pictureFilled = false;

	//手机验证码的boolean值
	private boolean smsFilled = false;

	//下面的box都是addTextChangedListener方法的变量布局
	//Phone
	private TextWatcher phoneWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Passes the current text and this field's underline view to EditTextUtil.updateLine
			// on every change.
			EditTextUtil.updateLine(s, phoneLine);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only emptiness is tracked here. Format checks on the number and the codes happen
			// later in validateInputs, so the button can be enabled while the inputs are still
			// rejected on tap.
			phoneFilled = s.length() > 0;
			updateConfirmButton();
		}
	};
	//图片
	private TextWatcher pictureWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			EditTextUtil.updateLine(s,pictureLine);
		}

		@Override
		public void afterTextChanged(Editable s) {
			pictureFilled = s.length() > 0;
			updateConfirmButton();
		}
	};

	//短信
	private TextWatcher smsWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			EditTextUtil.updateLine(s,smsLine);
		}

		@Override
		public void afterTextChanged(Editable s) {
			smsFilled = s.length() > 0;
			updateConfirmButton();
		}
	};
	//得到上一页传来的短信验证码
	private void loadExtras(){
		// Reads the code typed on ChangePhoneSMSActivity, which goToNextStep passes under
		// BUNDLE_SMS_CODE. It is sent later as old_verify_code.
		Bundle bundle = getExtra();
		smsCode = bundle.getString("BUNDLE_SMS_CODE");
	}
	//检查是否fill
	private boolean validateInputs(boolean detailed){
	    	// With detailed false, only the phone number and captcha are checked, which is what
	    	// requestSms needs before any SMS exists. With detailed true, an SMS code of at least
	    	// six characters is also required. The first failing check shows a toast and returns
	    	// false. For example, a valid number, a filled captcha and a five-character code give
	    	// the sms_code_is_empty toast when detailed is true.
	    	String phoneInput = this.phoneInput.getText().toString();
	    	if (!StringUtils.isPhoneNumber(phoneInput)){
	    		showToast(R.string.username_invalidation_hint);
			} else if (StringUtils.isEmpty(pictureInput.getText().toString())){
	    		showToast(R.string.input_ok_code);
			}else {
				if (detailed){
					String sms = smsInput.getText().toString();
					if (StringUtils.isEmpty(sms) || sms.length() < 6){
						showToast(R.string.sms_code_is_empty);
						return false;
					}
				}
		    	return true;
			}
			return false;
		}
    //界面元素的绑定（先把布局文件的搞定）
	private void bindViews(){
    		phoneInput = (EditText)findViewById(R.id.et_change_phone_phone);
    		pictureInput = (EditText) findViewById(R.id.et_change_phone_picture);
    		smsInput = (EditText) findViewById(R.id.et_change_phone_sms);
    
    		phoneInput.addTextChangedListener(phoneWatcher);
    		pictureInput.addTextChangedListener(pictureWatcher);
    		smsInput.addTextChangedListener(smsWatcher);
    
    		phoneLine = findViewById(R.id.line_change_phone_phone);
    		pictureLine = findViewById(R.id.line_change_phone_picture);
    		smsLine = findViewById(R.id.line_change_phone_sms);
    
    		pictureImage = (ImageView)findViewById(R.id.iv_change_phone_picture);
    		fetchSmsText = (TextView)findViewById(R.id.tv_change_phone_sms);
    		confirmButton = (Button)findViewById(R.id.btn_change_phone_confirm);
    
    		fetchSmsText.setOnClickListener(clickListener);
    		confirmButton.setOnClickListener(clickListener);
    		pictureImage.setOnClickListener(clickListener);
	}
	//加载图片验证码
	private void loadPicture() {
		// Has AccountManager.loadCaptcha fill pictureImage. The same call runs when the screen
		// starts and on every tap of the image.
		AccountManager.loadCaptcha(this, pictureImage);
	}
	//更新确认按钮
	private void updateConfirmButton(){
    		// The button gets the red gradient and is enabled only when all three fields are
    		// non-empty; otherwise it is disabled with the grey background.
    		if (phoneFilled && pictureFilled && smsFilled){
    			confirmButton.setEnabled(true);
    			confirmButton.setBackgroundResource(R.drawable.button_gradient_red_bg);
		} else {
			confirmButton.setEnabled(false);
			confirmButton.setBackgroundResource(R.drawable.button_grey_bg);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone_phone);

		loadExtras();
		bindViews();
		loadPicture();
	}
	//获取新手机的短信验证码
	private void requestSms(){
    	// The SMS field is skipped here because its code has not been sent yet.
    	boolean vaild = validateInputs(false);
    	if (vaild){
    		// Hands the phone and captcha text to AccountManager.sendSmsCode with the
    		// change-mobile type, the fetch label, the captcha image and KEY_SMS_TIME.
    		// ChangePhoneSMSActivity also writes and reads that same preference key.
    		AccountManager.sendSmsCode(this, phoneInput.getText().toString(), AccountManager.SMS_TYPE_CHANGE_MOBILE,
			        pictureInput.getText().toString(), fetchSmsText, pictureImage, AppConstants.KEY_SMS_TIME);
		}
	}
	//点击confirm之后需要发送的（网络请求）。成功后的设置
	private void submitChange() {
		boolean inputsVaild = validateInputs(true);
    	if (!inputsVaild){
    		return;
		}
		showProgressDialogIntederminate(true);
		Map<String,String> params = new HashMap<>();
		// The request carries the previous step's code as old_verify_code, the new number as
		// mobile and the code sent to that number as verify_code.
		params.put("old_verify_code", smsCode);
		params.put("mobile", phoneInput.getText().toString());
		params.put("verify_code", smsInput.getText().toString());
		HttpClient.post(ApiUrls.CHANGE_MOBILE, params, new ApiCallback<ApiResult>() {

			@Override
			public void onError(String message) {
				// An error only dismisses the progress dialog and toasts the message, leaving
				// every field as typed so the user can retry.
				dismissProgressDialog();
				showToast(message);
			}

			@Override
			public void onResponse(Response<ApiResult> response) {
				dismissProgressDialog();
				showDialog(getString(R.string.change_phone)).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The account is logged out through AccountManager.logout only once the
						// success dialog is dismissed.
						AccountManager.logout();
					}
				});
			}
		});

	}


	@Override
	protected boolean setToolbarBGToPrimary() {
		return false;
	}
}
