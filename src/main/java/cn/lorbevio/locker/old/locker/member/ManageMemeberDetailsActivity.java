/*
 * Shows one member's phone number and an editable nickname, and posts the edited nickname to the
 * server. onCreate reads the key id, phone, lock id and current name from the "extra" bundle. It
 * then calls init, which puts the phone and name into the views, so those fields must be set
 * first. Tapping submit calls saveComment, which shows a progress dialog and sends the request.
 * mCallback closes the dialog and then finishes the screen after a success message, offers a
 * confirm button that finishes for two specific codes, or shows the server's error.
 */
package cn.lorbevio.locker.old.locker.member;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.locker.old.widget.dialog.GoPlusDialog;
import cn.lorbevio.locker.old.widget.dialog.GoPlusDialogUtils;

import com.afollestad.materialdialogs.DialogAction;

import org.xutils.http.RequestParams;

public class ManageMemeberDetailsActivity extends OldBaseActivity {
    /**
     * Keys under which callers store values in the "extra" bundle; the key id is read under the
     * literal "PARAM_KEY_ID" instead.
     */
    public static final String PHONE = "ManageMemeberDetailsActivity.phone";
    public static final String LOCK_ID = "ManageMemeberDetailsActivity.LOCKID";
    public static final String RA_NAME = "re_name";
    private EditText mLockerComment;
    private String mLockId;
    private String mKeyId;
    private String moblie;
    private TextView mPhone;
    private View mSubmit;
    private String mRaLockerName;

    public void init() {
        setTitle(getString(R.string.start_set));
        mLockerComment = (EditText) findViewById(R.id.locker_comment);
        mPhone = (TextView) findViewById(R.id.cell_phone);
        // Runs after onCreate has read the extras, so a missing bundle leaves this and the
        // nickname field without the stored values.
        mPhone.setText(moblie);
        mSubmit = findViewById(R.id.submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment();
            }
        });
        mLockerComment.setText(mRaLockerName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_member_details);
        // If the bundle is absent, all four fields stay null and the screen still opens and can
        // submit.
        Bundle exras = getIntent().getBundleExtra("extra");
        if (exras != null) {
            mKeyId = exras.getString("PARAM_KEY_ID");
             moblie = exras.getString(PHONE);
             mLockId = exras.getString(LOCK_ID);
             mRaLockerName = exras.getString(RA_NAME);
        }
        init();
    }

    public void saveComment() {
        // Each branch of mCallback closes this progress dialog.
        showProgressDialogIntederminate(false);
        String url = Urls.DOOR_NICK_EDIT;
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("type", "P");
        // The nickname is sent exactly as typed, including an empty string; no check is made here.
        params.addQueryStringParameter("nickname", mLockerComment.getText().toString());
        params.addQueryStringParameter("to_user_id", mLockId);
        params.addQueryStringParameter("lock_id", mKeyId);
        NetworkHttps.postHttpRequest(params, mCallback);
    }

    private HttpCallback mCallback = new HttpCallback() {
        @Override
        public void onFinished(String body) {
            dismissProgressDialog();
            showDialog("请检查网络是否畅通！");
        }

        @Override
        public void onSuccess(String body) {
            dismissProgressDialog();
            Response response = new Response(body);
            String errorCode = response.getReturnCode();
            final String errorMsg = response.getErrorMsg();
            // "HH0000" is the success code, compared ignoring case, while the two codes below must
            // match exactly.
            if ("HH0000".equalsIgnoreCase(errorCode)) {
                // The screen closes only when the success message is dismissed, so the user sees
                // it first.
                showDialog("修改成功！").setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else if ("U08144".equals(errorCode) || "U08145".equals(errorCode)) {
                showGoPlusDialog("", errorMsg, "确定", "",
                        new GoPlusDialogUtils.DialogCallback() {

                            @Override
                            public boolean onClick(@NonNull GoPlusDialog dialog, @NonNull DialogAction action) {
                                dialog.dismiss();
                                if (action == DialogAction.POSITIVE) {
                                    dialog.dismiss();
                                    finish();
                                    return true;
                                }
                                return false;
                            }
                        }, false);

            } else {
                dismissProgressDialog();
                showDialog(response.getErrorMsg());
            }
        }
    };
}
