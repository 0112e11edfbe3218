/*
 * Shows the activity_new_connect_wifi layout and turns off the primary-colored toolbar background;
 * the screen holds no state or logic of its own.
 */
package cn.lorbevio.locker.f2.setting;

import android.os.Bundle;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;

public class NowConnectWifiActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_connect_wifi);
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }
}
