/*
 * Reloads the city wheel for the newly chosen province, except during a scroll, when the
 * scroll-finished listener reloads once the wheel settles.
 */
package cn.lorbevio.locker.first.locker.setting;

import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

class CountryChangeListener implements OnWheelChangedListener {
    private final LockerSetAddressActivity activity;

    CountryChangeListener(LockerSetAddressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (!activity.scrolling) {
            activity.loadCities(newValue);
        }
    }
}
