/*
 * Reloads the district wheel for the current province when the city wheel changes. Changes during
 * a scroll are skipped, because the scroll-finished listener reloads once at the end.
 */
package cn.lorbevio.locker.first.locker.setting;

import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

class CityChangeListener implements OnWheelChangedListener {
    private final LockerSetAddressActivity activity;

    CityChangeListener(LockerSetAddressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (!activity.scrolling) {
            activity.loadDistricts(activity.countryWheel.getCurrentItem(), newValue);
        }
    }
}
