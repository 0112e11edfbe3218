/*
 * Shows the Wi-Fi setup guide for one key and leads into InstallWifiActivity. onCreate reads
 * PARAM_KEY_ID from the "extra" bundle and looks the Key up in KeyManager; only when that yields a
 * key does init() set the title, pick one of two instruction layouts by locker type, and wire the
 * confirm button. Without a key the screen keeps its bare layout and the confirm button gets no
 * listener.
 */
package cn.lorbevio.locker.old.locker.wifi;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.old.utils.NetworkUtils;
import cn.lorbevio.locker.old.utils.PermissionUtil;
import cn.lorbevio.base.utils.PlatformUtils;

public class WifilLeadPageActivity extends OldBaseActivity {

	private View mConfirm;
	private Key mKey;
	private String mKeyId;
	private LinearLayout	 mNotF1sSetWiFiLayout;
	private LinearLayout mF1sSetWiFiLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_lead);
		Bundle bundle = getIntent().getBundleExtra("extra");
		if (bundle != null) {
			mKeyId =  bundle.getString("PARAM_KEY_ID");
		}
		// A missing bundle or empty id skips the lookup, so mKey stays null and init() is not run.
		if (!TextUtils.isEmpty(mKeyId)) {
			mKey = KeyManager.getInstance().getKeyById(mKeyId);
		}
		if (mKey != null) {
			init();
		}
	}
	public void init(){
		setTitle(getString(R.string.activity_wifi_lead_title));
		
		mNotF1sSetWiFiLayout = (LinearLayout) findViewById(R.id.txt_activity_wifi_lead_not_f1s);
		mF1sSetWiFiLayout = (LinearLayout) findViewById(R.id.txt_activity_wifi_lead_f1s);
		// F1S lockers see the F1S instructions layout and every other type sees the other one;
		// exactly one of the two is visible.
		if (mKey.getLockerType()==Constants.LOCKER_TYPE_F1S) {
			mNotF1sSetWiFiLayout.setVisibility(View.GONE);
			mF1sSetWiFiLayout.setVisibility(View.VISIBLE);
		}else {
			mNotF1sSetWiFiLayout.setVisibility(View.VISIBLE);
			mF1sSetWiFiLayout.setVisibility(View.GONE);
		}
		mConfirm = findViewById(R.id.confirm);
		mConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The key id is forwarded under the same PARAM_KEY_ID name it arrived with.
				bundle.putString("PARAM_KEY_ID", mKeyId);
				// For type 0x15 a click moves on to InstallWifiActivity only once checkInput()
				// passes, and this page stays open, so the user can fix a failed check and tap again.
				if (mKey.getLockerType()==Constants.LOCKER_TYPE_F1S) {
					if (checkInput()) {
						PlatformUtils.startActivity(WifilLeadPageActivity.this, InstallWifiActivity.class,bundle);
					}
				}else {
				// Other types go on with no checks, and this page finishes so Back does not return
				// to it.
				PlatformUtils.startActivity(WifilLeadPageActivity.this, InstallWifiActivity.class,bundle);
				WifilLeadPageActivity.this.finish();
				}
			}
		});
	}
	/**
	 * Checks the network first, then isBluetoothOpened; only the first failure's message is shown
	 * in a dialog, and false keeps the caller from starting the next screen.
	 */
	private boolean checkInput() {
		String alert = null;
		if (!NetworkUtils.isNetworkAvailable(WifilLeadPageActivity.this)) {
			alert = getString(R.string.network_not_connected);
		} else if (!PermissionUtil.isBluetoothOpened(WifilLeadPageActivity.this)) {
			alert = getString(R.string.location_service_not_open);
		}
		if (alert != null) {
			showDialog(alert);
			return false;
		}
		return true;
	}
	
}
