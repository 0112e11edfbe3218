package cn.lorbevio.locker.installer;

import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

/**
 * When the city wheel stops, the district wheel shows the districts of the city it stopped on, and
 * the district field the region the wheels show.
 */
class DistrictCityWheelListener implements OnWheelScrollListener {

    private final InstallActivity activity;
    private final WheelView districtWheel;
    private final Object[][][] cities;
    private final WheelView countryWheel;
    private final WheelView cityWheel;

    DistrictCityWheelListener(InstallActivity activity, WheelView districtWheel, Object[][][] cities,
                              WheelView countryWheel, WheelView cityWheel) {
        this.activity = activity;
        this.districtWheel = districtWheel;
        this.cities = cities;
        this.countryWheel = countryWheel;
        this.cityWheel = cityWheel;
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        activity.setupNestedWheel(districtWheel, cities, countryWheel.getCurrentItem(), cityWheel.getCurrentItem());
        new CityChangeListener(activity, countryWheel, cityWheel, districtWheel).onChanged(districtWheel, 0, 0);
    }
}
