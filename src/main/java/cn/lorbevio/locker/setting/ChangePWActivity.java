/*
 * Lets the signed-in user change the login password: three password fields, a live format check on
 * the new one, and a submit that posts the old and new passwords. The submit listener runs
 * validateInputs first and sends the request only when every check passes. The reply goes to
 * requestCallback, whose success path logs the account out and finishes the screen. initViews runs
 * from onCreate after setContentView, so both listeners are attached only once the views exist.
 */
package cn.lorbevio.locker.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;

import org.xutils.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改密码Activity，继承BaseActivity
 */
public class ChangePWActivity extends BaseActivity {

	EditText oldPasswordInput;
	EditText newPasswordInput;
	EditText confirmPasswordInput;
	Button submitButton;

	String originalPassword;

	private View validityIndicator;

	/**
	 * Rejects any password holding a character in the range containsChinese scans for. Otherwise
	 * the whole string must be 6 to 16 ASCII letters or digits, because String.matches anchors the
	 * pattern at both ends. For example "abc123" passes, "abc12" fails on length and "abc_123"
	 * fails on the underscore.
	 */
	public static boolean isValidPassword(String password){
		//中文格式验证
		if ( containsChinese(password)){
			return false;
		}else {
		//字母，数字验证
			String regex="^[A-Za-z0-9]{6,16}+";
			boolean isAlphabetAndNumber=password.matches(regex);
			return isAlphabetAndNumber;
		}

	}




	/**
	 * Runs after each edit of the new-password field and shows validityIndicator only while the
	 * text passes isValidPassword. Otherwise it is set to GONE, so it takes no layout space.
	 */
	public TextWatcher passwordWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s,int start,int before,int count){
		}
		public void beforeTextChanged(CharSequence s,int start,int count,int after){
		}
		public void afterTextChanged(Editable s){
			if (isValidPassword(newPasswordInput.getText().toString())){
				validityIndicator.setVisibility(View.VISIBLE);
			}else {
				validityIndicator.setVisibility(View.GONE);
			}
		}
	};


	//检测输入的内容
	private boolean validateInputs(){
		// Checks run in a fixed order and the first one that fails picks the single message for
		// the dialog: empty old password, empty new password, new and confirmation differing, then
		// the isValidPassword format rule. tipsId stays -1 only when every check passes, and
		// getString is never reached in that case.
		String originalPassword = oldPasswordInput.getText().toString();
		String password = newPasswordInput.getText().toString();
		String confirmedPassword = confirmPasswordInput.getText().toString();

		boolean isVaild = false;
		int tipsId = -1;
		if (TextUtils.isEmpty(originalPassword)){
			tipsId = R.string.change_password_activity_empty_old_password;
		} else if (TextUtils.isEmpty(password)){
			tipsId = R.string.change_password_activity_empty_new_password;
		} else if (!password.equals(confirmedPassword)){
			//新密码两次不匹配
			tipsId = R.string.change_password_activity_wrong_new_password;
		}  else if (!isValidPassword(password)){
			//密码不能是中文和字符，应该是字母，数字
			tipsId = R.string.change_user_pw_text;
		} else if (originalPassword == null || password == null || !password.equals(confirmedPassword)) {
			tipsId = R.string.password_confirm_not_same;
		} else if(password.length() < 6) {
			tipsId = R.string.password_is_too_short;
		}else {
			isVaild = true;
		}
		if (!isVaild){
			showDialog(getString(tipsId));
		}
		return isVaild;
	}

	/**
	 * Scans for runs of characters between U+4E00 and U+9FA5. The pattern also matches empty runs
	 * at other positions, so only a non-empty group 1 sets the flag. For example "a中b" returns
	 * true and "ab" returns false.
	 */
	public static boolean containsChinese(String str)
	{
		Pattern p = Pattern.compile("([\\u4E00-\\u9FA5]*+)");
		Matcher m = p.matcher(str);
		boolean allContains = false;
		while (m.find())
		{
			if (!"".equals(m.group(1))){
				allContains = true;
			}
		}
		return allContains;
	}


	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The analytics event is recorded on every tap, before validation, so attempts
			// rejected locally are counted too.
			StatisticUtil.onEvent(AnalyticsEvents.CHANGE_PASSWORD, null);
			boolean inputsValid = validateInputs();
			if (!inputsValid){
				return;
			}

			showProgressDialogIntederminate(false);
			String url = ApiUrls.CHANGE_PASSWORD;
			RequestParams params = new RequestParams(url);
			// The confirmation field is used only locally; the server receives just old_password
			// and password.
			params.addBodyParameter("old_password", oldPasswordInput.getText().toString());
			params.addBodyParameter("password", newPasswordInput.getText().toString());
			HttpClient.post(params, requestCallback);
		}
	};



	//网络请求---》跳到下个页面(登录)

	private HttpCallback requestCallback = new HttpCallback(){

		@Override
		public void onSuccess(String responseJson) {
			dismissProgressDialog();
			ApiResponse response = new ApiResponse(responseJson);
			// Success means a response code equal to "HH0000", compared case-insensitively. Any
			// other code shows the server's own message instead.
			if ("HH0000".equalsIgnoreCase(response.getCode())) {
				showDialog(getString(R.string.change_password_activity_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Two chained postDelayed calls each wait SettingConfig.DISMISS_DELAY, so
						// logout and finish run twice that delay after the success dialog is
						// dismissed.
						postDelayed(new Runnable() {
							@Override
							public void run() {
								postDelayed(new Runnable() {
									@Override
									public void run() {
										AccountManager.logout();
										finish();
									}
								}, SettingConfig.DISMISS_DELAY);
							}
						}, SettingConfig.DISMISS_DELAY);
					}
				});
			} else {
				dismissProgressDialog();
				showDialog(response.getMessage());
			}
		}

		@Override
		public void onFinished(String result) {
			// Dismisses the progress dialog and queues the network-exception dialog through
			// postDelayed with zero delay, instead of showing it inside the callback.
			dismissProgressDialog();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					showDialog(getString(R.string.change_password_activity_network_exception));
				}
			}, 0);
		}
	};


	public void initViews() {
		validityIndicator = findViewById(R.id.input_text_checked);
		oldPasswordInput = (EditText)findViewById(R.id.login_passwd);
		newPasswordInput = (EditText)findViewById(R.id.login_new_passwd);
		confirmPasswordInput = (EditText)findViewById(R.id.login_ok_new_passwd);
		submitButton = (Button)findViewById(R.id.submit);
		submitButton.setOnClickListener(submitClickListener);
		originalPassword = newPasswordInput.getText().toString();
		newPasswordInput.addTextChangedListener(passwordWatcher);


	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pw);

		initViews();
	}

	@Override
	protected boolean setToolbarBGToPrimary() {
		return false;
	}
}
