/*
 * Wheel adapter listing the province names from AddressData at text size 18.
 */
package cn.lorbevio.locker.installer;

import android.content.Context;

import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelAdapter;

/**
 * The province wheel of the install form.
 */
class CountryAdapter extends AbstractWheelAdapter {

    /**
     * Read once, when the adapter is built.
     */
    private final Object[] provinces = AddressData.getProvinces();

    CountryAdapter(InstallActivity activity, Context context) {
        super(context);
        setTextSize(18);
    }

    @Override
    protected CharSequence getItemText(int index) {
        return String.valueOf(provinces[index]);
    }

    @Override
    public int getItemsCount() {
        // A null list counts as empty; each entry is shown through String.valueOf.
        return provinces == null ? 0 : provinces.length;
    }
}
