/*
 * Wheel listener for the third region wheel: while the activity is not scrolling, each change
 * rebuilds the selection text from the first two wheels' current items plus the new index.
 */
package cn.lorbevio.locker.first.locker.setting;

import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

class DistrictChangeListener implements OnWheelChangedListener {
    private final LockerSetAddressActivity activity;

    DistrictChangeListener(LockerSetAddressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (!activity.scrolling) {
            activity.updateSelectionText(activity.countryWheel.getCurrentItem(),
                    activity.cityWheel.getCurrentItem(), newValue);
        }
    }
}
