/*
 * Manages the test-unlock switch, the test-unlock count and the UI-version switch, keeping
 * preferences and the static fields of SettingConfig in step. initViews reloads the test-unlock
 * values from preferences. The test-unlock switch and the count dialog then write each change to
 * both places. The UI switch asks for confirmation: confirming stores the choice and restarts into
 * SplashActivity, while declining or cancelling puts the switch back.
 */
package cn.lorbevio.locker.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.main.SplashActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class SettingMoreActivity extends BaseActivity{

	private SwitchButton useFirstUiSwitch;
	/**
	 * Set just before the code reverts the UI switch, so the listener skips the one callback that
	 * revert fires and then clears the flag.
	 */
	private boolean ignoreSwitchChange = false;
	private SwitchButton testUnlockSwitch;
	private TextView testUnlockCountView;
	private View testUnlockView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_module_switch_setting);
		setTitle(R.string.personal_center_activity_prefer_setting);
		initViews();
	}

	private void initViews() {
		testUnlockView = findViewById(R.id.test_unlock);
		testUnlockSwitch = (SwitchButton) findViewById(R.id.test_unlock_switch);
		// Reads and writes of these two settings must use the same literal preference keys, or the
		// stored value and the static field drift apart.
		SettingConfig.ENABLE_REDO_TEST = PreferenceUtils.get("AppSettingConstant.PARAM_TEST_UNLOCK_STATUS", false);
		testUnlockSwitch.setChecked(SettingConfig.ENABLE_REDO_TEST);
		testUnlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceUtils.put("AppSettingConstant.PARAM_TEST_UNLOCK_STATUS", isChecked);
				SettingConfig.ENABLE_REDO_TEST = isChecked;
			}
		});
		ViewUtils.setRippleColor(testUnlockView, getResources().getColor(R.color.ripple_color));
		testUnlockView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count dialog opens only while test unlock is enabled; otherwise taps on the
				// row do nothing.
				if(SettingConfig.ENABLE_REDO_TEST){
					showUnlockCountDialog();
				}
			}
		});

		// Defaults to 300 when no count has been saved.
		SettingConfig.REDO_TEST_UNLOCK_COUNT = PreferenceUtils.get("AppSettingConstant.PARAM_TEST_UNLOCK_COUNT", 300);
		testUnlockCountView = (TextView) findViewById(R.id.test_unlock_count);
		testUnlockCountView.setText(getString(R.string.setting_test_unlock_count, SettingConfig.REDO_TEST_UNLOCK_COUNT));

		useFirstUiSwitch = (SwitchButton) findViewById(R.id.use_first_ui_switch);
		// Reflects the in-memory SettingConfig.USE_GOPLUS_FIRST_UI, not a fresh read from preferences.
		useFirstUiSwitch.setChecked(SettingConfig.USE_GOPLUS_FIRST_UI);
		useFirstUiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Example: the user turns the switch on, then cancels. setChecked(false) fires
				// this listener with ignoreSwitchChange true, which only resets the flag instead
				// of opening a second dialog.
				if (ignoreSwitchChange) {
					ignoreSwitchChange = false;
				} else {
					switchUiVersion(isChecked);
				}
	            }
	        });
	}

	private void switchUiVersion(final boolean userFirstUi) {
		String title = userFirstUi ? "使用新版UI" : "使用老版UI";
		DialogBuilder dialogBuilder = new DialogBuilder(this);
		dialogBuilder.title(title).positiveText(R.string.confirm).negativeText(R.string.cancel)
				.content("切换UI版本将重启应用，确认将重启应用，并使用新的UI.").onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction action) {
				// Both the preference and the static field are updated before restart is called
				// and SplashActivity is launched.
				PreferenceUtils.put(SettingConfig.PARAM_USE_GOPLUS_FIRST_UI_SETTING, userFirstUi);
				SettingConfig.USE_GOPLUS_FIRST_UI = userFirstUi;
				GoPlusApplication.getInstance().restart();
				ActivityUtils.start(GoPlusApplication.getInstance(), SplashActivity.class);
			}
		}).onNegative(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction action) {
				ignoreSwitchChange = true;
				useFirstUiSwitch.setChecked(!userFirstUi);
			}
		}).cancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ignoreSwitchChange = true;
				useFirstUiSwitch.setChecked(!userFirstUi);
			}
		}).show();
	}

	private void showUnlockCountDialog() {
		DialogBuilder dialogBuilder = new DialogBuilder(this);
		dialogBuilder.title(R.string.setting_auto_debug_number_txt)
				.negativeText(R.string.cancel)
				.positiveText(R.string.confirm)
				.inputType(InputType.TYPE_CLASS_NUMBER)
				.inputRange(1,4)
				.input(null, null, new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {
						// With a plain number input type and at most four digits, the text parses
						// into an int.
						int count = Integer.valueOf(input.toString());
						if (count > 0) {
							SettingConfig.REDO_TEST_UNLOCK_COUNT = count;
							PreferenceUtils.put("AppSettingConstant.PARAM_TEST_UNLOCK_COUNT", count);
							testUnlockCountView.setText(getString(R.string.setting_test_unlock_count, count));
						}
					}
				})
				.show();
	}

}
