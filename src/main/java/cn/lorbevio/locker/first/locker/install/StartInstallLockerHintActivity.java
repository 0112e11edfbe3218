/*
 * Shows the hint page before an install: onCreate sets the layout and title, then wires the start
 * button to StartInstallClickListener, which is given this activity.
 */
package cn.lorbevio.locker.first.locker.install;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;

/**
 * 安装智能门锁(提示页）
 *
 */
public class StartInstallLockerHintActivity extends BaseActivity {

    private View startButton;

    /**
     * Must run after setContentView, because findViewById needs the inflated layout.
     */
    private void initViews() {
        startButton = findViewById(R.id.start_install);
        startButton.setOnClickListener(new StartInstallClickListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_start_install_locker_hint);
        setTitle(R.string.start_install);
        initViews();
    }
}
