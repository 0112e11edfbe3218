/*
 * Initializes AddressData and copies its city and district arrays onto the activity, setting the
 * loaded flag. It then posts a UI step that closes the progress dialog.
 */
package cn.lorbevio.locker.first.locker.setting;

import cn.lorbevio.locker.setting.AddressData;

/**
 * Loads the region table off the main thread, then shows the key's region by name.
 */
class AddressDataLoader implements Runnable {
    private final LockerSetAddressActivity activity;

    AddressDataLoader(LockerSetAddressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AddressData.init();
        activity.countryNames = AddressData.getCitys();
        activity.districtNames = AddressData.getDisctricts();
        activity.loaded = true;
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgressDialog();
                // The key or the input view may be missing, so the region text is filled in only
                // when both exist.
                if (activity.key != null && activity.regionCodeInput != null) {
                    activity.regionCodeInput.setText((String) AddressData.getDetailByCode(activity.key.getRegionCode()));
                }
            }
        }, 0);
    }
}
