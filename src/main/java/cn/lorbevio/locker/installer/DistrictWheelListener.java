/*
 * Change listener that refills the district wheel through setupNestedWheel, indexing cities by the
 * province wheel's position and the city wheel's new position.
 */
package cn.lorbevio.locker.installer;

import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

/**
 * A new city fills the district wheel with its districts.
 */
class DistrictWheelListener implements OnWheelChangedListener {

    private final InstallActivity activity;
    private final WheelView districtWheel;
    private final Object[][][] cities;
    private final WheelView countryWheel;

    DistrictWheelListener(InstallActivity activity, WheelView districtWheel, Object[][][] cities, WheelView countryWheel) {
        this.activity = activity;
        this.districtWheel = districtWheel;
        this.cities = cities;
        this.countryWheel = countryWheel;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // The province comes from countryWheel because the event only reports the wheel that
        // changed.
        activity.setupNestedWheel(districtWheel, cities, countryWheel.getCurrentItem(), newValue);
    }
}
