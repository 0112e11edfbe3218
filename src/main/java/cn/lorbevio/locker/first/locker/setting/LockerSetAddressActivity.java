/*
 * Lets the user pick a lock's region from three linked wheels (top level, city, district) in a
 * popup, and edit a free-text address detail. onCreate resolves the key from the PARAM_KEY_ID
 * extra, seeds regionCode from it, binds the inputs, and starts AddressDataLoader on its own
 * thread behind a progress dialog. createPopupWindow builds the wheels and moves them to the
 * positions stored for regionCode. loadCities and loadDistricts refill the dependent wheels, and
 * updateSelectionText rewrites regionCode and the text shown in regionCodeInput.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.WheelViewWidget.ArrayWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

/**
 * 门锁地址设置
 */
public class LockerSetAddressActivity extends BaseActivity {

    String lockerId;
    private String keyId;

    Key key;

    String regionCode;
    View rootView;

    EditText regionCodeInput;
    EditText addressDetailInput;
    View saveButton;
    WheelView countryWheel;
    WheelView cityWheel;
    WheelView districtWheel;

    private View.OnClickListener saveClickListener = new SaveAddressClickListener(this);
    ResponseCallback addressUpdateListener = new AddressUpdateListener(this);

    boolean loaded = false;

    boolean scrolling = false;

    /**
     * Rows of city names, one row per top-level entry, read once when the activity is constructed;
     * loadCities picks a row by the top wheel's index.
     */
    Object[][] countryNames = AddressData.getCitys();
    /**
     * District names indexed as [top][city]; a missing row or an out-of-range pair becomes an
     * empty wheel in loadDistricts.
     */
    Object[][][] districtNames = AddressData.getDisctricts();

    /**
     * Builds a new picker on each call and points the three wheel fields at its views, so those
     * fields always refer to the most recently built popup.
     */
    PopupWindow createPopupWindow(Context context) {
        PopupWindow window = new PopupWindow(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.cities_layout, null);
        window.setContentView(view);

        countryWheel = view.findViewById(R.id.country);
        countryWheel.setVisibleItems(2);
        countryWheel.setViewAdapter(new CountryWheelAdapter(this, this));
        cityWheel = view.findViewById(R.id.city);
        cityWheel.setVisibleItems(2);
        districtWheel = view.findViewById(R.id.ccity);
        districtWheel.setVisibleItems(2);

        countryWheel.addChangingListener(new CountryChangeListener(this));
        countryWheel.addScrollingListener(new CountryScrollListener(this));
        cityWheel.addChangingListener(new CityChangeListener(this));
        cityWheel.addScrollingListener(new CityScrollListener(this));
        districtWheel.addChangingListener(new DistrictChangeListener(this));

        // indexes holds the positions for regionCode as [top, city, district]. loadCities runs
        // first because it resets the city wheel to 0 and loads districts for city 0.
        // loadDistricts then replaces those with the list for the saved city, and only after that
        // are the saved positions applied.
        int[] indexes = AddressData.getIndexByCode(regionCode);
        countryWheel.setCurrentItem(indexes[0]);
        loadCities(indexes[0]);
        loadDistricts(indexes[0], indexes[1]);
        cityWheel.setCurrentItem(indexes[1]);
        districtWheel.setCurrentItem(indexes[2]);
        updateSelectionText(indexes[0], indexes[1], indexes[2]);

        // The popup spans the full screen width and half its height, e.g. 1080 by 960 on a
        // 1080x1920 screen; with a background set and outside touches enabled, a touch outside
        // dismisses it.
        window.setWidth(ActivityUtils.getScreenWidth(this));
        window.setHeight(ActivityUtils.getScreenHeight(this) / 2);
        window.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        window.setFocusable(true);
        window.setTouchable(true);
        window.setOutsideTouchable(true);

        return window;
    }

    private void bindViews() {
        rootView = findViewById(R.id.root);
        regionCodeInput = findViewById(R.id.region_code);
        regionCodeInput.setOnClickListener(new RegionCodeClickListener(this));
        addressDetailInput = findViewById(R.id.address_detail);
        if (key != null) {
            addressDetailInput.setText(key.getAddress());
        }
        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * Replaces the city wheel with the cities of countryIndex, moves it to the first item and
     * reloads districts for that first city, so changing the top level never leaves an old
     * district list behind.
     */
    void loadCities(int countryIndex) {
        ArrayWheelAdapter adapter = new ArrayWheelAdapter<>(this, countryNames[countryIndex]);
        adapter.setTextSize(14);
        cityWheel.setViewAdapter(adapter);
        cityWheel.setCurrentItem(0);
        loadDistricts(countryIndex, 0);
    }

    /**
     * Any exception while indexing, such as a short or null row in districtNames, yields an empty
     * district wheel instead of a crash; the wheel is reset to its first item in both cases.
     */
    final void loadDistricts(int countryIndex, int cityIndex) {
        Object[] names;
        try {
            names = districtNames[countryIndex][cityIndex];
        } catch (Exception ex) {
            names = new Object[0];
        }
        ArrayWheelAdapter adapter = new ArrayWheelAdapter<>(this, names);
        adapter.setTextSize(14);
        districtWheel.setViewAdapter(adapter);
        districtWheel.setCurrentItem(0);
    }

    /**
     * Recomputes regionCode from the three indexes and shows the three names joined by single
     * spaces. A name that cannot be resolved stays empty, e.g. a top entry with no cities shows
     * its name followed by two spaces.
     */
    final void updateSelectionText(int countryIndex, int cityIndex, int disIndex) {
        String topName = (String) AddressData.getProvinces()[countryIndex];
        String midName = "";
        String disName = "";
        this.regionCode = (String) AddressData.getCode(countryIndex, cityIndex, disIndex);
        Object[] cities = AddressData.getCitys()[countryIndex];
        if (cities != null && cities.length > 0) {
            try {
                midName = (String) cities[cityIndex];
                Object[] dis = AddressData.getDisctricts()[countryIndex][cityIndex];
                disName = dis != null && dis.length > 0 ? (String) dis[disIndex] : "";
            } catch (Exception ex) {
                // names that cannot be resolved stay empty
            }
        }
        regionCodeInput.setText(topName + " " + midName + " " + disName);
        LogUtils.log("Select code is:" + this.regionCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_locker_set_address);
        setTitle("门锁地址");

        // The key is looked up only when PARAM_KEY_ID is non-empty; lockerId stays null when no
        // key is found.
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID", null);
        }

        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
            lockerId = key != null ? key.getLockerId() : null;
        }

        // Views are bound only for a known key, while the address loader thread below starts
        // either way, with the progress dialog shown first.
        if (key != null) {
            this.regionCode = key.getRegionCode();
            bindViews();
        }

        showProgressDialogIntederminate(false);
        new Thread(new AddressDataLoader(this)).start();
    }
}
