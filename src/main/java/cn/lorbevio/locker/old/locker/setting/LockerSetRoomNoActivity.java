/*
 * Lets the user edit the room code of one stored key and send it to the server. The key id comes
 * from the launch extras and is looked up in KeyManager, and the form is wired only when that key
 * is found. Saving posts the new code. On a success return code the local Key is updated and saved
 * through KeyManager, and a list-update flag is set before the screen closes.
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
import cn.lorbevio.base.utils.StringUtils;

import org.xutils.http.RequestParams;

public class LockerSetRoomNoActivity extends OldBaseActivity {
	private String mKeyId;
	private Key mKey;
	EditText mRoomCodeEdit;
	View mSave;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locker_setting_room);
		setTitle(R.string.mine_room);
		
		Bundle bundle = getExtra();
		if(bundle != null){
			mKeyId = bundle.getString("PARAM_KEY_ID", null);
		}
		// With no id, or no matching key, init() never runs, so the save button gets no listener
		// and the field stays empty.
		if(!TextUtils.isEmpty(mKeyId)){
			mKey = KeyManager.getInstance().getKeyById(mKeyId);
			if(mKey != null){
				init();	
			}
		}
	}
	
	private void init() {
		mRoomCodeEdit = (EditText) findViewById(R.id.edit_room_no);
		mSave = findViewById(R.id.btn_save);
		
		mSave.setOnClickListener(mSaveClickListener);
		mRoomCodeEdit.setText(mKey.getRoomCode());
	}

	private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disables the button for 1000 ms so a quick double tap cannot post the update twice;
			// the re-enable is scheduled first, so it still runs when validation fails below.
			mSave.setClickable(false);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					mSave.setClickable(true);
				}
			}, 1000);
			String roomCode = mRoomCodeEdit.getText().toString();
			// An empty code stops here with a dialog, before any progress dialog is shown or
			// request is made.
			if(StringUtils.isEmpty(roomCode)){
				showDialog(getString(R.string.key_removal_no_empty));
				return;
			}
			showProgressDialogIntederminate(false);
			String url = Urls.UPDATE_LOCK_INFO;
			RequestParams params = new RequestParams(url);
			// The operation type goes in the body, while the lock id and the untrimmed room code
			// go in the query string.
			params.addBodyParameter("op_type", "3");
			params.addQueryStringParameter("lock_id", mKeyId);
			params.addQueryStringParameter("room_code", roomCode);
			NetworkHttps.postHttpRequest(params, mSaveCallback);
		}
	};
	private HttpCallback mSaveCallback = new HttpCallback(){

		@Override
		public void onFinished(String res) {
			dismissProgressDialog();
			showErrorDialog(getString(R.string.network_error));
		}

		@Override
		public void onSuccess(String res) {
			dismissProgressDialog();
			Response response = new Response(res);
			// Only the return code HH0000, compared ignoring case, counts as success; any other
			// code shows the server's error message instead.
			if("HH0000".equalsIgnoreCase(response.getReturnCode())){
				showDialog(getString(R.string.json_success)).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The screen closes ANIMATION_DURATION ms after the user dismisses the
						// success dialog, not when the dialog first appears.
						postDelayed(new Runnable() {
	                        @Override
	                        public void run()
	                        {
	                        	finish();
	                        }

	                    }, AppSettingConstant.ANIMATION_DURATION);
					}
				});
				// The cached key stores the trimmed text, so a code sent as " 101 " is kept
				// locally as "101". KEY_UPDATE is the same flag NewLockerSettingActivity sets to 1
				// after deleting a key.
				if(mRoomCodeEdit.getText() != null){
					mKey.setRoomCode(mRoomCodeEdit.getText().toString().trim());
					KeyManager.getInstance().updateKey(mKey);
					PreferenceUtils.setInt("LockerListActivity.KEY_UPDATE", 1);
				}
			}else{
				dismissProgressDialog();
				showErrorDialog(response.getErrorMsg());
			}
		}
		
	};
}
