/*
 * Shows the installed version and lets the user check for an update or open the function
 * introduction page. initViews registers with the default EventBus, writes the version line and
 * creates an UpdateVersionChecker. It then calls checkUpdate with 0, and a tap on the update row
 * calls it again with 2. BooleanEvent posts show or hide the update row's reminder tip on the main
 * thread. onDestroy unregisters so no further events reach the finished activity.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.event.BooleanEvent;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.CommonSettingItemView;
import cn.lorbevio.locker.utils.UpdateVersionChecker;

import com.blankj.utilcode.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AboutVersionActivity extends BaseActivity {
	@BindView(R.id.version_now_version)
	TextView mNowVersion;
	@BindView(R.id.csiv_check_to_update)
	CommonSettingItemView csivCheckToUpdate;
    /**
     * Created only in initViews, so checkToUpdate relies on initViews having run first.
     */
    UpdateVersionChecker versionChecker;

	@OnClick(R.id.csiv_check_to_update)
	public void checkToUpdate() {
        versionChecker.checkUpdate(2, this);
	}

    @OnClick(R.id.csiv_func_introduction)
    public void functionIntroduction() {
        startActivity(new Intent(this, FunctionIntroductionActivity.class));
    }

	@Override
	public void initViews() {
		//EventBus订阅
		EventBus.getDefault().register(this);
		// The reminder tip starts hidden until a BooleanEvent turns it on.
		csivCheckToUpdate.setRemindTipStatus(View.INVISIBLE);

		StringBuilder stringBuilder = new StringBuilder();
		// Version name and code are joined with a dot, e.g. name 1.2.0 and code 15 give
		// 版本：1.2.0.15.
		stringBuilder.append("版本：").append(AppUtils.getAppVersionName()).append(".").append(AppUtils.getAppVersionCode());
		mNowVersion.setText(stringBuilder.toString());
        versionChecker = new UpdateVersionChecker(this);
        versionChecker.checkUpdate(0, this);
	}

	@Override
	public void initParams(Bundle bundle) {
		setContentView(R.layout.activity_about_version);
	}

	@Override
	public String getTitleText() {
		return getString(R.string.menu_about_version);
	}

	@Override
	protected void onDestroy() {
		//EventBus反订阅
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void updateVersionRemind(BooleanEvent event) {
		// A true event shows the tip and a false one hides it again.
		csivCheckToUpdate.setRemindTipStatus(event.isEnabled() ? View.VISIBLE : View.INVISIBLE);
	}
}
