/*
 * Shows the details of one F2 lock key and lets its owner edit them. onCreate finds the key
 * through KeyManager using the "PARAM_KEY_ID" extra, and only when a key is found does it fill the
 * labels and attach one shared click listener. onResume reads the address again from the same Key
 * each time the screen returns to the foreground. Owners can rename the lock through a dialog that
 * posts to the lock-update endpoint, open the address screen, and tap the lock-number row in a
 * hidden sequence that reveals the function-password entry. Non-owners see the name and address
 * without arrows or click handling.
 */
package cn.lorbevio.locker.f2.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.ContentView;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.ViewInject;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.f1s.setting.F1sLockAddressActivity;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.setting.SetLockerPWActivity;
import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomDialog;

import org.xutils.http.RequestParams;

@ContentView(R.layout.activity_f2_about_lock)
public class F2AboutLockActivity extends BaseActivity {

    /**
     * Copies of the key's fields, taken once in onCreate. lockerComment is also overwritten when
     * the rename dialog is confirmed, and it prefills that dialog the next time it opens.
     */
    private String lockId;
    private Key key;
    private int keyType;
    private int lockerType;
    private String lockerNo;
    private String lockerComment;

    @ViewInject(R.id.rl_lock_name)
    private RelativeLayout lockNameLayout;
    @ViewInject(R.id.rl_lock_address)
    private LinearLayout lockAddressLayout;


    @ViewInject(R.id.tv_lock_no)
    private TextView lockNoText;
    @ViewInject(R.id.tv_lock_type)
    private TextView lockTypeText;
    @ViewInject(R.id.tv_lock_name)
    private TextView lockNameText;
    @ViewInject(R.id.tv_top_lock_address)
    private TextView topAddressText;
    @ViewInject(R.id.tv_bottom_address)
    private TextView bottomAddressText;
    @ViewInject(R.id.img_name_right_arrow)
    private ImageView nameArrowImage;
    @ViewInject(R.id.img_address_right_arrow)
    private ImageView addressArrowImage;

    @ViewInject(R.id.locker_no_setting)
    private View lockerNoSettingView;
    @ViewInject(R.id.locker_set_function_password)
    private View passwordSettingView;


    /**
     * State of the hidden tap sequence: how many quick taps have been counted so far, and the time
     * in milliseconds of the last one counted.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            lockId = bundle.getString("PARAM_KEY_ID");
        }

        // Without an id, or without a stored key for it, initViews is never called, so no label is
        // filled and no listener is attached.
        if (!TextUtils.isEmpty(lockId)) {
            key = KeyManager.getInstance().getKeyById(lockId);
        }

        if (key != null) {
            keyType = key.getType();
            lockerType = key.getLockerType();
            lockerNo = key.getLockerNo();
            lockerComment = key.getLockerComment();

            initViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again whenever another screen, such as the address screen, is
        // closed. The address labels therefore show whatever region code and address the Key
        // object holds at that moment.
        if (key != null) {
            topAddressText.setText((String) AddressData.getDetailByCode(key.getRegionCode()));
            bottomAddressText.setText(key.getAddress());
        }
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    private void initViews() {
        lockNoText.setText(lockerNo);
        lockNameText.setText(lockerComment);
        lockTypeText.setText("F2");

        topAddressText.setText((String) AddressData.getDetailByCode(key.getRegionCode()));
        bottomAddressText.setText(key.getAddress());


        //设置门锁密码
        passwordSettingView.setBackgroundResource(R.drawable.button_selector);
        // The password row gets its listener for every key type, but it is only reached once the
        // hidden tap sequence makes it visible.
        passwordSettingView.setOnClickListener(clickListener);

        // Only owner keys get the arrows, the pressed-state backgrounds and the listeners on the
        // name, address and lock-number rows. Other key types leave those rows inert.
        if (keyType == Key.TYPE_OWNER) {
            nameArrowImage.setVisibility(View.VISIBLE);
            addressArrowImage.setVisibility(View.VISIBLE);
            lockNameLayout.setBackgroundResource(R.drawable.button_selector);
            lockAddressLayout.setBackgroundResource(R.drawable.button_selector);
            lockNameLayout.setOnClickListener(clickListener);
            lockAddressLayout.setOnClickListener(clickListener);

            lockerNoSettingView.setOnClickListener(clickListener);
        } else {
            nameArrowImage.setVisibility(View.GONE);
            addressArrowImage.setVisibility(View.GONE);
        }
    }


    /**
     * One listener serves every clickable row and dispatches on the view id. Each click builds a
     * fresh bundle that carries the lock id for whichever screen gets started.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Bundle bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", lockId);
            // The same id is stored under a second name, which is the one SetLockerPWActivity's
            // parameter is named after.
            bundle.putString("SetLockerPWActivity.PARAM_KEY_ID", lockId);

            switch (v.getId()) {
                case R.id.locker_no_setting:
                    //连续快速点击10次显示设置门锁密码入口
                    if (key.getType() == 1) {
                        // A tap more than 250 ms after the previous one resets the count and
                        // returns without counting itself, so the next tap starts a new sequence.
                        // Example: taps at 0, 200 and 400 ms give a count of 3; a tap at 700 ms
                        // has a gap of 300, so the count drops to 0.
                        if (tapCount == 0) {
                            lastTapTime = System.currentTimeMillis();
                        } else {
                            long endTime = System.currentTimeMillis();
                            if (endTime - lastTapTime > 250) {
                                tapCount = 0;
                                return;
                            }
                            lastTapTime = endTime;
                        }
                        tapCount++;
                        // On the tenth consecutive quick tap the password entry is shown, and the
                        // count restarts so a later sequence works the same way.
                        if (tapCount >= 10) {
                            passwordSettingView.setVisibility(View.VISIBLE);
                            tapCount = 0;
                        }
                    }

                    break;
                case R.id.locker_set_function_password:
                    ActivityUtils.startActivity(F2AboutLockActivity.this, SetLockerPWActivity.class, bundle);
                    break;
                case R.id.rl_lock_name:
                    showEditNameDialog();
                    break;
                case R.id.rl_lock_address:
                    ActivityUtils.startActivity(F2AboutLockActivity.this, F1sLockAddressActivity.class, bundle);
                    break;
            }
        }
    };


    //更新锁的别名（锁备注）
    private void updateLockComment(final String lockComment) {

        // The progress dialog appears before the request is sent. Each callback dismisses it.
        showProgressDialogIntederminate(false);

        final String url = ApiUrls.LOCK_UPDATE_URL;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("remark_name", lockComment);
        params.addBodyParameter("lock_id", lockId);
        // Sends the new remark name together with this screen's lock id and an op_type of "0".
        params.addBodyParameter("op_type", "0");


        HttpClient.send(params, new HttpCallback() {


            @Override
            public void onSuccess(String data) {
                dismissProgressDialog();
                ApiResponse apiResponse = new ApiResponse(data);
                // Only the return code "HH0000", compared without regard to case, counts as
                // success. Any other code shows the server's error message, and the stored key
                // keeps its old comment.
                if ("HH0000".equalsIgnoreCase(apiResponse.getReturnCode())) {
                    key.setLockerComment(lockComment);
                    // The new comment is written to the in-memory Key and saved through KeyManager
                    // before the label is refreshed from it.
                    KeyManager.getInstance().updateKey(key);
                    lockNameText.setText(key.getLockerComment());
                    // Sets a preference flag named after LockerListActivity, marking that a key
                    // has changed.
                    PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
                } else {
                    showToast(apiResponse.getErrorMsg());
                }


            }

            @Override
            public void onFinished(String data) {
                // This callback dismisses the progress dialog and shows the network-exception
                // toast.
                dismissProgressDialog();
                showToast(getString(R.string.key_detail_name_error_network_exception));
            }
        });
    }

    /**
     * Opens a rename dialog prefilled with the current comment and limited to 16 characters.
     * Confirming sends whatever text is in the field, and cancelling only closes the dialog.
     */
    private void showEditNameDialog() {
        View dialogContent = getLayoutInflater().inflate(R.layout.dialog_edit_name, null);
        final CustomDialog dialog = new CustomDialog(this, dialogContent, R.style.customDialogStyle);
        dialog.show();
        final Button cancelBtn = (Button) dialogContent.findViewById(R.id.btn_cancel);
        final Button confirmBtn = (Button) dialogContent.findViewById(R.id.btn_confirm);
        final EditText nameEdit = (EditText) dialogContent.findViewById(R.id.et_name);

        EditTextUtil.setMaxLength(nameEdit, 16);
        // The text is set before the watcher is added, so this prefill does not change the confirm
        // button's look. Its first state comes from the dialog layout.
        nameEdit.setText(lockerComment);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                confirmBtn.setClickable(true);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty field greys out the confirm button and makes it unclickable. Any text
                // restores the dark style and makes it clickable again.
                if (s.length() == 0) {
                    confirmBtn.setBackgroundResource(R.color.btn_grey_background);
                    confirmBtn.setTextColor(getResources().getColor(R.color.btn_grey_text));
                    confirmBtn.setClickable(false);
                } else {
                    confirmBtn.setBackgroundResource(R.drawable.black_btn_bg);
                    confirmBtn.setClickable(true);
                    confirmBtn.setTextColor(getResources().getColor(R.color.text_black));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        confirmBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // The field is updated before the request is sent, so the next dialog prefills
                // with this text whatever the server answers.
                lockerComment = nameEdit.getText().toString();
                updateLockComment(lockerComment);
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
