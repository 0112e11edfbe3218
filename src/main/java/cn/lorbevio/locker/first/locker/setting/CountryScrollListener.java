/*
 * Sets the shared scrolling flag while the province wheel spins, so change events are ignored.
 * When it stops, the listener loads cities for the settled province and refreshes the selection
 * text.
 */
package cn.lorbevio.locker.first.locker.setting;

import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

class CountryScrollListener implements OnWheelScrollListener {
    private final LockerSetAddressActivity activity;

    CountryScrollListener(LockerSetAddressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
        activity.scrolling = true;
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        activity.scrolling = false;
        // Cities load before the text is updated, so the text is built only after the city list
        // matches the settled province.
        activity.loadCities(activity.countryWheel.getCurrentItem());
        activity.updateSelectionText(activity.countryWheel.getCurrentItem(),
                activity.cityWheel.getCurrentItem(), activity.districtWheel.getCurrentItem());
    }
}
