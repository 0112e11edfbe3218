/*
 * Feeds the province names from AddressData to the first address wheel, drawing each item with the
 * country layout and its name text view.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.Context;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelAdapter;

/**
 * The first wheel: the provinces of the region table.
 */
class CountryWheelAdapter extends AbstractWheelAdapter {
    /**
     * getItemText casts each entry to CharSequence, so the province entries must be strings or
     * other CharSequences.
     */
    private final Object[] countryNames = AddressData.getProvinces();

    CountryWheelAdapter(Context context, LockerSetAddressActivity activity) {
        super(context, R.layout.country_layout, 0);
        setItemTextResource(R.id.country_name);
    }

    @Override
    protected CharSequence getItemText(int index) {
        return (CharSequence) countryNames[index];
    }

    @Override
    public int getItemsCount() {
        return countryNames.length;
    }
}
