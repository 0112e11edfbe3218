/*
 * Edits a lock's remark name and saves it to the server. onCreate loads the Key by the id it was
 * passed, and only then does init wire the text field and save button. A successful reply writes
 * the new remark into the Key, persists it, sets a preference flag, and closes the screen once the
 * confirmation dialog is dismissed.
 */
package cn.lorbevio.locker.old.locker.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.AppSettingConstant;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

import org.xutils.http.RequestParams;

public class LockerSetCommentActivity extends OldBaseActivity {

    EditText mComment;
    View mSave;
    private String mKeyId;
    private Key mKey;
    private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps are blocked for one second. This and the statistics event happen before
            // validation, so a rejected remark still counts as a click.
            mSave.setClickable(false);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSave.setClickable(true);
                }
            }, 1000);
            StatisticUtil.onEvent(StatisticsUtils.click_personal_save_bt, null);
            String remark = mComment.getText().toString();
            // Text that fails RegexUtils.isPrintableOrChinese is rejected locally with a toast,
            // and no request is sent.
            if (!RegexUtils.isPrintableOrChinese(remark)) {
                ToastUtils2.showShortToast(getString(R.string.locker_comment_format_error));
                return;
            }

            showProgressDialogIntederminate(false);
            RequestParams postHttpRequest = new RequestParams(Urls.UPDATE_LOCK_INFO);
            postHttpRequest.addQueryStringParameter("remark_name", remark);
            // The lock id sent is the key id passed to this screen; op_type goes in the body while
            // the other values are query parameters.
            postHttpRequest.addQueryStringParameter("lock_id", mKeyId);
            postHttpRequest.addBodyParameter("op_type", "0");//0 备注名称  1 地址
            NetworkHttps.postHttpRequest(postHttpRequest, mSaveCallback);
        }
    };
    private HttpCallback mSaveCallback = new HttpCallback() {
        @Override
        public void onFinished(String responseString) {
            dismissProgressDialog();
            showErrorDialog(getString(R.string.network_error_try));
        }

        @Override
        public void onSuccess(String success) {
            dismissProgressDialog();
            Response rp = new Response(success);
            // Return code HH0000, compared ignoring case, means success; dismissing the dialog
            // finishes the activity after ANIMATION_DURATION.
            if ("HH0000".equalsIgnoreCase(rp.getReturnCode())) {
                showDialog(getString(R.string.comment_save_success)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, AppSettingConstant.ANIMATION_DURATION);

                    }
                });
                // The remark is read again from the field when the reply arrives and is stored in
                // the key through KeyManager.
                mKey.setLockerComment(mComment.getText().toString());
                KeyManager.getInstance().updateKey(mKey);
                // Sets the LockerListActivity.KEY_UPDATE preference to 1 after the key is saved.
                PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
            } else {
                dismissProgressDialog();
                showErrorDialog(rp.getErrorMsg());
            }


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_activity_locker_set_comment);
        setTitle(R.string.save_comment);
        Bundle bundle = getExtra();
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID", null);
        }
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        // When no key matches, init is skipped and the save button gets no listener.
        if (mKey != null) {
            init();
        }
    }

    private void init() {
        mComment = (EditText) findViewById(R.id.locker_comment);

        mSave = findViewById(R.id.button_save);
        mSave.setOnClickListener(mSaveClickListener);
        if (mKey != null)
            mComment.setText(mKey.getLockerComment());
    }
}
