package cn.lorbevio.locker.installer;

import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

/**
 * A new province fills the city wheel with its cities, then settles it as a turn would, so the
 * district wheel and the district field follow.
 */
class CountryChangeListener implements OnWheelChangedListener {

    private final InstallActivity activity;
    private final WheelView cityWheel;
    private final Object[][] provinces;

    CountryChangeListener(InstallActivity activity, WheelView cityWheel, Object[][] provinces) {
        this.activity = activity;
        this.cityWheel = cityWheel;
        this.provinces = provinces;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        activity.setupWheel(cityWheel, provinces, newValue);
        cityWheel.scrollTo(cityWheel.getCurrentItem());
    }
}
