/*
 * Sets the shared scrolling flag while the city wheel moves, so change events wait. When it stops,
 * the listener reloads districts for the settled province and city and refreshes the selection
 * text.
 */
package cn.lorbevio.locker.first.locker.setting;

import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

class CityScrollListener implements OnWheelScrollListener {
    private final LockerSetAddressActivity activity;

    CityScrollListener(LockerSetAddressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
        activity.scrolling = true;
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        activity.scrolling = false;
        // Districts load before the text is updated, so the district index read for the text
        // belongs to the new list.
        activity.loadDistricts(activity.countryWheel.getCurrentItem(), activity.cityWheel.getCurrentItem());
        activity.updateSelectionText(activity.countryWheel.getCurrentItem(),
                activity.cityWheel.getCurrentItem(), activity.districtWheel.getCurrentItem());
    }
}
