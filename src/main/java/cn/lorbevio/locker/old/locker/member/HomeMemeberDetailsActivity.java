/*
 * Shows one lock member's phone number and editable nickname, and sends either a nickname edit or
 * a removal of that member to the server. onCreate copies the values from the Bundle stored under
 * the intent extra "extra" into fields, and only then runs init, which wires the save and delete
 * buttons. Saving posts to Urls.DOOR_NICK_EDIT and is answered by mCallback. Deleting first asks
 * for confirmation, then posts to Urls.DISTRIBUTION_KEY and is answered by mDelateMemeberCallback,
 * which passes result 3 and the key id back to the caller before finishing.
 */
package cn.lorbevio.locker.old.locker.member;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.old.widget.dialog.GoPlusDialog;
import cn.lorbevio.locker.old.widget.dialog.GoPlusDialogUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.afollestad.materialdialogs.DialogAction;

import org.xutils.http.RequestParams;

public class HomeMemeberDetailsActivity extends OldBaseActivity {
	private TextView mPhoneTextView;
	private View mSaveSubmit;
	private View mDelete;
	private EditText mLockerComment;

	/**
	 * Values filled from the start bundle: mKeyId is only echoed back after a deletion, Id is the
	 * member sent as to_user_id or rcv_id, and LockId, read under the literal key
	 * "PARAM_LOCKER_ID", names the lock in both requests.
	 */
	private String mKeyId;
	private String mPhone;
	private String LockId;
	private String Id;
	private String mraLockerName;
	private String name;

	/**
	 * Keys of the "extra" bundle that onCreate reads.
	 */
	public static final String KEY_ID = "ID";
	public static final String LOCK_MOBILE = "LOCK_MOBILE";
	public static final String LOCK_NAME = "LOCK_NAME";
	public static final String LOCK_ID = "lock_id";
	public static final String RA_NAME = "re_name";
	public static final String NAME = "NAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_memeber_details);
		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("extra");
		if (bundle != null) {
			mKeyId = bundle.getString(KEY_ID);
			mPhone = bundle.getString(LOCK_MOBILE);
			Id = bundle.getString(LOCK_ID);
			LockId = bundle.getString("PARAM_LOCKER_ID");
			mraLockerName = bundle.getString(RA_NAME);
			name = bundle.getString(NAME);
		} else {
			// Without the bundle, init is skipped, so the layout is shown but no button gets a
			// click listener.
			return;
		}
		init();
	}

	public void init() {
		setTitle(getString(R.string.home_memeber_details));
		mPhoneTextView = (TextView) findViewById(R.id.phone);
		mPhoneTextView.setText(mPhone);
		mSaveSubmit = findViewById(R.id.save_submit);
		mDelete = findViewById(R.id.delete);
		mLockerComment = (EditText) findViewById(R.id.lock_comment);
		mSaveSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveComment();
			}
		});
		mDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StatisticUtil.onEvent(StatisticsUtils.click_f1_manager_delete_member, null);
				showDeleteDialog();
			}
		});
		// The field shows re_name whenever it is not null, even when it is empty, and falls back
		// to NAME only for null; the delete dialog instead treats an empty re_name as missing.
		if (mraLockerName == null) {
			mLockerComment.setText(name);
		} else {
			mLockerComment.setText(mraLockerName);
		}

	}

	private void showDeleteDialog() {
		// Null or empty re_name both fall back to NAME, e.g. re_name "" with NAME "A" puts "A"
		// into the confirmation text.
		String memberName = StringUtils.isEmpty(mraLockerName) ? name : mraLockerName;
		DialogUtils dialogUtils = new DialogUtils(this);
		dialogUtils.content(getString(R.string.dispatch_member_delete_tips, memberName));
		dialogUtils.negativeText(R.string.cancel);
		dialogUtils.positiveText(R.string.ok);
		dialogUtils.onPositive(new DialogUtils.ButtonCallback() {
			@Override
			public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
				deleteMemeber();
				return true;
			}
		});
		dialogUtils.show();
	}

	/**
	 * Handles the nickname edit reply. Return code HH0000, in any case, shows a success dialog and
	 * closes the screen when it is dismissed. U08144 or U08145 show the server message in a
	 * one-button dialog whose positive button closes the screen. Any other code shows the server
	 * message and keeps the screen open.
	 */
	private HttpCallback mCallback = new HttpCallback() {

		@Override
		public void onSuccess(String result) {
			dismissProgressDialog();
			Response resp = new Response(result);
			String returnCode = resp.getReturnCode();
			final String errorMsg = resp.getErrorMsg();
			if ("HH0000".equalsIgnoreCase(returnCode)) {
				showDialog("修改成功！").setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
			} else if ("U08144".equals(returnCode) || "U08145".equals(returnCode)) {
				showGoPlusDialog("", errorMsg, "确定", "", new GoPlusDialogUtils.DialogCallback() {
					@Override
					public boolean onClick(@NonNull GoPlusDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
						if (which == DialogAction.POSITIVE) {
							dialog.dismiss();
							finish();
							return true;
						}
						return false;
					}
				}, false);
			} else {
				dismissProgressDialog();
				showDialog(resp.getErrorMsg());
			}
		}

		// Reports a network problem and leaves the screen open so the user can retry.
		@Override
		public void onFinished(String result) {
			dismissProgressDialog();
			showDialog("请检查网络是否畅通！");
		}
	};

	/**
	 * Sends the current text of the nickname field, not the value it was loaded with, together
	 * with type P, the member id and the lock id; the progress dialog is shown first because both
	 * callback paths dismiss it.
	 */
	public void saveComment() {
		showProgressDialogIntederminate(false);
		RequestParams request = new RequestParams(Urls.DOOR_NICK_EDIT);
		request.addQueryStringParameter("type", "P");
		request.addQueryStringParameter("nickname", mLockerComment.getText().toString());
		request.addQueryStringParameter("to_user_id", Id);
		request.addQueryStringParameter("lock_id", LockId);
		NetworkHttps.postHttpRequest(request, mCallback);
	}

	/**
	 * Asks the key distribution endpoint, with op_type 1, to act on member Id for lock LockId; the
	 * reply is handled by mDelateMemeberCallback.
	 */
	public void deleteMemeber() {
		showProgressDialogIntederminate(false);
		RequestParams request = new RequestParams(Urls.DISTRIBUTION_KEY);
		request.addQueryStringParameter("lock_id", LockId);
		request.addQueryStringParameter("op_type", "1");
		request.addQueryStringParameter("rcv_id", Id);
		NetworkHttps.postHttpRequest(request, mDelateMemeberCallback);
	}

	private HttpCallback mDelateMemeberCallback = new HttpCallback() {
		@Override
		public void onFinished(String result) {
			dismissProgressDialog();
			showDialog("删除失败，请检查网络是否畅通");
		}

		@Override
		public void onSuccess(String result) {
			dismissProgressDialog();
			Response resp = new Response(result);
			boolean isSuccess = "HH0000".equalsIgnoreCase(resp.getReturnCode());
			if (isSuccess) {
				// The result is set and the activity finished only once the success dialog is
				// dismissed, so the caller receives extra result=3 together with this member's
				// keyId.
				showDialog("删除成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Intent intent = new Intent();
						intent.putExtra("result", 3);
						intent.putExtra("keyId", mKeyId);
						Logger.debug("********************************" + mKeyId);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			} else {
				dismissProgressDialog();
				showDialog(resp.getErrorMsg());
			}
		}
	};

}
