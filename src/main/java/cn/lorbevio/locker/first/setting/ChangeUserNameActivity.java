/*
 * Sets the account's display name. The submit listener rejects an empty name, then posts the
 * stored phone as username with the new name. requestCallback leaves the page on resCode 0;
 * otherwise it re-enables submit and shows the server or local error. Submit's clickable state
 * marks a request in flight: it is turned off before sending and back on whenever the request does
 * not succeed.
 */
package cn.lorbevio.locker.first.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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

/**
 * 设置中心用户名设置页面
 */
public class ChangeUserNameActivity extends BaseActivity {
  private View submitButton;
  EditText userNameInput;

  private View.OnClickListener submitListener = new View.OnClickListener() {
    public void onClick(View v) {
      String userName = userNameInput.getText().toString();
      // Only the empty string is refused; a name made of spaces is sent as typed.
      if (TextUtils.isEmpty(userName)) {
        showDialog(getString(R.string.change_username_activity_empty));
        return;
      }
      if (submitButton.isClickable()) {
        submitButton.setClickable(false);
        showProgressDialogIntederminate(false);
        String url = ApiUrls.CHANGE_USER_NAME;
        RequestParams params = new RequestParams();
        params.addBodyParameter("username", AccountManager.getPhone());
        params.addBodyParameter("user_name", userName);
        ApiClient.request(url, params, requestCallback);
      }
    }
  };

  ResponseCallback requestCallback = new ResponseCallback() {
    @Override
    public void onFailure(ApiException apiException) {
      dismissProgressDialog();
      submitButton.setClickable(true);
      showDialog(apiException.getMessage());
    }

    @Override
    public void onJsonSuccess(JSONObject body) {
      dismissProgressDialog();
      try {
        int success = body.getInt("resCode");
        String msg = body.getString("resMsg");
        if (success == 0) {
          // The button is left unclickable on this path.
          ChangeUserNameActivity.this.backPage();
        } else {
          submitButton.setClickable(true);
          showDialog(msg);
        }
      } catch (Exception e) {
        // Also reached when resCode or resMsg is missing, or when resCode is not an integer.
        e.printStackTrace();
        submitButton.setClickable(true);
        showDialog(getString(R.string.toast_fail_change_user_name));
      }
    }
  };

  public void initViews() {
    setTitle(getString(R.string.user_name));
    userNameInput = (EditText) findViewById(R.id.user_name);
    submitButton = findViewById(R.id.submit);
    submitButton.setOnClickListener(submitListener);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.change_user_name_first_activity);
    initViews();
  }
}
