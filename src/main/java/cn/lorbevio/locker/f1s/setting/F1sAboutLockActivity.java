/*
 * Shows one lock's number, name, a fixed "F1s" type label, region and address, all taken from its
 * cached Key. When the key's type is 1, the name row opens an edit dialog that saves through
 * saveLockName, and the address row opens F1sLockAddressActivity. A fast run of taps on the "no
 * setting" view also shows the function-password row, which opens SetLockerPWActivity.
 * saveLockName updates and stores the Key only after the server accepts the name. onResume reads
 * the region and address from the Key again each time the screen comes back.
 */
package cn.lorbevio.locker.f1s.setting;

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
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.setting.SetLockerPWActivity;
import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomDialog;

import org.xutils.http.RequestParams;

public class F1sAboutLockActivity extends BaseActivity {

    private String lockId;
    private Key key;

    /**
     * Copied from the Key in onCreate; only the value 1 turns on editing and the hidden-row tap
     * sequence.
     */
    private int type;

    private int lockerType;
    private String lockerNo;
    private String lockerComment;

    private RelativeLayout nameLayout;
    private LinearLayout addressLayout;
    private TextView lockNoText;
    private TextView lockTypeText;
    private TextView lockNameText;
    private TextView regionText;
    private TextView addressText;
    private ImageView nameArrow;
    private ImageView addressArrow;
    private View noSettingView;
    private View pwdSettingView;

    /**
     * Number of taps in the current fast run on noSettingView; it goes back to 0 after a slow tap
     * or once the row is shown.
     */
    private int clickCount = 0;
    /**
     * Time of the last counted tap, in milliseconds since the epoch.
     */
    private long lastClickTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_about_lock);

        setTitle(getString(R.string.about_lock));

        // The id is read straight from the intent's "extra" bundle.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            lockId = bundle.getString("PARAM_KEY_ID");
        }
        // A missing or empty id leaves key null, so no views are set up; onResume checks for this
        // case.
        if (!TextUtils.isEmpty(lockId)) {
            key = KeyManager.getInstance().getKey(lockId);
        }
        if (key != null) {
            type = key.getType();
            lockerType = key.getLockerType();
            lockerNo = key.getLockerNo();
            lockerComment = key.getLockerComment();
            initViews();
        }
    }

    private void initViews() {
        nameLayout = (RelativeLayout) findViewById(R.id.rl_lock_name);
        addressLayout = (LinearLayout) findViewById(R.id.rl_lock_address);
        lockNoText = (TextView) findViewById(R.id.tv_lock_no);
        lockNoText.setText(lockerNo);
        lockNameText = (TextView) findViewById(R.id.tv_lock_name);
        lockNameText.setText(lockerComment);
        lockTypeText = (TextView) findViewById(R.id.tv_lock_type);
        lockTypeText.setText("F1s");
        regionText = (TextView) findViewById(R.id.tv_top_lock_address);
        addressText = (TextView) findViewById(R.id.tv_bottom_address);
        // The region code is turned into display text through AddressData, and the result is cast
        // to String.
        regionText.setText((String) AddressData.getDetailByCode(key.getRegionCode()));
        addressText.setText(key.getAddress());
        nameArrow = (ImageView) findViewById(R.id.img_name_right_arrow);
        addressArrow = (ImageView) findViewById(R.id.img_address_right_arrow);
        noSettingView = findViewById(R.id.locker_no_setting);
        pwdSettingView = findViewById(R.id.locker_set_function_password);

        // This listener is attached for every key type, but the row only becomes visible through
        // the tap sequence further down.
        pwdSettingView.setBackgroundResource(R.drawable.button_selector);
        pwdSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_KEY_ID", lockId);
                // The same lock id is put under two bundle keys.
                bundle.putString("SetLockerPWActivity.PARAM_KEY_ID", lockId);
                ActivityUtils.startActivity(F1sAboutLockActivity.this, SetLockerPWActivity.class, bundle);
            }
        });

        // For any type other than 1, the arrows are hidden and the name, address and "no setting"
        // rows get no listeners.
        if (type == 1) {
            nameArrow.setVisibility(View.VISIBLE);
            addressArrow.setVisibility(View.VISIBLE);
            nameLayout.setBackgroundResource(R.drawable.button_selector);
            addressLayout.setBackgroundResource(R.drawable.button_selector);
            nameLayout.setOnClickListener(new SafeClickListener() {
                @Override
                public void onNoMoreClick(View v) {
                    showEditNameDialog();
                }
            });
            addressLayout.setOnClickListener(new SafeClickListener() {
                @Override
                public void onNoMoreClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("PARAM_KEY_ID", lockId);
                    ActivityUtils.startActivity(F1sAboutLockActivity.this, F1sLockAddressActivity.class, bundle);
                }
            });
            // Ten quick taps reveal the function password setting
            noSettingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the type again from the Key at tap time, although the listener is
                    // only attached when the type was 1.
                    if (key.getType() == 1) {
                        long currentTime;
                        if (clickCount == 0) {
                            currentTime = System.currentTimeMillis();
                        } else {
                            currentTime = System.currentTimeMillis();
                            long timeDifference = currentTime - lastClickTime;
                            // Example: taps at 0, 100, 200 … 900 ms are 100 ms apart, so the
                            // tenth, at 900, shows the row and resets the count. A tap 300 ms
                            // after the previous one only resets the count to 0. It is not counted
                            // and lastClickTime stays old, so the next tap starts a new run as the
                            // first tap.
                            if (timeDifference > 250) {
                                clickCount = 0;
                                return;
                            }
                        }
                        lastClickTime = currentTime;
                        clickCount++;
                        if (clickCount >= 10) {
                            pwdSettingView.setVisibility(View.VISIBLE);
                            clickCount = 0;
                        }
                    }
                }
            });
        } else {
            nameArrow.setVisibility(View.GONE);
            addressArrow.setVisibility(View.GONE);
        }
    }

    /**
     * The name goes to the server with op_type "0". The local Key is changed, saved through
     * KeyManager and shown only after a "HH0000" reply.
     */
    private void saveLockName(final String lockerComment) {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.UPDATE_LOCKER_REMARK_URL;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("remark_name", lockerComment);
        params.addBodyParameter("lock_id", lockId);
        params.addBodyParameter("op_type", "0");
        HttpClient.post(params, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                showErrorDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    key.setLockerComment(lockerComment);
                    KeyManager.getInstance().saveKey(key);
                    lockNameText.setText(key.getLockerComment());
                    //锁列表更新
                    PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
                } else {
                    showDialog(response.getMessage());
                }

            }
        });
    }

    /**
     * Region and address are read from the Key again on each resume, so they show whatever that
     * Key holds now.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (key == null) {
            return;
        }
        regionText.setText((String) AddressData.getDetailByCode(key.getRegionCode()));
        addressText.setText(key.getAddress());
    }

    /**
     * The dialog is filled with the current name and limited to 16 characters. The confirm button
     * turns grey and stops being clickable while the field is empty.
     */
    private void showEditNameDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_name, null);
        final CustomDialog dialog = new CustomDialog(F1sAboutLockActivity.this, view, R.style.customDialogStyle);
        dialog.show();
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        final Button confirmButton = (Button) view.findViewById(R.id.btn_confirm);
        final EditText nameEdit = (EditText) view.findViewById(R.id.et_name);
        EditTextUtil.setMaxLength(nameEdit, 16);
        nameEdit.setText(lockerComment);
        // The watcher is added after setText, so the prefilled name does not trigger it; the
        // button keeps its layout look until the first edit.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Makes the button clickable on every edit. onTextChanged then sets the final
                // state from the new length.
                confirmButton.setClickable(true);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.length() == 0){
                    confirmButton.setBackgroundResource(R.color.btn_grey_background);
                    confirmButton.setTextColor(getResources().getColor(R.color.btn_grey_text));
                    confirmButton.setClickable(false);
                }else {
                    confirmButton.setBackgroundResource(R.drawable.black_btn_bg);
                    confirmButton.setClickable(true);
                    confirmButton.setTextColor(getResources().getColor(R.color.text_black));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        confirmButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // The entered text is stored in the field that fills the dialog next time, then
                // sent. The dialog closes at once, without waiting for the reply.
                lockerComment = nameEdit.getText().toString();
                saveLockName(lockerComment);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
