/*
 * Rebuilds the district field from the current positions of all three region wheels whenever
 * onChanged is called, ignoring the wheel and values it is passed. DistrictCityWheelListener calls
 * it directly after refilling the district wheel.
 */
package cn.lorbevio.locker.installer;

import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

/**
 * A chosen district writes "province city district" into the district field.
 */
class CityChangeListener implements OnWheelChangedListener {

    private final InstallActivity activity;
    private final WheelView countryWheel;
    private final WheelView cityWheel;
    private final WheelView districtWheel;

    CityChangeListener(InstallActivity activity, WheelView countryWheel, WheelView cityWheel, WheelView districtWheel) {
        this.activity = activity;
        this.countryWheel = countryWheel;
        this.cityWheel = cityWheel;
        this.districtWheel = districtWheel;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        int province = countryWheel.getCurrentItem();
        int city = cityWheel.getCurrentItem();
        // The province index is used without a range check, so it must lie within
        // AddressData.getProvinces().
        String text = String.valueOf(AddressData.getProvinces()[province]);
        Object[] cities = AddressData.getCitys()[province];
        // A city index past the province's list leaves just the province name; a district index
        // past the city's list leaves "province city".
        if (city < cities.length) {
            text += " " + cities[city];
            Object[] districts = AddressData.getDisctricts()[province][city];
            if (districtWheel.getCurrentItem() < districts.length) {
                text += " " + districts[districtWheel.getCurrentItem()];
            }
        }
        activity.addressDistrictView.setText(text);
    }
}
