/*
 * Scroll listener that, when scrolling stops, has the activity refill the city wheel from
 * provinces at the province wheel's current index.
 */
package cn.lorbevio.locker.installer;

import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

/**
 * When the province wheel stops, the city wheel shows the cities of the province it stopped on.
 */
class CityWheelListener implements OnWheelScrollListener {

    private final InstallActivity activity;
    private final WheelView cityWheel;
    private final Object[][] provinces;
    private final WheelView countryWheel;
    private final WheelView districtWheel;

    CityWheelListener(InstallActivity activity, WheelView cityWheel, Object[][] provinces,
                      WheelView countryWheel, WheelView districtWheel) {
        this.activity = activity;
        this.cityWheel = cityWheel;
        this.provinces = provinces;
        this.countryWheel = countryWheel;
        this.districtWheel = districtWheel;
    }

    /**
     * Nothing is done while scrolling.
     */
    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        // The province comes from countryWheel rather than from the wheel argument.
        activity.setupWheel(cityWheel, provinces, countryWheel.getCurrentItem());
    }
}
