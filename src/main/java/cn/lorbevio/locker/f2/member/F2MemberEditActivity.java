/*
 * Shows one member of a lock for editing. It displays their name, phone and whether a password,
 * fingerprint or door card is set, and it can delete the member. Each onResume reloads the
 * member's credential flags from the server and binds BleService if it is not yet connected.
 * Deleting runs as a chain of steps: password, then fingerprint, then door card, then the member
 * record. Each hardware step gets a command from the server, sends it to the lock over BLE on a
 * worker thread, waits up to 30000 ms for the lock's reply, and reports success to the server. It
 * then sets its flag to "N" and calls the next step. The "Y"/"N" flags, the shared command bytes
 * and the device ids are fields written by one step and read by the next. The progress dialog
 * opened at the start stays up until the chain ends or a step fails.
 */
package cn.lorbevio.locker.f2.member;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.utils.dialog.DialogInfo;
import cn.lorbevio.base.utils.dialog.DialogOptions;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.bean.AuthInfoBean;
import cn.lorbevio.locker.bean.CommandBean;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.DeleteFingerAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckDelateDoorAck;
import cn.lorbevio.locker.f2.member.doorcard.F2AddDoorCardActivity;
import cn.lorbevio.locker.f2.member.doorcard.F2DeleteDoorCardActivity;
import cn.lorbevio.locker.f2.member.fingerprint.F2AddFingerLeadActivity;
import cn.lorbevio.locker.f2.member.fingerprint.F2DeleteFingerActivity;
import cn.lorbevio.locker.f2.member.password.F2AddPwdActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.manager.AuthMemberBean;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.utils.JsonUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.widget.F2CommonItemView;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.xutils.http.RequestParams;

import retrofit2.Response;

/**
 * 编辑成员的页面
 */
public class F2MemberEditActivity extends BaseActivity {
    /**
     * Title text; its wording depends on the key type and on whether the member is the current
     * user.
     */
    private TextView titleView;
    private TextView tipView;
    /**
     * Editable remark name. Losing focus saves it through focusListener, and dispatchTouchEvent
     * removes focus when the user taps outside the field.
     */
    private EditText nameEdit;
    private TextView phoneView;

    private F2CommonItemView pwdItem;
    private F2CommonItemView fingerItem;
    private F2CommonItemView cardItem;
    private F2CommonItemView deleteItem;

    /**
     * Looked up from KeyManager by keyId. Its type picks the layout, and its ids and locker type
     * are used by every server and BLE call.
     */
    private Key key;

    private String keyId;
    /**
     * Starts as the bundle value, but the id from auth_member replaces it when that is present. It
     * is sent as rcv_id, to_user_id and BUNDLE_USER_ID.
     */
    private String userId;
    private String remarkName;
    private String mobile;
    private boolean isSelf;

    /**
     * The three flags hold the server's "Y"/"N" values from loadAuthInfo. Only the exact string
     * "Y" counts as set, so null or any other value is treated as not set.
     */
    private String pwdSet;
    private String fingerSet;
    private String cardSet;

    /**
     * Door card id from the server. It goes to the delete-card screen and is sent as device_id
     * when asking for the card delete command.
     */
    private String doorCardId;
    /**
     * Device id returned with the card delete command, which reportDoorCardDeleted later sends
     * back to the server.
     */
    private String cardDeviceId;

    /**
     * Fingerprint id from the server. It goes to the delete-fingerprint screen and to the request
     * for the fingerprint delete command.
     */
    private String fingerId;

    /**
     * Device id returned with the fingerprint delete command, which reportFingerDeleted sends back
     * to the server.
     */
    private String commandDeviceId;
    /**
     * Password number taken from lock_pwd. If the server sends no lock_pwd it keeps its previous
     * value, which is null on a fresh screen.
     */
    private String pwdNo;

    /**
     * Number of password commands received, set before the BLE loop. submitPwds compares it with
     * the count the lock acknowledged to decide whether all were removed.
     */
    private int pwdCommandCount;

    private AuthMemberBean authMember;

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Fires whenever the name field loses focus, including when dispatchTouchEvent clears
            // focus after a tap outside it.
            if (!hasFocus) {// 失去焦点时保存名字
                saveName();
            }
        }
    };

    /**
     * Used from BLE worker threads: the dialog is posted with zero delay instead of being shown on
     * the calling thread. Any exception thrown while showing it is discarded.
     */
    private void showDelayedDialog(final String message) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showGoPlusDialog(message);
                } catch (Exception e) {
                }
            }
        }, 0);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The network check comes first and applies to every item, the delete entry included.
            // Nothing opens while offline.
            if (!NetworkUtils.isNetworkAvailable(F2MemberEditActivity.this)) {
                showToast(R.string.network_exception);
                return;
            }
            Bundle bundle = new Bundle();
            // Child screens read the key id under PARAM_KEY_ID, a different key from the
            // BUNDLE_KEY_ID this screen reads.
            bundle.putString("PARAM_KEY_ID", keyId);
            bundle.putString("BUNDLE_USER_ID", userId);
            switch (v.getId()) {
                // The password item always opens the add-password screen, with the current flag
                // passed along. Request code 1.
                case R.id.f2_add_pwd:
                    bundle.putString("BUNDLE_IS_SET_PWD", pwdSet);
                    ActivityUtils.startActivityForResult(F2MemberEditActivity.this, F2AddPwdActivity.class, bundle, 1);
                    break;
                case R.id.f2_add_fingerprint:
                    // If a fingerprint is set, the delete screen opens with its id (request code
                    // 3); otherwise the enrolment guide opens (request code 2).
                    if ("Y".equals(fingerSet)) {
                        bundle.putString("BUNDLE_FINGER_PRINT_ID", fingerId);
                        ActivityUtils.startActivityForResult(F2MemberEditActivity.this, F2DeleteFingerActivity.class,
                                bundle, 3);
                    } else {
                        ActivityUtils.startActivityForResult(F2MemberEditActivity.this, F2AddFingerLeadActivity.class,
                                bundle, 2);
                    }
                    break;
                case R.id.f2_add_card:
                    // The card item works the same way as the fingerprint item: delete screen with
                    // the card id (code 5) when set, otherwise the add screen (code 4).
                    if ("Y".equals(cardSet)) {
                        bundle.putString("BUNDLE_DOOR_CARD_ID", doorCardId);
                        ActivityUtils.startActivityForResult(F2MemberEditActivity.this, F2DeleteDoorCardActivity.class,
                                bundle, 5);
                    } else {
                        ActivityUtils.startActivityForResult(F2MemberEditActivity.this, F2AddDoorCardActivity.class,
                                bundle, 4);
                    }
                    break;
                case R.id.f2_delete_member:
                    showDeleteConfirm();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Command bytes shared by the fingerprint and card flows. Each flow overwrites them just
     * before starting its BLE thread, and the thread sends whatever is stored at that moment.
     */
    private byte[] commandBytes = null;

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    /**
     * Member fields from a serialized AuthMemberBean, when present, replace the plain bundle
     * values. So userId, remarkName and mobile come from auth_member.
     */
    private void readArguments() {
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("BUNDLE_KEY_ID");
            userId = bundle.getString("BUNDLE_USER_ID");
            key = KeyManager.getInstance().getKey(keyId);
            isSelf = bundle.getBoolean("BUNDLE_IS_SELF");
            authMember = (AuthMemberBean) bundle.getSerializable("auth_member");
            if (authMember != null) {
                userId = authMember.getUser_id();
                remarkName = authMember.getRemark_user_name();
                mobile = authMember.getMobile();
            }
            LogUtils.d("mAuthId = " + userId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f2_edit_member);
        readArguments();
        initViews();
    }

    @Override
    protected void onDestroy() {// clear ble callback
        // bleService is only set after a successful connection, so the callback is cleared and
        // reset only when the service actually connected.
        super.onDestroy();
        // Callback teardown runs only if the service actually connected.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        // serviceBound records that bindService returned true. It is cleared before unbinding so
        // the unbind runs once.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so flags changed by the add or delete screens show up once the
        // user returns.
        loadAuthInfo();
        // A non-null bleService means an earlier bind already connected, so no second bind is
        // made.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            if (bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE)) {
                serviceBound = true;
            }
        }
    }

    /**
     * Null until onServiceConnected runs. The BLE worker threads pass it to BleInterface.connect
     * and send as it is at that moment.
     */
    private BleService bleService = null;

    private boolean serviceBound = false;

    /**
     * Code to manage Service lifecycle.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Before any deletion uses it, the service has its scan stopped and is reset.
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    // 根据角色设置不同的界面展示；
    private void initViews() {
        titleView = (TextView) findViewById(R.id.f2_add_member);
        tipView = (TextView) findViewById(R.id.f2_member_tip);
        nameEdit = (EditText) findViewById(R.id.et_member_name);
        // The remark name is limited to 11 characters.
        EditTextUtil.setMaxLength(nameEdit, 11);
        String name = "";
        if (authMember != null) {
            name = authMember.getName();
        }
        // For example, an empty remark name with nickname "Lee" shows "Lee". A remark name of
        // "Dad" shows "Dad".
        nameEdit.setText(!TextUtils.isEmpty(remarkName) ? remarkName : name);// 如果有自定义的备注名显示，没有则显示用户昵称
        nameEdit.setOnFocusChangeListener(focusListener);
        phoneView = (TextView) findViewById(R.id.tv_phone_no);
        phoneView.setText(mobile);
        pwdItem = (F2CommonItemView) findViewById(R.id.f2_add_pwd);
        fingerItem = (F2CommonItemView) findViewById(R.id.f2_add_fingerprint);
        cardItem = (F2CommonItemView) findViewById(R.id.f2_add_card);
        deleteItem = (F2CommonItemView) findViewById(R.id.f2_delete_member);
        deleteItem.setImgVisibility(View.GONE);
        pwdItem.setOnClickListener(clickListener);
        fingerItem.setOnClickListener(clickListener);
        cardItem.setOnClickListener(clickListener);
        deleteItem.setOnClickListener(clickListener);
        // Four layouts. Type 1 and self: name locked, delete hidden. Type 1 and another member:
        // delete stays visible. Other type and self: name locked. Other type and another member:
        // the password, fingerprint and card items are hidden.
        if (key.getType() == 1) {
            if (isSelf) {// show self
                titleView.setText(getString(R.string.edit_member_manager));
                tipView.setText(getString(R.string.edit_member_user_tip));
                nameEdit.setEnabled(false);
            } else {// 编辑其他成员时保留删除入口
                titleView.setText(getString(R.string.edit_member_user));
                tipView.setText(getString(R.string.edit_member_user_tip_owner));
                // Returning here skips the final line that hides the delete item. This is the only
                // case where deletion is offered.
                return;
            }
        } else {
            if (isSelf) {
                titleView.setText(getString(R.string.edit_member_user));
                tipView.setText(getString(R.string.edit_member_user_tip_not_owner_self));
                nameEdit.setEnabled(false);
            } else {
                titleView.setText(getString(R.string.edit_member_user));
                tipView.setText(getString(R.string.edit_member_user_tip_not_owner_not_self));
                cardItem.setVisibility(View.GONE);
                fingerItem.setVisibility(View.GONE);
                pwdItem.setVisibility(View.GONE);
            }
        }
        // Every branch except the early return reaches this line, so the delete entry is hidden.
        deleteItem.setVisibility(View.GONE);
    }

    /**
     * 显示确认删除
     */
    private void showDeleteConfirm() {
        String title = getString(R.string.notification_delete_user);
        String message = getString(R.string.delete_member_yes_or_not);
        String positive = getString(R.string.confirm);
        String negative = getString(R.string.cancel);
        showGoPlusDialog(title, message, positive, negative, new DialogOptions.DialogButtonCallback() {
            @Override
            public boolean onButtonClick(@NonNull DialogInfo dialogInfo, @NonNull DialogAction dialog) {
                // Only the positive button starts deletion. Returning true in both cases dismisses
                // the dialog.
                if (DialogAction.POSITIVE.equals(dialog)) {
                    confirmDelete();
                }
                return true;
            }
        }, true);
    }

    /**
     * Queries by key.getKeyId() and the member's userId. This differs from the deletion calls,
     * which send key.getLockerId().
     */
    private void loadAuthInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("lock_id", key.getKeyId());
        params.put("rcv_id", userId);
        cn.lorbevio.locker.api.http.HttpClient.get(ApiUrls.GET_MEMBER_AUTH_URL, params, new ApiCallback<ApiResult>() {
            @Override
            public void onError(String errorMsg) {
                showToast(errorMsg);
                resetItems();
            }

            @Override
            public void onSuccess(Response<ApiResult> response) {
                ApiResult result = response.body();
                Gson gson = JsonUtils.getGson();
                // The untyped data is turned back into JSON and parsed as AuthInfoBean, so a field
                // with a missing name stays null, which the "Y" checks treat as not set.
                AuthInfoBean authInfo = gson.fromJson(gson.toJson(result.getData()), AuthInfoBean.class);
                if (authInfo != null) {
                    pwdSet = authInfo.getIs_lock_pwd();
                    fingerSet = authInfo.getIs_open_finger();
                    cardSet = authInfo.getIs_open_cart();
                    doorCardId = authInfo.getOpen_cart_id();
                    fingerId = authInfo.getOpen_finger_id();
                    remarkName = authInfo.getRemark_user_name();// 备注名可能有更新了
                    mobile = authInfo.getMobile();// 手机号可能有更新了
                    if (authInfo.getLock_pwd() != null) {
                        pwdNo = authInfo.getLock_pwd().getPwd_no();
                    }
                    // The remark name and mobile are updated above, but refreshItemStates only
                    // writes them into views that are still empty.
                    refreshItemStates();
                }
            }
        });
    }

    private void resetItems() {
        // Same look as refreshItemStates when every flag is unset.
        pwdItem.setTextColor(R.color.gradient_red_light);
        pwdItem.setText(getString(R.string.add_pwd_title));
        fingerItem.setTextColor(R.color.gradient_red_light);
        fingerItem.setText(getString(R.string.add_fingerprint_title));
        // Only type 1 keys get an active card item. For other types it is greyed out, disabled,
        // without its arrow, and reads as not set.
        if (key.getType() == 1) {
            cardItem.setTextColor(R.color.gradient_red_light);
            cardItem.setText(getString(R.string.add_door_card_member_title));
        } else {// 非门锁管理员只有查看；
            cardItem.setTextColor(R.color.common_text_grey);
            cardItem.setEnabled(false);
            cardItem.setImgVisibility(View.GONE);
            cardItem.setText(getString(R.string.f2_card_has_not_set));
        }
    }

    private void refreshItemStates() {
        // The name is replaced only when empty, so a name the user is typing is not overwritten by
        // a late server reply.
        if (StringUtils.isEmpty(nameEdit.getText().toString())) {// 如果名字为空显示备注名
            nameEdit.setText(remarkName);
        }
        if (StringUtils.isEmpty(phoneView.getText().toString())) {
            phoneView.setText(mobile);
        }
        // Each item is black with "has set" text when its flag is "Y", and red with the add prompt
        // otherwise.
        if ("Y".equals(pwdSet)) {
            pwdItem.setTextColor(R.color.common_text_black);
            pwdItem.setText(getString(R.string.f2_pwd_has_set));
        } else {
            pwdItem.setTextColor(R.color.gradient_red_light);
            pwdItem.setText(getString(R.string.add_pwd_title));
        }
        if ("Y".equals(fingerSet)) {
            fingerItem.setTextColor(R.color.common_text_black);
            fingerItem.setText(getString(R.string.f2_finger_has_set));
        } else {
            fingerItem.setTextColor(R.color.gradient_red_light);
            fingerItem.setText(getString(R.string.add_fingerprint_title));
        }
        if (key.getType() == 1) {
            if ("Y".equals(cardSet)) {
                cardItem.setTextColor(R.color.common_text_black);
                cardItem.setText(getString(R.string.f2_card_has_set));
            } else {
                cardItem.setTextColor(R.color.gradient_red_light);
                cardItem.setText(getString(R.string.add_door_card_member_title));
            }
        } else {// 非门锁管理员只有查看；
            // For non-type-1 keys the card item is view-only whatever the flag says. Only its text
            // reflects cardSet.
            cardItem.setTextColor(R.color.common_text_grey);
            cardItem.setEnabled(false);
            cardItem.setImgVisibility(View.GONE);
            if (!"Y".equals(cardSet)) {
                cardItem.setText(getString(R.string.f2_card_has_not_set));
            } else {
                cardItem.setText(getString(R.string.f2_card_has_set));
            }
        }
    }

    // 修改成员的备注名
    private void saveName() {
        String name = nameEdit.getText().toString();
        // An empty name is rejected with a toast before any request, so clearing the field and
        // tapping away leaves the old name on the server.
        if (StringUtils.isEmpty(name)) {
            showToast(R.string.member_name_empty_dialog);
            return;
        }
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(ApiUrls.UPDATE_NAME_URL);
        // The name is sent as nickname with type "P" for the member in to_user_id.
        params.addBodyParameter("type", "P");
        params.addBodyParameter("nickname", name);
        params.addBodyParameter("to_user_id", userId);
        HttpClient.send(params, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse res = new ApiResponse(result);
                // A code of "HH0000", compared ignoring case, counts as success here as in every
                // server call in this screen. Success sets RESULT_OK so the caller knows something
                // changed, but the screen stays open.
                if ("HH0000".equalsIgnoreCase(res.getCode())) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                } else {
                    showToast(res.getMsg());
                }
            }

            @Override
            public void onFinished(String msg) {
                dismissProgressDialog();
                showToast(getString(R.string.wifi_exception));
            }
        });
    }

    // 确认删除
    private void confirmDelete() {
        // The progress dialog opened here stays up through every chained step. Each step's failure
        // branch closes it.
        showProgressDialogIntederminate(false);
        // The first flag that is "Y" decides where the chain starts. For example, pwdSet "N",
        // fingerSet "Y", cardSet "Y" starts at the fingerprint, and the card follows once that is
        // reported.
        if ("Y".equals(pwdSet)) {// 删除密码,密码的话有硬件删除的过程
            deletePasswordFlow();
        } else if ("Y".equals(fingerSet)) {// 删除指纹
            requestFingerDelete();
        } else if ("Y".equals(cardSet)) {// 删除门卡
            deleteDoorCardFlow();
        } else {// 直接删除成员，无须走硬件了
            deleteMember();
        }
    }

    /**
     * 蓝牙删除密码流程：
     * <p>
     * 服务器删除密码-->获取删除密码命令-->蓝牙下发删除命令-->向后台报告已删除的密码
     */
    private void deletePasswordFlow() {
        // Bluetooth is checked before the server call, so a member is never left with the password
        // removed on the server while the lock cannot be reached.
        if (!BleUtils.isBleEnabled(AppContext.getInstance())) {
            dismissProgressDialog();
            showGoPlusDialog(getString(R.string.ble_not_open_dialog));
        } else {
            RequestParams params = new RequestParams(ApiUrls.DELETE_PWD_URL);
            params.addBodyParameter("lock_id", key.getLockerId());
            // Removes the password by pwdNo on the server first. The lock commands are fetched
            // only after that succeeds.
            params.addBodyParameter("pwd_no", pwdNo);
            HttpClient.send(params, new HttpCallback() {

                @Override
                public void onSuccess(String result) {
                    ApiResponse res = new ApiResponse(result);
                    if ("HH0000".equalsIgnoreCase(res.getCode())) {
                        // The command list is requested with lock_id alone, not with the password
                        // number.
                        fetchPwdCommands();
                    } else {
                        dismissProgressDialog();
                        showToast(res.getMsg());
                    }
                }

                @Override
                public void onFinished(String msg) {
                    dismissProgressDialog();
                    showToast(getString(R.string.key_detail_name_error_network_exception));
                }
            });
        }
    }

    private void fetchPwdCommands() {
        RequestParams params = new RequestParams(ApiUrls.GET_PWD_COMMANDS_URL);
        params.addBodyParameter("lock_id", key.getLockerId());
        HttpClient.send(params, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                ApiResponse res = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(res.getCode())) {
                    try {
                        // No data array closes the dialog and ends the chain silently. An empty
                        // array still goes on to the BLE step with zero commands.
                        JSONArray array = res.getJson().getJSONArray("data");
                        if (array == null) {
                            dismissProgressDialog();
                            return;
                        }
                        // Maps each command id to its decoded bytes. A repeated id keeps only the
                        // last command.
                        Hashtable<String, byte[]> pwdMap = new Hashtable<>();
                        for (int i = 0; i < array.size(); i++) {
                            pwdMap.put(array.getJSONObject(i).getString("id"),
                                    DateUtils.parseCommand(array.getJSONObject(i).getString("command_val")));
                            LogUtils.d("密码 id = " + array.getJSONObject(i).getString("id") + "指令 = "
                                    + DateUtils.parseCommand(array.getJSONObject(i).getString("command_val")));
                        }
                        // Any parse error is only printed to the log, and the BLE step is not
                        // reached.
                        deletePwdsViaBle(pwdMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    dismissProgressDialog();
                    showToast(res.getMsg());
                }
            }

            @Override
            public void onFinished(String msg) {
                dismissProgressDialog();
                showToast(getString(R.string.key_detail_name_error_network_exception));
            }
        });
    }

    private void deletePwdsViaBle(final Hashtable<String, byte[]> pwdMap) {
        // Set before the thread starts, so the count is fixed when submitPwds compares it with the
        // acknowledged ids.
        pwdCommandCount = pwdMap.size();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A connect result of 0 means connected, 1 means the lock was not found, and any
                // other value is treated as a general init failure.
                int result = BleInterface.connect(key.getLockerType(), bleService, key);
                if (result == 0) {
                    final ArrayList<String> idList = new ArrayList<>();
                    // Inside this loop, key is the password id from the map, not the Key field.
                    // Commands go one at a time, each waiting for its own reply before the next is
                    // sent.
                    for (final String key : pwdMap.keySet()) {
                        final SyncWaiter waiter = new SyncWaiter();
                        BleInterface.send(bleService, pwdMap.get(key), new BleCallback() {
                            @Override
                            public void onDataReceived(String mac, byte[] data) {
                                BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                                // Either reply type 0x200E or 0x2005 settles the wait, and status
                                // 0 means success. Other notifications are ignored, so the wait
                                // continues.
                                if (ack != null && (ack.getCmdType() == 0x200E || ack.getCmdType() == 0x2005)) {
                                    waiter.setResult(ack.getStatus() == 0);
                                }
                            }

                            @Override
                            public void onSendFinish(int result) {
                                // A nonzero send result fails the wait at once instead of letting
                                // it run to the timeout.
                                if (result != 0) {
                                    waiter.setResult(false);
                                }
                            }
                        });
                        int waitResult = waiter.await(30000);
                        // Only a wait result of 0 adds the id. A failed or timed-out command
                        // closes the dialog, but the loop still tries the remaining ids.
                        if (waitResult == 0) {
                            idList.add(key);
                            LogUtils.d("id " + key + " 密码添加列表成功");
                        } else {
                            dismissProgressDialog();
                            LogUtils.d("id " + key + " 密码添加列表失败");
                        }
                    }
                    // Called on this worker thread, with only the ids the lock confirmed.
                    submitPwds(idList);// 向后台报告删除那些密码了
                } else if (result == 1) {
                    dismissProgressDialog();
                    LogUtils.d("删除长期密码失败-无法找到该门锁");
                    // If Bluetooth was turned off meanwhile, checkBleEnabled shows its own dialog,
                    // and the connection error is not shown.
                    if (!checkBleEnabled()) return;
                    showDelayedDialog(getString(R.string.ble_error_not_found_device));
                } else {
                    dismissProgressDialog();
                    LogUtils.d("删除长期密码失败-其它异常");
                    if (!checkBleEnabled()) return;
                    showDelayedDialog(getString(R.string.ble_error_init_failed));
                }
            }
        }).start();
    }

    private void submitPwds(ArrayList<String> idList) {
        // With an empty list, for example when every BLE send failed, no request is made, the
        // chain does not go on to fingerprint, card or member, and a failure dialog is shown.
        if (idList.size() > 0) {
            String ids = "";
            for (String id : idList) {
                ids += (id + ",");
            }
            // Ids are joined with commas and the trailing comma is dropped. For example, ["7","9"]
            // builds "7,9," and then becomes "7,9".
            ids = ids.substring(0, ids.length() - 1);
            if (TextUtils.isEmpty(ids)) return;
            // For example, 3 commands with 2 acknowledged gives false. The 2 ids are still
            // reported, then the failure dialog shows and the chain stops.
            final boolean allDeleted = idList.size() == pwdCommandCount;
            RequestParams params = new RequestParams(ApiUrls.REPORT_PWD_DELETED);
            params.addBodyParameter("pwd_ids", ids);
            HttpClient.send(params, new HttpCallback() {

                @Override
                public void onSuccess(String result) {
                    ApiResponse res = new ApiResponse(result);
                    if ("HH0000".equalsIgnoreCase(res.getCode())) {
                        if (!allDeleted) {
                            dismissProgressDialog();
                            showGoPlusDialog(getString(R.string.ble_error_failed));
                            return;
                        }
                        // Marked "N" so a rerun of the chain would not try the password again. The
                        // next "Y" flag is then handled in the same order as confirmDelete.
                        pwdSet = "N";
                        if ("Y".equals(fingerSet)) {// 删除指纹
                            requestFingerDelete();
                        } else if ("Y".equals(cardSet)) {// 删除门卡
                            deleteDoorCardFlow();
                        } else {// 直接删除成员，无须走硬件了
                            deleteMember();
                        }
                    } else {
                        dismissProgressDialog();
                        showToast(res.getMsg());
                    }
                }

                @Override
                public void onFinished(String msg) {
                    dismissProgressDialog();
                    showToast(getString(R.string.key_detail_name_error_network_exception));
                }
            });
        } else {
            dismissProgressDialog();
            showDelayedDialog(getString(R.string.ble_error_failed));
        }
    }

    private void requestFingerDelete() {
        if (!BleUtils.isBleEnabled(AppContext.getInstance())) {
            dismissProgressDialog();
            showGoPlusDialog(getString(R.string.ble_not_open_dialog));
        } else {
            Map<String, String> params = new HashMap<>();
            // Queries by key id, with the fingerprint id as device_id and op_type 1.
            params.put("lock_id", key.getKeyId());
            params.put("op_type", "1");
            params.put("device_id", fingerId);
            cn.lorbevio.locker.api.http.HttpClient.get(ApiUrls.GET_FINGER_DELETE_URL, params, new ApiCallback<ApiResult>() {
                @Override
                public void onError(String errorMsg) {
                    dismissProgressDialog();
                    showToast(errorMsg);
                }

                @Override
                public void onSuccess(Response<ApiResult> response) {
                    ApiResult result = response.body();
                    Gson gson = JsonUtils.getGson();
                    CommandBean cmdBean = gson.fromJson(gson.toJson(result.getData()), CommandBean.class);
                    if (cmdBean != null) {
                        // Both fields must be set before deleteFingerViaBle starts its thread,
                        // because the thread and the later report read them.
                        commandBytes = DateUtils.parseCommand(cmdBean.getCommand_val());
                        commandDeviceId = cmdBean.getDevice_id();
                        deleteFingerViaBle();
                    } else {
                        // A missing command ends the chain with the fingerprint failure dialog.
                        dismissProgressDialog();
                        showGoPlusDialog(getString(R.string.finger_delete_fail));
                    }
                }
            });
        }
    }

    /**
     * 蓝牙删除指纹流程
     */
    private void deleteFingerViaBle() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Besides 0 (connected) and 1 (not found), result 3 is reported as the
                // notification-setup failure. Every other value counts as a failed connection.
                int result = BleInterface.connect(key.getLockerType(), bleService, key);
                if (result == 0) {
                    final SyncWaiter waiter = new SyncWaiter();
                    // Reset before send, so no earlier result is left in this fresh waiter.
                    waiter.reset();
                    BleInterface.send(bleService, commandBytes, new BleCallback() {
                        @Override
                        public void onDataReceived(String mac, byte[] data) {
                            BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                            // Only an DeleteFingerAck settles the wait. On status 0 the server
                            // report runs from this callback, and that report moves the chain on.
                            if (ack instanceof DeleteFingerAck) {
                                if (ack.getStatus() == 0) {
                                    ToastUtils.show("删除指纹成功");
                                    reportFingerDeleted();// 指纹删除成功后向后台汇报
                                } else {
                                    ToastUtils.show(
                                            "删除指纹失败 门锁应答解析失败" + BleCmd.setOpCardResult(0));
                                    showDelayedDialog(getString(R.string.finger_delete_fail));
                                    dismissProgressDialog();
                                }
                                waiter.setResult(ack.getStatus() == 0);
                            }
                        }
                    });
                    // No onSendFinish is given here, so a send that never gets an
                    // DeleteFingerAck shows up only as this 30000 ms timeout.
                    int waitResult = waiter.await(30000);
                    // Only a result of 1 shows the failure here. A nonzero status has already
                    // shown its dialog inside the callback.
                    if (waitResult == 1) {
                        ToastUtils.show("发送删除指纹指令失败 " + BleCmd.setOpCardResult(0));
                        dismissProgressDialog();
                        showDelayedDialog(getString(R.string.finger_delete_fail));
                    }
                } else if (result == 1) {
                    dismissProgressDialog();
                    showDelayedDialog(getString(R.string.ble_error_not_found_device));
                    ToastUtils.show("删除指纹失败-无法找到该门锁");
                } else if (result == 3) {
                    dismissProgressDialog();
                    showDelayedDialog(getString(R.string.ble_error_init_failed));
                    ToastUtils.show("删除指纹失败-设置通知失败");
                } else {
                    dismissProgressDialog();
                    showDelayedDialog(getString(R.string.ble_error_failed));
                    ToastUtils.show("删除指纹失败-连接失败");
                }
            }
        }).start();
    }

    /**
     * 指纹删除成功后向后台汇报，之后继续删除门卡或成员
     */
    private void reportFingerDeleted() {
        // Sends the device id returned with the delete command, not fingerId.
        RequestParams params = new RequestParams(ApiUrls.REPORT_DEVICE_DELETE_URL);
        params.addBodyParameter("device_id", commandDeviceId);
        HttpClient.send(params, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                ApiResponse res = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(res.getCode())) {
                    // The fingerprint is marked gone, then the card is deleted next if set,
                    // otherwise the member record.
                    fingerSet = "N";
                    if ("Y".equals(cardSet)) {// 删除门卡
                        deleteDoorCardFlow();
                    } else {// 直接删除成员，无须走硬件了
                        deleteMember();
                    }
                } else {
                    dismissProgressDialog();
                    showToast(res.getMsg());
                }
            }

            @Override
            public void onFinished(String msg) {
                dismissProgressDialog();
                // Unlike the other steps, this shows the message passed to onFinished.
                showToast(msg);
            }
        });
    }

    /**
     * 蓝牙删除门卡
     */
    private void deleteCardViaBle() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The connect results are read the same way as in deleteFingerViaBle: 0 connected,
                // 1 not found, 3 notification setup failed, anything else a connection failure.
                int result = BleInterface.connect(key.getLockerType(), bleService, key);
                if (result == 0) {

                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.reset();
                    BleInterface.send(bleService, commandBytes, new BleCallback() {
                        @Override
                        public void onDataReceived(String mac, byte[] data) {
                            BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                            if (ack != null) {
                                LogUtils.d("ack = " + ack + "\nack.getCmdType() = " + Integer.toHexString(ack.getCmdType())
                                        + "\nack.getStatus() = " + ack.getStatus());
                            }

                            // Only a BleAckDelateDoorAck settles the waiter. Status 0 reports the
                            // deletion; any other status fails through the dialog after the wait.
                            // Other notifications, including ones that fail to parse, are ignored.
                            if (ack != null && ack instanceof BleAckDelateDoorAck && ack.getStatus() == 0) {
                                reportDoorCardDeleted();
                                waiter.setResult(ack.getStatus() == 0 ? true : false);
                                return;
                            }
                            if (!(ack instanceof BleAckDelateDoorAck)) return;
                            LogUtils.d("删除门卡失败 = " + BleCmd.setOpCardResult(0));
                            waiter.setResult(false);
                        }
                    });
                    int waitResult = waiter.await(30000);
                    // Any nonzero wait result shows the card delete error. On success,
                    // reportDoorCardDeleted was already called from the callback.
                    if (waitResult != 0) {
                        dismissProgressDialog();
                        showDelayedDialog(getString(R.string.del_f1s_door_card_error_dialog));
                    }
                } else if (result == 1) {
                    dismissProgressDialog();
                    showDelayedDialog(getString(R.string.ble_error_not_found_device));
                    ToastUtils.show("删除门卡失败-无法找到该门锁");
                } else if (result == 3) {
                    dismissProgressDialog();
                    showDelayedDialog(getString(R.string.ble_error_init_failed));
                    ToastUtils.show("删除门卡失败-设置通知失败");
                } else {
                    dismissProgressDialog();
                    showDelayedDialog(getString(R.string.ble_error_failed));
                    ToastUtils.show("删除门卡失败-连接失败");
                }
            }
        }).start();
    }

    /**
     * Returns whether Bluetooth is on. When it is off, it also queues the Bluetooth-off dialog, so
     * callers just return on false.
     */
    private boolean checkBleEnabled() {
        if (BleUtils.isBleEnabled(AppContext.getInstance())) {
            return true;
        } else {
            showDelayedDialog(getString(R.string.ble_not_open_dialog));
            return false;
        }
    }

    /**
     * 删除成员
     */
    public void deleteMember() {
        RequestParams params = new RequestParams(ApiUrls.DELETE_MEMBER_URL);
        params.addBodyParameter("lock_id", key.getLockerId());
        // Removes the member from the lock on the server with op_type 1. This is the last step of
        // every deletion chain.
        params.addBodyParameter("op_type", "1");
        params.addBodyParameter("rcv_id", userId);
        HttpClient.send(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse apiResponse = new ApiResponse(result);

                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    // Success finishes the screen with RESULT_OK so the member list can refresh.
                    // The toast is shown after finish is called.
                    finish();
                    showToast(getString(R.string.personal_setting_delete_lock_name_succ));
                } else {
                    dismissProgressDialog();
                    showToast(apiResponse.getMsg());
                }
            }

            @Override
            public void onFinished(String msg) {
                dismissProgressDialog();
                showToast(getString(R.string.delete_member_net_error));
            }
        });
    }

    /**
     * 门卡删除流程：
     * <p>
     * 获取删除门卡命令-->蓝牙删除门卡-->向后台汇报已删除门卡-->删除成员
     */
    public void deleteDoorCardFlow() {
        if (!BleUtils.isBleEnabled(AppContext.getInstance())) {
            dismissProgressDialog();
            showGoPlusDialog(getString(R.string.ble_not_open_dialog));
        } else {
            // The progress dialog is shown again because this step can also be reached directly
            // from confirmDelete.
            showProgressDialogIntederminate(false);
            RequestParams params = new RequestParams(ApiUrls.GET_DOOR_CARD_DELETE_URL);
            params.addBodyParameter("lock_id", key.getLockerId());
            params.addBodyParameter("op_type", "1");
            params.addBodyParameter("device_id", doorCardId);
            HttpClient.send(params, new HttpCallback() {

                @Override
                public void onSuccess(String result) {
                    ApiResponse res = new ApiResponse(result);
                    if ("HH0000".equalsIgnoreCase(res.getCode())) {
                        JSONObject object = res.getJson().getJSONObject("data");
                        // The response's data object supplies the command under del_command and
                        // the device id to report back. Both are stored in fields for the BLE
                        // thread and the report.
                        commandBytes = DateUtils.parseCommand(object.getString("del_command"));
                        cardDeviceId = object.getString("device_id");
                        // deleteCardViaBle starts its own worker thread, so this thread only hands
                        // off to it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                deleteCardViaBle();
                            }
                        }).start();
                    } else {
                        dismissProgressDialog();
                        showToast(res.getMsg());
                    }
                }

                @Override
                public void onFinished(String msg) {
                    dismissProgressDialog();
                    showToast(getString(R.string.key_detail_name_error_network_exception));
                }
            });
        }
    }

    public void reportDoorCardDeleted() {
        RequestParams params = new RequestParams(ApiUrls.REPORT_DEVICE_DELETE_URL);
        params.addBodyParameter("device_id", cardDeviceId);
        HttpClient.send(params, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                // The dialog is closed on any response, so on success deleteMember runs without
                // the progress dialog.
                dismissProgressDialog();
                ApiResponse res = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(res.getCode())) {
                    // The card is marked gone before the member record is removed.
                    cardSet = "N";
                    deleteMember();
                } else {
                    dismissProgressDialog();
                    showToast(res.getMsg());
                }
            }

            @Override
            public void onFinished(String msg) {
                dismissProgressDialog();
                showToast(getString(R.string.key_detail_name_error_network_exception));
            }
        });
    }

    // 点击输入框以外的地方时取消输入框的焦点
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked against the focused field. Other actions skip to the window
        // dispatch below.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null && v instanceof EditText) {
                int[] l = {0, 0};
                v.getLocationInWindow(l);
                // The field's bounds come from its window location plus its size. A touch strictly
                // inside them passes through unchanged.
                int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
                if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
                    // 点击EditText的事件，忽略它。
                    return super.dispatchTouchEvent(ev);
                }
                // Making the field unfocusable drops its focus, which triggers focusListener and
                // so saveName. Focusable-in-touch-mode is restored so the next tap can focus it
                // again. The touch itself is consumed.
                v.setFocusable(false);
                v.setFocusableInTouchMode(true);
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        // If no view in the window handled the event, the activity's own onTouchEvent gets it.
        return onTouchEvent(ev);
    }
}
