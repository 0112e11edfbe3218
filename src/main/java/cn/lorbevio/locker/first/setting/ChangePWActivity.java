/*
 * Changes the login password. The user types the old password and the new one twice,
 * validateInputs checks them, and a request sends both passwords with the stored account phone as
 * username. passwordWatcher toggles an error indicator next to the new-password field as it is
 * typed. After a success the stored account is cleared and the screen closes.
 */
package cn.lorbevio.locker.first.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiException;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;

import com.lidroid.xutils.http.RequestParams;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设置中登录密码修改
 */
public class ChangePWActivity extends BaseActivity {
  EditText oldPasswordInput;
  EditText newPasswordInput;
  EditText confirmPasswordInput;
  Button submitButton;
  String initialNewPassword;
  /**
   * Error indicator for the new password, shown and hidden only by passwordWatcher.
   */
  View inputTextChecked;

  // 新密码不合法时显示错误提示
  public TextWatcher passwordWatcher = new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      String newPasswordStr = s.toString();
      // An emptied field leaves the indicator as it was.
      if (TextUtils.isEmpty(newPasswordStr)) {
        s.setSpan(new TypefaceSpan("sans-serif"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return;
      }

      // Example: "abc12" shows the indicator, "abc123" hides it, and "abc_123" shows it again
      // because "_" is not allowed.
      if (newPasswordStr.length() > 0 && isValidPassword(newPasswordStr)) {
        inputTextChecked.setVisibility(View.INVISIBLE);
        hideDialog();
      } else {
        inputTextChecked.setVisibility(View.VISIBLE); // 输入完毕有错误提示
      }
    }
  };

  private View.OnClickListener submitListener = new View.OnClickListener() {
    public void onClick(View v) {
      if (validateInputs()) {
        if (submitButton.isClickable()) {
          // Blocks taps for one second from the click, regardless of when the response arrives.
          submitButton.setClickable(false);
          postDelayed(new Runnable() {

            @Override
            public void run() {
              submitButton.setClickable(true);
            }
          }, 1000L);
          showProgressDialogIntederminate(false);
          String url = ApiUrls.CHANGE_PASSWORD;
          RequestParams params = new RequestParams();
          params.addBodyParameter("username", AccountManager.getPhone());
          params.addBodyParameter("old_passwd", oldPasswordInput.getText().toString());
          params.addBodyParameter("new_passwd", newPasswordInput.getText().toString());
          params.addBodyParameter("source", "20");
          ApiClient.request(url, params, requestCallback);
        }
      }
    }
  };

  /**
   * Accepts only 6 to 16 ASCII letters or digits, matched against the whole string: "abc123"
   * passes, while "abc12" and "abc 123" fail.
   */
  public static boolean isValidPassword(String pw) {
    if (containsChinese(pw))
      return false;
    return pw.matches("^[A-Za-z0-9]{6,16}+");
  }

  /**
   * Checks in order and reports only the first failure in a dialog: old password empty, new
   * password empty, confirmation differs, then new password not 6 to 16 letters or digits. Because
   * the confirmation check comes first, "abc" typed twice reports the format error, while "abc"
   * and "abd" report the mismatch.
   */
  final boolean validateInputs() {
    boolean result = false;
    String oldPassword = oldPasswordInput.getText().toString();
    String newPassword = newPasswordInput.getText().toString();
    String confirmPassword = confirmPasswordInput.getText().toString();
    int errorCodeString = -1;
    if (TextUtils.isEmpty(oldPassword)) {
      errorCodeString = R.string.change_password_activity_empty_old_password;
    } else if (TextUtils.isEmpty(newPassword)) {
      errorCodeString = R.string.change_password_activity_empty_new_password;
    } else if (!newPassword.equals(confirmPassword)) {
      errorCodeString = R.string.change_password_activity_wrong_new_password;
    } else if (!ChangePWActivity.isValidPassword(newPassword)) {
      errorCodeString = R.string.change_user_pw_text;
    } else if (oldPassword == null || newPassword == null || !newPassword.equals(confirmPassword)) {
      errorCodeString = R.string.password_confirm_not_same;
    } else if (newPassword.length() < 6) {
      errorCodeString = R.string.password_is_too_short;
    } else {
      result = true;
    }

    if (!result) {
      showDialog(getString(errorCodeString));
    }
    return result;
  }

  ResponseCallback requestCallback = new ResponseCallback() {
    @Override
    public void onFailure(ApiException apiException) {
      dismissProgressDialog();
      showDialog(apiException.getMessage());
    }

    @Override
    public void onJsonSuccess(JSONObject body) {
      dismissProgressDialog();
      try {
        // org.json's getString turns a numeric value into text, so resCode 0 and "0" both parse.
        // Any other non-numeric value throws, is logged and is shown in a dialog.
        int success = Integer.parseInt(body.getString("resCode"));
        String resMsg = body.getString("resMsg");
        if (success == 0) {
          // Clears the stored account after a successful change; the server message is not shown
          // on this path.
          AccountManager.clearAccount();
          finish();
        } else {
          showDialog(resMsg);
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Falls back to the local failure text when resMsg is missing.
        showDialog(body.optString("resMsg", getString(R.string.change_pwd_failed)));
      }
    }
  };

  /**
   * Scans with a pattern that also matches empty strings, so find stops at every position. Any
   * non-empty match is a run of characters in U+4E00 to U+9FA5. For "ab中文" the matches are empty,
   * empty, then "中文", giving true.
   */
  public static boolean containsChinese(String str) {
    String regEx = "([\\u4E00-\\u9FA5]*+)";
    Pattern pat = Pattern.compile(regEx);
    Matcher mat = pat.matcher(str);
    boolean rs = false;
    while (mat.find()) {
      if (!"".equals(mat.group(1))) {
        rs = true;
      }
    }
    return rs;
  }

  public void initViews() {
    inputTextChecked = findViewById(R.id.input_text_checked);
    oldPasswordInput = (EditText) findViewById(R.id.login_passwd);
    newPasswordInput = (EditText) findViewById(R.id.login_new_passwd);
    confirmPasswordInput = (EditText) findViewById(R.id.login_ok_new_passwd);
    submitButton = (Button) findViewById(R.id.submit);
    submitButton.setOnClickListener(submitListener);
    initialNewPassword = newPasswordInput.getText().toString();
    newPasswordInput.addTextChangedListener(passwordWatcher);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_first_change_pw);
    // Must follow setContentView, because it looks up views in that layout.
    initViews();
    setTitle(R.string.change_password_activity_title);
  }
}
