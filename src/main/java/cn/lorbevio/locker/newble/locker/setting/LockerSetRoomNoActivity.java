/*
 * Lets the user edit the room code of one stored key and save it to the server. onCreate looks up
 * the key through KeyManager using the PARAM_KEY_ID extra. Only when that key exists does it wire
 * the input and the save button. Saving posts lock_id and room_code to ApiUrls.MODIFY_LOCK. On
 * return code HH0000, requestCallback writes the trimmed code back into the key, persists it
 * through KeyManager and sets the LockerListActivity.KEY_UPDATE preference before the screen
 * closes.
 */
package cn.lorbevio.locker.newble.locker.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.setting.SettingConfig;

import org.xutils.http.RequestParams;

public class LockerSetRoomNoActivity extends BaseActivity {
	EditText roomCodeInput;
	View saveButton;
	private Key key;
	private String lockId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newble_locker_set_room_no);
		setTitle(R.string.locker_title_set_room_no);
		Bundle bundle = getExtra();
		if (bundle != null) {
			this.lockId = bundle.getString("PARAM_KEY_ID", null);
		}
		// With no id or no matching key, initViews is skipped, so the layout shows but the save
		// button has no listener and the fields stay null.
		if (!TextUtils.isEmpty(this.lockId)) {
			this.key = KeyManager.getInstance().getKey(this.lockId);
			if (this.key != null) {
				initViews();
			}
		}
	}

	private void initViews() {
		this.roomCodeInput = (EditText) findViewById(R.id.lock_comment);
		this.saveButton = findViewById(R.id.save);
		this.saveButton.setOnClickListener(this.saveClickListener);
		this.roomCodeInput.setText(key.getRoomCode());
	}

	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disables the button for one second, so taps within that second cannot send a second
			// modify request.
			saveButton.setClickable(false);
			postDelayed(
					new Runnable() {
						@Override
						public void run() {
							saveButton.setClickable(true);
						}
					}, 1000
			);
			String roomCode = roomCodeInput.getText().toString();
			// An empty room code shows the tip dialog and sends nothing.
			if (StringUtils.isEmpty(roomCode)) {
				showDialog(getString(R.string.locker_set_room_no_tip));
			} else {
				showProgressDialogIntederminate(false);
				String url = ApiUrls.MODIFY_LOCK;
				RequestParams params = new RequestParams(url);
				params.addBodyParameter("op_type", "3");
				params.addBodyParameter("lock_id", LockerSetRoomNoActivity.this.lockId);
				// The server receives the text as typed, while the local key later stores it
				// trimmed.
				params.addBodyParameter("room_code", roomCode);
				HttpClient.request(params, requestCallback);
			}
		}
	};
	private HttpCallback requestCallback = new HttpCallback() {

		@Override
		public void onFinished(String response) {
			// Shows the network-error dialog; the stored key is not changed on this path.
			dismissProgressDialog();
			showErrorDialog(getString(R.string.key_detail_name_error_network_exception));
		}

		@Override
		public void onSuccess(String response) {
			dismissProgressDialog();
			ApiResponse apiResponse = new ApiResponse(response);
			// Only this return code updates the local key; any other code shows the server's error
			// message and leaves the key as it was.
			if ("HH0000".equalsIgnoreCase(apiResponse.getReturnCode())) {
				showDialog(getString(R.string.personal_setting_change_lock_name_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Closing the success dialog schedules finish after
						// SettingConfig.DISMISS_DELAY rather than closing at once.
						postDelayed(
								new Runnable() {
									@Override
									public void run() {
										finish();
									}
								}, SettingConfig.DISMISS_DELAY
						);
					}
				});
				if (LockerSetRoomNoActivity.this.roomCodeInput.getText().toString() != null) {
					LockerSetRoomNoActivity.this.key.setRoomCode(LockerSetRoomNoActivity.this.roomCodeInput.getText().toString().trim());
					KeyManager.getInstance().updateKey(LockerSetRoomNoActivity.this.key);
					// The same preference flag that NewLockerSettingActivity sets after deleting a
					// key.
					PreferenceUtils.put("LockerListActivity.KEY_UPDATE", 1);
				}
			} else {
				dismissProgressDialog();
				showErrorDialog(apiResponse.getErrorMsg());
			}
		}
	};
}
