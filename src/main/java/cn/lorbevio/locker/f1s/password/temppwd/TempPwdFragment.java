/*
 * Requests a temporary password for the key's lock and the entered mobile number, then hands it to
 * the messaging app through an smsto: intent with the text filled in, and closes the host.
 * StringUtils.isMobileNumber checks the number before any request is made. The pwd_text from the
 * reply is spaced by formatPassword before it goes into the message.
 */
package cn.lorbevio.locker.f1s.password.temppwd;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

/**
 * Issues a temporary (one-time) password of an F1s lock for a phone number (tab of
 * F1sAddPwdActivity): the server makes the password and the messaging app opens with it filled
 * in.
 */
public class TempPwdFragment extends BaseFragment {

    private Key key;
    private EditText phoneInput;

    /**
     * onCreateView reads the key id from the arguments without a null check, so the fragment must
     * be built here.
     */
    public static TempPwdFragment newInstance(String keyId) {
        TempPwdFragment fragment = new TempPwdFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_KEY_ID", keyId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The password in groups of four digits, e.g. "1234 5678".
     */
    public static String formatPassword(String password) {
        // A null password gives an empty string rather than an exception.
        if (password == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            // A space goes before each character whose index is a nonzero multiple of 4, so
            // "1234567890" becomes "1234 5678 90"; four characters or fewer come back unchanged,
            // and no trailing space is added.
            if (i > 0 && i % 4 == 0) {
                builder.append(' ');
            }
            builder.append(password.charAt(i));
        }
        return builder.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_f1s_temp_pwd, container, false);
        key = KeyManager.getInstance().getKeyById(getArguments().getString("PARAM_KEY_ID"));
        phoneInput = (EditText) rootView.findViewById(R.id.et_temp_pwd_phone);
        rootView.findViewById(R.id.btn_send_temp_pwd).setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // An invalid number shows a dialog and sends nothing.
                if (!StringUtils.isMobileNumber(phoneInput.getText().toString())) {
                    showDialog(getString(R.string.phone_number_error));
                    return;
                }
                sendTempPassword();
            }
        });
        return rootView;
    }

    private void sendTempPassword() {
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(ApiUrls.TEMP_PWD_CREATE_URL);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "0");
        params.addBodyParameter("mobile", phoneInput.getText().toString());
        HttpClient.send(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // Dismissed before the attached check, so the dialog goes away even when the
                // fragment has been detached.
                dismissProgressDialog();
                if (!isAdded()) {
                    return;
                }
                ApiResponse response = new ApiResponse(result);
                // A code other than HH0000 shows the server's message and keeps the screen open
                // for another try.
                if (!"HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    showDialog(response.getErrorMsg());
                    return;
                }
                JSONObject data = response.getData();
                String password = formatPassword(data.getString("pwd_text"));
                // The phone field is read again here, so the message goes to whatever the field
                // holds when the reply arrives.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneInput.getText().toString()));
                // key_distribute_passwd is a format string that takes the spaced password as its
                // argument.
                intent.putExtra("sms_body", getString(R.string.key_distribute_passwd, password));
                startActivity(intent);
                // Finishing right after starting the messaging app means that leaving it does not
                // return to this screen.
                getActivity().finish();
            }

            @Override
            public void onFinished(String error) {
                // The dialog is dismissed here too, and the error dialog appears only while the
                // fragment is attached.
                dismissProgressDialog();
                if (isAdded()) {
                    showDialog(getString(R.string.network_error));
                }
            }
        });
    }
}
