/*
 * Feeds the province list from AddressData to a wheel, as text items at size 14.
 */
package cn.lorbevio.locker.setting;

import android.content.Context;

import cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelAdapter;

/**
 * The province wheel of the address picker.
 */
class CountryAdapter extends AbstractWheelAdapter {

    /**
     * Read once when the adapter is built; a null array shows as an empty wheel.
     */
    private final Object[] provinces = AddressData.getProvinces();

    CountryAdapter(AddressActivity activity, Context context) {
        super(context);
        setTextSize(14);
    }

    @Override
    protected CharSequence getItemText(int index) {
        // String.valueOf renders each entry through toString and shows a null entry as "null".
        return String.valueOf(provinces[index]);
    }

    @Override
    public int getItemsCount() {
        return provinces == null ? 0 : provinces.length;
    }
}
