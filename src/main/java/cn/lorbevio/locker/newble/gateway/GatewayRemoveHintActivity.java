/*
 * Opens the gateway removal form from a confirm button and closes as soon as that form returns.
 * The form's bundle is the one this screen was started with.
 */
package cn.lorbevio.locker.newble.gateway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;

/**
 * Tells what removing a gateway means before the removal form opens; the form's RESULT_OK is
 * passed back to the gateway page.
 */
public class GatewayRemoveHintActivity extends BaseActivity {
	
	private View confirmButton;
	
	public void initViews() {
		confirmButton = findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 1 is the only one this screen starts, so onActivityResult does not
				// check it.
				ActivityUtils.startActivityForResult(GatewayRemoveHintActivity.this, GatewayRemoveActivity.class, getIntent()
						.getBundleExtra("extra"), 1);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
		}
		// Runs on every result, including a cancelled form, so backing out of removal also leaves
		// this hint.
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_remove_hint);
		setTitle(R.string.gateway_remove);
		// Must follow setContentView, since findViewById needs the inflated layout.
		initViews();
	}
}
