/*
 * Shows one home member's phone and lets the user rename or delete them. onCreate reads every
 * value from the "extra" bundle; without it, initViews never runs and the buttons stay unwired.
 * Renaming posts UPDATE_NICKNAME with type "P" for userId. Deleting first asks for confirmation,
 * then posts DELETE_MEMBER with lockId and userId; on success the activity returns RESULT_OK with
 * "result" = 3 and keyId.
 */
package cn.lorbevio.locker.first.locker.member;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;

import com.afollestad.materialdialogs.DialogAction;

import org.xutils.http.RequestParams;

public class HomeMemeberDetailsActivity extends BaseActivity {

    private View submitButton;
    private EditText commentEdit;
    private String keyId;
    /**
     * Phone number shown read-only in phoneView.
     */
    String teleNumber;
    private View deleteButton;
    /**
     * Read from the "lock_id" extra; used as to_user_id when renaming and as rcv_id when deleting.
     */
    String userId;
    /**
     * Read from "PARAM_LOCKER_ID" and sent as lock_id in the delete request.
     */
    String lockId;
    String reName;
    String name;

    private TextView phoneView;
    /**
     * Rename result: only "HH0000" (case-insensitive) counts as success and finishes after its
     * dialog is dismissed; other codes show the server message, and onFinished shows a
     * network-check dialog.
     */
    private HttpCallback modifyCallback = new HttpCallback() {
        @Override
        public void onFinished(String error) {
            dismissProgressDialog();
            showDialog("请检查网络是否畅通！");
        }

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                //修改成功
                showDialog("修改成功！").setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(response.getMessage());

            }
        }
    };
    /**
     * On a successful delete, dismissing the dialog returns "result" = 3 and keyId, so the caller
     * can remove this member.
     */
    private HttpCallback deleteCallback = new HttpCallback() {
        @Override
        public void onFinished(String error) {
            dismissProgressDialog();
            showDialog("删除失败，请检查网络是否畅通");
        }

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                showDialog("删除成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent i = new Intent();
                        i.putExtra("result", 3);
                        i.putExtra("keyId", keyId);
                        LogUtils.debug("********************************" + keyId);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(response.getMessage());
            }
        }
    };

    private void showDeleteConfirm() {
        // Falls back to name when reName is null or empty; initViews falls back only on null, so
        // an empty reName leaves the field blank while the dialog still shows name.
        String title = StringUtils.isEmpty(reName) ? name : reName;
        DialogBuilder2 dialog = new DialogBuilder2(this);
        dialog.setMessage(getString(R.string.dialog_delete_text, title));
        dialog.setNegativeButton(R.string.cancel);
        dialog.setPositiveButton(R.string.confirm);
        // The listener returns true after starting the delete request.
        dialog.setListener(new DialogBuilder2.DialogClickListener() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                deleteMember();
                return true;
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_member_details);
        Bundle extra = getIntent().getBundleExtra("extra");
        if (extra != null) {
            // keyId comes from the "ID" extra here, not "PARAM_KEY_ID", and is used only to report
            // the deleted member back to the caller.
            keyId = extra.getString("ID");
            teleNumber = extra.getString("LOCK_MOBILE");
            userId = extra.getString("lock_id");
            lockId = extra.getString("PARAM_LOCKER_ID");

            reName = extra.getString("re_name");
            name = extra.getString("NAME");
            initViews();
        }

    }

    public void initViews() {
        setTitle(getString(R.string.memeber_detail_home));
        phoneView = (TextView) findViewById(R.id.phone);
        phoneView.setText(teleNumber);
        submitButton = findViewById(R.id.member_submit);
        deleteButton = findViewById(R.id.delete_submit);
        commentEdit = (EditText) findViewById(R.id.locker_comment);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitModify();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(AnalyticsEvents.HOME_DELETE, null);//统计事件
                showDeleteConfirm();
            }
        });
        if (reName == null) {
            commentEdit.setText(name);
        } else {
            commentEdit.setText(reName);
        }
    }

    /**
     * Same endpoint as the door card screen, but type "P" marks a person, with userId as the
     * target.
     */
    public void submitModify() {
        showProgressDialogIntederminate(false);
        String requestUrl = ApiUrls.UPDATE_NICKNAME;
        RequestParams params = new RequestParams(requestUrl);
        params.addBodyParameter("type", "P");
        params.addBodyParameter("nickname", commentEdit.getText().toString());
        params.addBodyParameter("to_user_id", userId);
        HttpClient.post(params, modifyCallback);
    }

    /**
     * op_type "1" with rcv_id = userId removes this member from lockId; the progress dialog is
     * closed by deleteCallback.
     */
    public void deleteMember() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.DELETE_MEMBER;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", lockId);
        params.addBodyParameter("op_type", "1");
        params.addBodyParameter("rcv_id", userId);
        HttpClient.post(params, deleteCallback);
    }
}
