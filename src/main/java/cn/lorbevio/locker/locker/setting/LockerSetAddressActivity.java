/*
 * Lets the user pick a province, city and district from three linked wheels in a popup and edit a
 * street address for a key's lock, then posts both to the lock-setting endpoint. onCreate finds
 * the Key named by the "PARAM_KEY_ID" extra and builds the views only if it exists. It then loads
 * AddressData on a worker thread and afterwards fills the region label from the key's stored code.
 * Inside the popup the province wheel refills the city wheel, which refills the district wheel,
 * and each finished scroll recomputes regionCode and the label. Saving sends regionCode and the
 * trimmed address; on success both are written into the Key, persisted through KeyManager, and the
 * screen finishes once the confirmation dialog is dismissed.
 */
package cn.lorbevio.locker.locker.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.ArrayWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

import org.xutils.http.RequestParams;

public class LockerSetAddressActivity extends BaseActivity {
    /**
     * Sent as lock_id; it comes from the Key, so it stays null when no key was found for keyId.
     */
    private String lockerId;
    private String keyId;
    private Key key;

    private View rootView;
    private TextView regionCodeView;
    private EditText addressEdit;
    private View saveView;

    /**
     * The current region selection: it starts as the key's stored code and is replaced by
     * updateRegionText whenever the popup opens or a wheel stops scrolling.
     */
    private String regionCode;
    /**
     * Snapshots of the in-flight request, so onSuccess stores exactly what was sent even if the
     * user changes the selection while waiting.
     */
    private String sentAddress;
    private String sentRegionCode;

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Save does nothing while no region code is known, for example when the key has none
            // and the popup was never opened.
            if(TextUtils.isEmpty(regionCode)) {
                return;
            }
            // The button is disabled for one second to swallow repeated taps; it is re-enabled
            // after that delay whatever the request's outcome.
            saveView.setClickable(false);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveView.setClickable(true);
                }
            }, 1000);
            showProgressDialogIntederminate(false);
            // The address is trimmed before sending. The success path caches the values sent.
            String address = addressEdit.getText().toString().trim();
            sentAddress = address;
            sentRegionCode = regionCode;
            String url = ApiUrls.LOCK_SETTING_URL;
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("lock_id", lockerId);
            // op_type "1" selects the address change; the comment screen uses "0" with remark_name
            // on the same URL.
            params.addBodyParameter("op_type", "1");
            params.addBodyParameter("region_code", regionCode);
            params.addBodyParameter("address", address);
            HttpClient.send(params, requestCallback);
        }
    };

    /**
     * 请求回调
     */
    private HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onFinished(String ex) {
            // Hides the progress dialog and shows the fixed network-exception message; the ex text
            // is not displayed.
            dismissProgressDialog();
            showErrorDialog(getString(R.string.key_detail_name_error_network_exception));
        }

        @Override
        public void onSuccess(String data) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(data);
            // Only the exact, case-sensitive code "HH0000" counts as success; any other code shows
            // the server's message and leaves the Key unchanged.
            if("HH0000".equals(response.getCode())) {
                key.setAddress(sentAddress);
                key.setRegionCode(sentRegionCode);
                KeyManager.getInstance().update(key);
                // The success dialog is queued with zero delay rather than shown inside the
                // callback, and the activity finishes only when that dialog is dismissed.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDialog("保存地址成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                }, 0);
            } else {
                showErrorDialog(response.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_locker_set_address);
        setTitle("门锁地址");
        Bundle bundle = getExtra();
        if(null != bundle) {
            keyId = bundle.getString("PARAM_KEY_ID", null);
        }
        // If keyId is missing or unknown, key stays null, initViews is skipped and every view
        // field stays null.
        if(!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
            lockerId = key != null ? key.getLockerId() : null;
        }
        if(key != null) {
            regionCode = key.getRegionCode();
            initViews();
        }

        // The progress dialog covers AddressData.init on the worker thread and is dismissed from
        // that thread when loading completes.
        showProgressDialogIntederminate(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AddressData.init();
                // These replace the tables read by the field initialisers, which run before
                // AddressData.init().
                cityData = AddressData.getCitys();
                districtData = AddressData.getDisctricts();
                dismissProgressDialog();
                // The label update is handed back through postDelayed because views must only be
                // touched on the UI thread.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This guard also protects regionCodeView, which is only assigned by
                        // initViews when a key exists.
                        if(key != null) {
                            String name = (String) AddressData.getDetailByCode(key.getRegionCode());
                            regionCodeView.setText(name);
                        }
                    }
                }, 0);
            }
        }).start();
    }

    private void initViews() {
        rootView = findViewById(R.id.root);
        regionCodeView = (TextView)findViewById(R.id.region_code);
        regionCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup and new wheels are built on every tap, so the wheels start from the
                // current regionCode.
                PopupWindow popupWindow = createRegionPopup(LockerSetAddressActivity.this);
                int location[] = new int[2];
                rootView.getLocationOnScreen(location);
                popupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                        -ActivityUtils.getScreenHeight(LockerSetAddressActivity.this));
                // Hides the soft keyboard, which may still be open from the address field, so it
                // does not cover the popup.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        addressEdit = (EditText)findViewById(R.id.address_detail);
        if(key != null) {
            addressEdit.setText(key.getAddress());
        }
        saveView = findViewById(R.id.save);
        saveView.setOnClickListener(saveClickListener);
    }

    /**
     * Reassigned by each createRegionPopup call; listeners and update methods read these fields,
     * so they always act on the most recently built popup.
     */
    WheelView countryWheel;
    WheelView cityWheel;
    WheelView districtWheel;

    private PopupWindow createRegionPopup(Context context) {
        PopupWindow popup = new PopupWindow(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.cities_layout, null);
        popup.setContentView(layout);

        countryWheel = (WheelView)layout.findViewById(R.id.country);
        countryWheel.setVisibleItems(2);
        countryWheel.setViewAdapter(new CountryAdapter(this));

        cityWheel = (WheelView)layout.findViewById(R.id.city);
        cityWheel.setVisibleItems(2);

        districtWheel = (WheelView)layout.findViewById(R.id.ccity);
        districtWheel.setVisibleItems(2);

        // Outside a scroll, a province change at once reloads the cities; during a scroll the
        // reload waits for onScrollingFinished.
        countryWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling) {
                    updateCities(newValue);
                }
                LogUtils.log("Provinces change:" + oldValue + ", " + newValue);
            }
        });

        // A single scrolling flag is shared by all three wheels, so scrolling any wheel suppresses
        // the change refreshes of the others.
        countryWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                // updateCities resets the city and district wheels to index 0. Scrolling to
                // province 3 therefore makes regionCode getCode(3, 0, 0) and shows that province's
                // first city and district.
                updateCities(countryWheel.getCurrentItem());
                updateRegionText(countryWheel.getCurrentItem(), cityWheel.getCurrentItem(),
                        districtWheel.getCurrentItem());
            }
        });

        cityWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling) {
                    updateDistricts(countryWheel.getCurrentItem(), newValue);
                }
            }
        });

        cityWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateDistricts(countryWheel.getCurrentItem(), cityWheel.getCurrentItem());
                updateRegionText(countryWheel.getCurrentItem(), cityWheel.getCurrentItem(),
                        districtWheel.getCurrentItem());
            }
        });

        // The district wheel has no change listener; only its final scroll position updates the
        // label and regionCode.
        districtWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateRegionText(countryWheel.getCurrentItem(), cityWheel.getCurrentItem(),
                        districtWheel.getCurrentItem());
            }
        });

        // The stored code is turned into [province, city, district] indexes. The order matters:
        // updateCities and updateDistricts each reset their wheel to 0, so the city and district
        // positions are set only after their adapters are installed, and updateDistricts is called
        // again with the real city index.
        int indexes[] = AddressData.getIndexByCode(regionCode);
        countryWheel.setCurrentItem(indexes[0]);
        updateCities(indexes[0]);
        updateDistricts(indexes[0], indexes[1]);
        cityWheel.setCurrentItem(indexes[1]);
        districtWheel.setCurrentItem(indexes[2]);
        // This recomputes regionCode from the restored indexes, so opening the popup alone sets
        // regionCode from AddressData.getCode.
        updateRegionText(indexes[0], indexes[1], indexes[2]);

        // Full screen width and half the screen height; focusable and outside-touchable let a tap
        // outside the popup dismiss it.
        popup.setWidth(ActivityUtils.getScreenWidth(this));
        popup.setHeight(ActivityUtils.getScreenHeight(this) / 2);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setFocusable(true);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        return popup;
    }

    // While a wheel is scrolling, change events do not refresh the dependent wheels
    boolean scrolling = false;

    /**
     * Supplies the province names from AddressData.getProvinces, read when the adapter is created,
     * and binds each name into R.id.country_name of R.layout.country_layout.
     */
    private class CountryAdapter extends AbstractWheelAdapter {
        private Object[] countryNames = AddressData.getProvinces();
        protected CountryAdapter(Context context) {
            super(context, R.layout.country_layout, 0);
            setItemTextResource(R.id.country_name);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Entries are cast directly, so each province entry must be a CharSequence.
            return (CharSequence)countryNames[index];
        }

        @Override
        public int getItemsCount() {
            return countryNames.length;
        }
    }

    /**
     * cityData[p] lists the cities of province p, and districtData[p][c] lists the districts of
     * city c in province p.
     */
    Object[][] cityData = AddressData.getCitys();
    Object[][][] districtData = AddressData.getDisctricts();

    private void updateCities(int countryIndex) {
        // Unlike updateDistricts, an out-of-range province index is not caught here.
        ArrayWheelAdapter adapter = new ArrayWheelAdapter(this, cityData[countryIndex]);
        adapter.setTextSize(14);
        cityWheel.setViewAdapter(adapter);
        cityWheel.setCurrentItem(0);
        // It always selects the first city and loads that city's districts.
        updateDistricts(countryIndex, 0);
    }

    private void updateDistricts(int countryIndex, int cityIndex) {
        // Defaults to an empty list: when the province/city pair has no district entry, the
        // exception is swallowed and the district wheel shows nothing.
        Object[] areasWords = new Object[0];
        try {
            areasWords = districtData[countryIndex][cityIndex];
        } catch (Exception err) {
        }
        ArrayWheelAdapter adapter = new ArrayWheelAdapter(this, areasWords);
        adapter.setTextSize(14);
        districtWheel.setViewAdapter(adapter);
        districtWheel.setCurrentItem(0);
    }

    private void updateRegionText(int countryIndex, int cityIndex, int districtIndex) {
        Object[] countries = AddressData.getProvinces();
        String countryName = (String)countries[countryIndex];
        String cityName = "";
        String districtName = "";
        // regionCode is set before the names are resolved, so it changes even when a name lookup
        // fails below.
        regionCode = (String)AddressData.getCode(countryIndex, cityIndex, districtIndex);
        Object[][] cities = AddressData.getCitys();
        Object[] cityArray = cities[countryIndex];
        // An empty city list, or an index exception, leaves the remaining names empty. A province
        // that has cities but no districts yields "Province City " with a trailing space.
        if(null != cityArray && cityArray.length > 0) {
            try {
                cityName = (String)cityArray[cityIndex];
                Object[][][] districts = AddressData.getDisctricts();
                Object[] districtArray = districts[countryIndex][cityIndex];
                if(null != districtArray && districtArray.length > 0) {
                    districtName = (String)districtArray[districtIndex];
                }
            } catch (Exception err) {
            }
        }
        regionCodeView.setText(countryName + " " + cityName + " " + districtName);
        LogUtils.log("Select code is:" + regionCode);
    }
}
