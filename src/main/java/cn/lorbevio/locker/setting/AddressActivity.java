/*
 * Lets the user pick a region on three linked wheels in a popup (top level, city, district) and
 * saves that region's code with a typed detailed address for one lock key. onCreate looks up the
 * key from the LOCKER_ID extra and, only when one is found, reads its region code and builds the
 * views. Wheel changes go through loadCities, loadDistricts and updateSelectedText. All three read
 * the AddressData tables and keep the shared regionCode field matched to the wheel positions. The
 * OK button sends lockerId, regionCode and the address text through the key's setter and finishes
 * when the result is zero.
 */
package cn.lorbevio.locker.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.utils.HeaderUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.WheelViewWidget.ArrayWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

public class AddressActivity extends BaseActivity
{
    LinearLayout popLayout ;
    int screenWidth;
    int screenHeight;

    WheelView countryWheel;
    WheelView cityWheel;
    WheelView districtWheel;
    private View popOkButton;

    TextView addressSelectView;
    EditText detailedAddressEdit;
    private Button okButton;

    String lockerId;
    String regionCode;
    /**
     * Stays null when there are no extras or no key matches the id; the OK listener and onCreate
     * both check for this.
     */
    Key key;
    private TextView lockAddressView;
    private OnClickListener okClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(key == null)
            {
                showToast(R.string.communication_exception);
                return;
            }
            showProgressDialogIntederminate(true);
            String address = detailedAddressEdit.getText().toString();
            // regionCode is whatever the key supplied or the last wheel change computed.
            key.getSetter().setAddress(lockerId, regionCode, address, callback);
        }
    };

    /**
     * A result of 0 shows success and closes the screen; any other value shows a communication
     * error and keeps the screen open so the user can retry.
     */
    ResponseCallback callback = new ResponseCallback()
    {

        @Override
        public void onCallback(int what, int result, Object ret)
        {
            dismissProgressDialog();
            if(result == 0)
            {
                showToast(R.string.set_success);
                finish();
            }
            else
            {
                showToast(R.string.communication_exception);
            }
        }

    };

    boolean loaded = false;

    private PopupWindow createPopupWindow(Context context)
    {
        // A new popup is built on every tap of the address text, so the adapters and listeners
        // below are created again each time.
        final PopupWindow popupWind = new PopupWindow(context) ;

        View view = LayoutInflater.from(context).inflate(R.layout.address_cities_layout, null);

        popupWind.setContentView(view);

        countryWheel = (WheelView) view.findViewById(R.id.country);
        countryWheel.setVisibleItems(2);
        countryWheel.setViewAdapter(new CountryAdapter(this, this));

        cityWheel = (WheelView) view.findViewById(R.id.city);
        cityWheel.setVisibleItems(2);

        districtWheel = (WheelView) view.findViewById(R.id.ccity);
        districtWheel.setVisibleItems(2);


        // loadCities resets the city and district wheels to their first items, so the indexes read
        // next are the new top-level index with city and district 0.
        countryWheel.addChangingListener(new OnWheelChangedListener()
        {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                loadCities(newValue);

                int countryIndex = countryWheel.getCurrentItem();
                int cityIndex = cityWheel.getCurrentItem();
                int districtIndex = districtWheel.getCurrentItem();
                updateSelectedText(countryIndex, cityIndex, districtIndex);
            }

        });

        countryWheel.addScrollingListener(new OnWheelScrollListener()
        {

            @Override
            public void onScrollingStarted(WheelView wheel)
            {
            }

            @Override
            public void onScrollingFinished(WheelView wheel)
            {
            }

        });

        // A city change reloads that city's districts, which sets the district wheel back to its
        // first item before its position is read.
        cityWheel.addChangingListener(new OnWheelChangedListener()
        {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                int countryIndex = countryWheel.getCurrentItem();
                int cityIndex = cityWheel.getCurrentItem();

                loadDistricts(countryIndex, cityIndex);

                int districtIndex = districtWheel.getCurrentItem();
                updateSelectedText(countryIndex, cityIndex, districtIndex);
            }
        });

        cityWheel.addScrollingListener(new OnWheelScrollListener()
        {

            @Override
            public void onScrollingStarted(WheelView wheel)
            {
            }

            @Override
            public void onScrollingFinished(WheelView wheel)
            {
            }

        });


        districtWheel.addChangingListener(new OnWheelChangedListener()
        {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                int countryIndex = countryWheel.getCurrentItem();
                int cityIndex = cityWheel.getCurrentItem();
                int districtIndex = districtWheel.getCurrentItem();

                updateSelectedText(countryIndex, cityIndex, districtIndex);
            }
        });

        // Returns the top-level, city and district indexes for the current regionCode; the three
        // entries are used as that triple.
        int[] indexs = AddressData.getIndexByCode(regionCode);

        countryWheel.setCurrentItem(indexs[0]);
        // Cities are loaded before the city position is set so the city wheel has an adapter
        // holding enough items.
        loadCities(indexs[0]);

        loadDistricts(indexs[0], indexs[1]);

        cityWheel.setCurrentItem(indexs[1]);
        // The district position is set last because loadDistricts resets the district wheel to 0.
        districtWheel.setCurrentItem(indexs[2]);
        updateSelectedText(indexs[0], indexs[1], indexs[2]);

        popOkButton = view.findViewById(R.id.button_ok);
        popOkButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {

                int countryIndex = countryWheel.getCurrentItem();
                int cityIndex = cityWheel.getCurrentItem();
                int districtIndex = districtWheel.getCurrentItem();

                updateSelectedText(countryIndex, cityIndex, districtIndex);

                // Stores the chosen code and copies the shown text into lockAddressView; only this
                // path updates that view.
                AddressActivity.this.regionCode = (String) AddressData.getCode(countryIndex, cityIndex, districtIndex);
                lockAddressView.setText(addressSelectView.getText());
                popupWind.dismiss();
            }

        });

        // The popup spans the full screen width and half its height, using the sizes measured in
        // onCreate.
        popupWind.setWidth(this.screenWidth);
        popupWind.setHeight(this.screenHeight / 2);

        popupWind.setFocusable(true);
        popupWind.setTouchable(true);
        // Touching outside closes the popup without copying the text to lockAddressView, although
        // regionCode has already followed the wheels through updateSelectedText.
        popupWind.setOutsideTouchable(true);

        return popupWind;
    }

    /**
     * One row per top-level index, each row holding that entry's city names.
     */
    Object[][] cityData = AddressData.getCitys();

    private void loadCities(int countryIndex) {

        // countryIndex must be a valid row of cityData; nothing here catches an out-of-range
        // index.
        ArrayWheelAdapter<Object> cityAdapter =
                new ArrayWheelAdapter<Object>(this, cityData[countryIndex]);
        cityAdapter.setTextSize(14);
        cityWheel.setViewAdapter(cityAdapter);
        cityWheel.setCurrentItem(0);
        loadDistricts(countryIndex, 0);
    }

    Object[][][] districtData = AddressData.getDisctricts();

    final void loadDistricts(int countryIndex, int cityIndex)
    {
        // Falls back to an empty list when the pair has no district row, for example when an index
        // is out of range, so the wheel shows nothing instead of throwing.
        Object[] districts = new Object[]{};
        try
        {
            districts = districtData[countryIndex][cityIndex];
        }
        catch (Exception e){}
        ArrayWheelAdapter<Object> districtAdapter =
                new ArrayWheelAdapter<Object>(this, districts);
        districtAdapter.setTextSize(14);
        districtWheel.setViewAdapter(districtAdapter);
        districtWheel.setCurrentItem(0);
    }

    /**
     * Builds the text "top city district", leaving out any part that is missing. If the selected
     * top level has no cities, the text becomes its name followed by two spaces.
     */
    final void updateSelectedText(int countryIndex, int cityIndex, int districtIndex)
    {
        String countryString = (String) AddressData.getProvinces()[countryIndex];
        String cityString = "";
        String districtString = "";

        // regionCode is recomputed on every call, so every wheel change moves it.
        regionCode = (String) AddressData.getCode(countryIndex, cityIndex, districtIndex);

        Object[] citys = AddressData.getCitys()[countryIndex];
        try
        {
            if(citys != null && citys.length > 0)
            {
                cityString = (String) citys[cityIndex];
                Object[] districts = AddressData.getDisctricts()[countryIndex][cityIndex];
                if(districts != null && districts.length > 0)
                {
                    districtString = (String) districts[districtIndex];
                }
            }
        }
        catch (Exception e){}

        addressSelectView.setText(countryString+" "+cityString+" "+districtString);
        LogUtils.debug("Select code is:"+regionCode);
    }

    public void initViews()
    {
        // Only called after key is known to be non-null, which key.getAddress below also needs.
        HeaderUtils.applyHeader(findViewById(R.id.locker_info_header_bg), key);

        lockAddressView = (TextView) findViewById(R.id.lock_address);
        lockAddressView.setHint("");

        popLayout = (LinearLayout) findViewById(R.id.test_pop_layout);
        okButton = (Button) findViewById(R.id.address_ok);
        addressSelectView = (TextView) findViewById(R.id.address_select);
        detailedAddressEdit = (EditText) findViewById(R.id.address_et_detailed);
        detailedAddressEdit.setText(key.getAddress());
        okButton.setOnClickListener(okClickListener);
        addressSelectView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Use the popup as a dropdown below the parent
                createPopupWindow(AddressActivity.this).showAsDropDown(lockAddressView);
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        // The screen size is read before initViews so the popup can be sized from it.
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        Bundle bundle = getExtra();
        if(bundle != null)
        {
            lockerId = bundle.getString("LOCKER_ID");
            key = KeyManager.getInstance().getKey(lockerId);
        }
        // Without a key the views are never set up, so the OK button and the address text get no
        // listeners.
        if(key != null)
        {
            regionCode = key.getRegionCode();
            // 加载布局
            initViews();
        }

        showProgressDialogIntederminate(false);
        // The worker thread only dismisses the dialog; any exception this raises is printed and
        // dropped.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    dismissProgressDialog();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
        setTitle(R.string.personal_center_activity_address_setting);
    }

}
