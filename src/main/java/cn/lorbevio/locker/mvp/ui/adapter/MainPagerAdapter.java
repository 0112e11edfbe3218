/*
 * Supplies the two home pages to a ViewPager: position 0 is the device page and position 1 is the
 * mine page.
 */
package cn.lorbevio.locker.mvp.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.lorbevio.locker.mvp.ui.fragment.DeviceFragment;
import cn.lorbevio.locker.mvp.ui.fragment.MineFragment;

/**
 * The two pages of the home screen: devices (rb_device) and mine (rb_mine).
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the mine page, and each call builds a new fragment.
        return position == 0 ? new DeviceFragment() : new MineFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
