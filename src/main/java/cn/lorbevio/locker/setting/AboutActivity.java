/*
 * Shows the app's version name joined to its version code. The submit button records an analytics
 * event, checks the network and starts the page loader with an update callback. The loader is
 * built in the constructor, so it exists before onCreate runs initViews and before any click
 * reaches onClick. When there is no network, the progress dialog opened by the click is closed at
 * once; otherwise this class does not close it.
 */
package cn.lorbevio.locker.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.common.PageLoader;

/**
 * 关于Activity
 * 
 */
public class AboutActivity extends BaseActivity implements OnClickListener {
    // 版本信息
	private TextView versionView;
    // 提交
	private Button submitButton;
    
    int clickCount = 0;
    long lastClickTime = 0;
    
    PageLoader presenter;
    
    public AboutActivity(){
        // Created with this activity while the object is being constructed, so the same loader
        // serves every submit tap.
        presenter = new PageLoader(this);
    }

	/**
	 * 初始化界面
	 */
	public void initViews() {
		versionView = (TextView) findViewById(R.id.about_version);
		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(this);
		// Runs after versionView is looked up, because showVersion writes into it.
		showVersion();
		versionView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
	}

	/**
	 * 展示版本信息
	 */
	public void showVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
            
            int versionCode = ActivityUtils.getVersionCode(this);
			
			// For example, versionName "1.2" and version code 15 pass "1.2.15" as the argument to
			// the version_name string.
			versionView.setText(getString(R.string.version_name, version+"."+versionCode));
		} catch (Exception e) {
			// Any failure, such as the package lookup throwing, only prints the trace and leaves
			// the text the layout set.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			// 上报点击事件
			StatisticUtil.onEvent(AnalyticsEvents.ABOUT_SUBMIT, null);
			// Opened before the network check so the user sees activity right away.
			showProgressDialogIntederminate(false);
			if (!NetworkUtils.isNetworkAvailable(this)) {
				dismissProgressDialog();
				showDialog(getString(R.string.network_exception));
				break;
			}
            // The load is started before setCallback registers the update callback.
            presenter.load(2);
            presenter.setCallback(new UpdateVersionCallback(this));
			break;
		}
	}

	/**
	 * 创建起始方法
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initViews();
		setTitle(R.string.about);
	}
}
