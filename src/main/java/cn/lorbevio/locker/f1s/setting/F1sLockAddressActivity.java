/*
 * Edits a lock key's location: a region picked on three linked wheels (province, city, district)
 * in a popup, plus a free-text street address, both sent to the server. onCreate looks up the Key
 * named by the PARAM_KEY_ID extra, builds the views, then loads AddressData on a worker thread
 * before showing the saved region's text. Wheel listeners keep the city and district wheels, the
 * label and the regionCode field in step with the chosen province. On confirm, validateInput
 * captures the street text, and submitAddress posts both values and saves them into the Key
 * through KeyManager when the reply code is "HH0000".
 */
package cn.lorbevio.locker.f1s.setting;

import android.content.Context;
import android.content.DialogInterface;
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
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.ArrayWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

import org.xutils.http.RequestParams;

public class F1sLockAddressActivity extends BaseActivity {

    private String keyId;
    private String lockerId;
    private Key key;
    private String regionCode;
    private String address;
    private View rootView;
    private View topAddressLayout;
    private TextView topAddressText;
    private View confirmButton;
    private EditText bottomAddressEdit;
    /**
     * Tables are indexed [province][city] and [province][city][district] and are replaced once
     * AddressData.init() finishes on the worker thread.
     */
    Object[][] cities = AddressData.getCitys();
    Object[][][] districts = AddressData.getDisctricts();
    WheelView country;
    WheelView city;
    WheelView ccity;

    // Set while a wheel is being scrolled so change events don't rebuild the dependent wheels
    private boolean scrolling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_lock_address);
        setTitle(getString(R.string.lock_address));
        Bundle extras = getExtra();
        if (extras != null) {
            keyId = extras.getString("PARAM_KEY_ID", null);
        }

        // With no extra or no matching key, initViews is never run and the view fields stay null,
        // which is why the later label update checks key first.
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }

        if (key != null) {
            regionCode = key.getRegionCode();
            lockerId = key.getLockerId();
            initViews();

        }

        // The progress dialog stays up until the address tables are loaded.
        showProgressDialogIntederminate(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                AddressData.init();
                cities = AddressData.getCitys();
                districts = AddressData.getDisctricts();
                dismissProgressDialog();
                // The label update goes through postDelayed with zero delay instead of writing to
                // the view directly from the worker thread.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (key != null) {
                            topAddressText.setText((String) AddressData.getDetailByCode(key.getRegionCode()));
                        }
                    }
                }, 0);
            }
        }).start();
    }

    /**
     * Builds a fresh popup on every tap, rebinding the country, city and ccity fields to the new
     * wheels, so every listener and update method works on the most recently opened popup.
     */
    private PopupWindow createPopupWindow(final Context context) {
        PopupWindow window = new PopupWindow(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.cities_layout, null);
        window.setContentView(view);

        country = (WheelView) view.findViewById(R.id.country);
        country.setVisibleItems(2);
        country.setViewAdapter(new CountryAdapter(this));
        city = (WheelView) view.findViewById(R.id.city);
        city.setVisibleItems(2);
        ccity = (WheelView) view.findViewById(R.id.ccity);
        ccity.setVisibleItems(2);

        final OnWheelChangedListener countryChangeListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // During a drag the change only logs; rebuilding the city and district wheels
                // waits until onScrollingFinished.
                if (!scrolling) {
                    updateCities(newValue);
                }

                LogUtils.debug("Provinces change:" + oldValue + ", " + newValue);
            }
        };

        final OnWheelScrollListener countryScrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                // updateCities returns city and district to index 0, so the label is computed only
                // afterwards; for example, settling on province 3 yields indexes (3, 0, 0) and the
                // matching regionCode.
                updateCities(country.getCurrentItem());
                updateAddressLabel(country.getCurrentItem(), city.getCurrentItem(), ccity.getCurrentItem());
            }
        };

        final OnWheelChangedListener cityChangeListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling) {
                    updateDistricts(country.getCurrentItem(), newValue);
                }

            }
        };

        final OnWheelScrollListener cityScrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateDistricts(country.getCurrentItem(), city.getCurrentItem());
                updateAddressLabel(country.getCurrentItem(), city.getCurrentItem(), ccity.getCurrentItem());
            }
        };

        // The district wheel has only a scroll listener, so its position feeds regionCode only
        // when a drag ends.
        final OnWheelScrollListener ccityScrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateAddressLabel(country.getCurrentItem(), city.getCurrentItem(), ccity.getCurrentItem());
            }
        };

        country.addChangingListener(countryChangeListener);
        country.addScrollingListener(countryScrollListener);
        city.addChangingListener(cityChangeListener);
        city.addScrollingListener(cityScrollListener);

        ccity.addScrollingListener(ccityScrollListener);

        // getIndexByCode turns the saved regionCode into [province, city, district] indexes used
        // to restore the wheels.
        int[] arr = AddressData.getIndexByCode(regionCode);
        country.setCurrentItem(arr[0]);

        // updateCities resets districts to city 0, so updateDistricts reloads the list for the
        // saved city before positions are restored; ccity is set last because a fired city change
        // listener would call updateDistricts and put the district wheel back at 0.
        updateCities(arr[0]);
        updateDistricts(arr[0], arr[1]);
        city.setCurrentItem(arr[1]);
        ccity.setCurrentItem(arr[2]);
        updateAddressLabel(arr[0], arr[1], arr[2]);

        // Full screen width and half its height; the background, focusable and outside-touchable
        // settings let a tap outside the popup close it.
        window.setWidth(ActivityUtils.getScreenWidth(this));
        window.setHeight(ActivityUtils.getScreenHeight(this) / 2);

        window.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        window.setFocusable(true);
        window.setTouchable(true);
        window.setOutsideTouchable(true);

        return window;
    }


    private void initViews() {
        rootView = findViewById(R.id.root);
        topAddressLayout = findViewById(R.id.rl_lock_top_address);
        topAddressText = (TextView) findViewById(R.id.tv_top_address);
        topAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupWindow pop = createPopupWindow(F1sLockAddressActivity.this);
                int[] loc = new int[2];
                rootView.getLocationOnScreen(loc);
                pop.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                        -ActivityUtils.getScreenHeight(F1sLockAddressActivity.this));
                // The soft keyboard opened by the street field is hidden so it does not sit over
                // the wheels.
                InputMethodManager imm = (InputMethodManager) F1sLockAddressActivity.this
                        .getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        bottomAddressEdit = (EditText) findViewById(R.id.et_lock_bottom_address);
        if (key != null) {
            bottomAddressEdit.setText(key.getAddress());
        }
        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onNoMoreClick(View v) {
                if (validateInput()) {
                    submitAddress();

                    // The button is disabled for 1000 ms after a submit to block repeat requests,
                    // then re-enabled whatever the request outcome.
                    confirmButton.setClickable(false);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            confirmButton.setClickable(true);
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Swaps in the city list for the given province, selects its first city and loads that city's
     * districts; the index must be a valid province row of cities.
     */
    private void updateCities(int index) {
        ArrayWheelAdapter<Object> adapter = new ArrayWheelAdapter<>(this, cities[index]);
        adapter.setTextSize(14);
        city.setViewAdapter(adapter);
        city.setCurrentItem(0);
        updateDistricts(index, 0);
    }

    private void updateDistricts(int province, int city) {
        // If the province row is missing or an index is out of range, the lookup throws and is
        // caught, leaving the empty array so the district wheel shows no items.
        Object[] areas = new Object[0];
        try {
            areas = districts[province][city];
        } catch (Exception e1) {
        }
        ArrayWheelAdapter<Object> adapter = new ArrayWheelAdapter<>(this, areas);
        adapter.setTextSize(14);
        ccity.setViewAdapter(adapter);
        ccity.setCurrentItem(0);
    }

    /**
     * Reads the AddressData tables directly rather than the cached fields, and is the only place
     * in this class that changes regionCode after onCreate.
     */
    private void updateAddressLabel(int index, int cityIndex, int finalIndex) {
        Object[] countries = AddressData.getProvinces();
        String country;
        String city;
        String area;

        country = (String) countries[index];
        city = "";
        area = "";

        // This code is the value validateInput checks and submitAddress sends.
        regionCode = (String) AddressData.getCode(index, cityIndex, finalIndex);

        Object[] cities = AddressData.getCitys()[index];

        // City and area stay empty when the province has no cities or an index fails, giving e.g.
        // the province name followed by two spaces.
        if (cities != null && cities.length > 0) {
            try {
                city = (String) cities[cityIndex];

                Object[] areas = AddressData.getDisctricts()[index][cityIndex];

                if (areas != null && areas.length > 0) {
                    area = (String) areas[finalIndex];
                }
            } catch (Exception e) {

            }
        }
        topAddressText.setText(country + " " + city + " " + area);

        LogUtils.debug("Select code is:" + regionCode);
    }

    /**
     * Posts lock_id, op_type "1", region_code and address; relies on validateInput having filled
     * address beforehand.
     */
    private void submitAddress() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.LOCK_ADDRESS;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", lockerId);
        params.addBodyParameter("op_type", "1");
        params.addBodyParameter("region_code", regionCode);
        params.addBodyParameter("address", address);
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();

                ApiResponse response = new ApiResponse(result);
                // The code comparison ignores case; only on a match is the local Key updated and
                // persisted, and closing the success dialog ends the activity.
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    key.setAddress(address);
                    key.setRegionCode(regionCode);
                    KeyManager.getInstance().updateKey(key);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(getString(R.string.save_address_succ_dialog))
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                        }
                    }, 0);
                } else {
                    // Any other code shows the message carried in the server response.
                    showErrorDialog(response.getMessage());
                }
            }

            @Override
            public void onFinished(String result) {
                dismissProgressDialog();

                showErrorDialog(getString(R.string.key_detail_name_error_network_exception));
            }
        });
    }

    /**
     * Besides checking, this stores the trimmed street text in the address field that
     * submitAddress sends, so it must run first; the region is checked before the text, and
     * whitespace-only text counts as empty.
     */
    private boolean validateInput() {
        address = bottomAddressEdit.getText().toString().trim();

        if (TextUtils.isEmpty(regionCode)) {
            showDialog(getString(R.string.please_choose_top_address_dialog));
            return false;
        }

        if (TextUtils.isEmpty(address)) {
            showDialog(getString(R.string.please_choose_bottom_address_dialog));
            return false;
        }

        return true;
    }

    /**
     * Supplies province names for the first wheel, rendered into the country_name view of the
     * country_layout item.
     */
    private class CountryAdapter extends AbstractWheelAdapter {
        private Object[] countries;

        protected CountryAdapter(Context context) {
            super(context, R.layout.country_layout, 0);
            // The province list is captured once when the adapter is built, so it reflects
            // AddressData at popup creation time.
            countries = AddressData.getProvinces();
            setItemTextResource(R.id.country_name);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Items are cast to CharSequence, so the province table must hold text values.
            return (CharSequence) countries[index];
        }

        @Override
        public int getItemsCount() {
            return countries.length;
        }
    }
}
