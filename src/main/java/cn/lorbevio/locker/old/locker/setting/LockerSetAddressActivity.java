/*
 * Lets the user change a lock's region and street address and saves both to the server. onCreate
 * looks up the Key by the id it was passed, wires the views through init, and loads the region
 * tables on a background thread. Tapping the region field builds a popup of three cascading wheels
 * (province, city, district). Their scroll listeners rebuild the lower wheels and call update,
 * which writes the chosen code into mRegionCode and the field's label. The save button posts the
 * lock id, region code and trimmed address. On a success code the sent values are copied into the
 * Key, persisted through KeyManager, and the screen closes after a dialog.
 */
package cn.lorbevio.locker.old.locker.setting;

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

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.ArrayWheelAdapter;
import cn.lorbevio.locker.old.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.old.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.old.widget.WheelViewWidget.WheelHomeView;
import cn.lorbevio.locker.old.widget.WheelViewWidget.WheelView;
import cn.lorbevio.locker.utils.log.Logger;

import org.xutils.http.RequestParams;

public class LockerSetAddressActivity extends OldBaseActivity {

    private EditText mAddressDetailET;
    private TextView mRegionCodeET;
    private View mSave;
    private String mKeyId;
    private Key mKey;
    private String mLockId;
    /**
     * Region code currently selected: seeded from the key, overwritten by every update call, and
     * required to be non-empty before a save is sent.
     */
    private String mRegionCode;
    private String mSentAddress;
    private String mSentRegionCode;
    private View mRoot;
    private View mRegionLayout;
    private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing is sent until a region has been chosen or inherited from the key; the
            // address text alone may be empty.
            if (TextUtils.isEmpty(mRegionCode)) {
                return;
            }

            // Blocks repeated taps for one second so a double tap does not post the same update
            // twice.
            mSave.setClickable(false);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSave.setClickable(true);
                }
            }, 1000);

            showProgressDialogIntederminate(false);
            String address = mAddressDetailET.getText().toString().trim();
            mSentAddress = address;
            mSentRegionCode = mRegionCode;
            RequestParams postHttpRequest = new RequestParams(Urls.UPDATE_LOCK_INFO);
            postHttpRequest.addQueryStringParameter("lock_id", mLockId);
            // op_type is fixed at 1 here, while the comment screen sends 0 to the same
            // UPDATE_LOCK_INFO endpoint; all four values travel as query-string parameters.
            postHttpRequest.addQueryStringParameter("op_type", "1");
            postHttpRequest.addQueryStringParameter("region_code", mRegionCode);
            postHttpRequest.addQueryStringParameter("address", address);
            NetworkHttps.postHttpRequest(postHttpRequest, mHttpCallback);
        }
    };
    private HttpCallback mHttpCallback = new HttpCallback() {
        @Override
        public void onFinished(String responseString) {
            // Clears the spinner and tells the user the request failed, using the generic
            // network-error text.
            dismissProgressDialog();
            showErrorDialog(getString(R.string.network_error_try));
        }

        @Override
        public void onSuccess(String success) {
            dismissProgressDialog();
            Response response = new Response(success);
            // Only the return code HH0000 is treated as success; any other code shows the server's
            // error message and leaves the local key unchanged.
            if ("HH0000".equals(response.getReturnCode())) {
                // The values sent with the request are cached, so edits made while it was in
                // flight do not reach the local key.
                final String address = mSentAddress;
                mKey.setAddress(address);
                mKey.setRegionCode(mSentRegionCode);
                KeyManager.getInstance().updateKey(mKey);
                // The confirmation is posted rather than shown inline, and closing it finishes the
                // activity.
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
                showErrorDialog(response.getErrorMsg());
            }
        }
    };
    WheelView provinces;
    WheelView city;
    WheelView district;
    /**
     * True while any wheel is being dragged; the changing listeners skip their cascading rebuilds
     * during a drag, and the scroll-finished listeners do them once at the end.
     */
    private boolean scrolling = false;


    /**
     * Province-indexed city names and [province][city]-indexed district names, read at
     * construction and replaced once the background load finishes; updateCity and updateDistrict
     * read these fields.
     */
    Object[][] cities = AddressData.getCitys();

    Object[][][] districts = AddressData.getDisctricts();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_activity_locker_set_address);
        setTitle("门锁地址");

        // Without a key id, or if no key matches it, init is never called, so the region field and
        // save button get no listeners.
        Bundle bundle = getExtra();
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID", null);
        }
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
            mLockId = mKey != null ? mKey.getLockerId() : null;
        }
        if (mKey != null) {
            mRegionCode = mKey.getRegionCode();
            init();
        }
        // The spinner stays up until the background load of the region tables completes.
        showProgressDialogIntederminate(false);
        // Address data is loaded off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                AddressData.init();
                cities = AddressData.getCitys();
                districts = AddressData.getDisctricts();
                dismissProgressDialog();
                // Posted back so the text view is set on the UI thread, showing the text
                // AddressData gives for the key's stored region code.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mKey != null) {
                            mRegionCodeET.setText((String) AddressData.getDetailByCode(mKey.getRegionCode()));
                        }
                    }
                }, 0);
            }
        }).start();
    }

    private void init() {
        mRoot = this.findViewById(R.id.root);
        mRegionCodeET = (TextView) findViewById(R.id.address_region_code);
        mRegionCodeET.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // A new popup with fresh wheels is built on every
                                                 // tap, positioned from the current mRegionCode.
                                                 PopupWindow popupWindow = makePopupWindow(LockerSetAddressActivity.this);
                                                 int[] locations = new int[2];
                                                 mRoot.getLocationOnScreen(locations);
                                                 popupWindow.showAtLocation(mRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -PlatformUtils.getScreenHeight(LockerSetAddressActivity.this));
                                                 // Hides the soft keyboard so it does not sit over
                                                 // the popup.
                                                 InputMethodManager imm = (InputMethodManager) getSystemService(
                                                         INPUT_METHOD_SERVICE);
                                                 if (imm != null && imm.isActive()) {
                                                     imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                                 }
                                             }
                                         }

        );
        mAddressDetailET = (EditText) findViewById(R.id.address);
        if (mKey != null) {
            mAddressDetailET.setText(mKey.getAddress());
        }


        mSave = findViewById(R.id.button_save);
        mSave.setOnClickListener(mSaveClickListener);
    }

    private PopupWindow makePopupWindow(Context context) {
        PopupWindow popupWindow = new PopupWindow(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = inflater.inflate(R.layout.popup_select_address, null);
        popupWindow.setContentView(popupView);

        provinces = (WheelView) popupView.findViewById(R.id.country);
        provinces.setVisibleItems(2);
        provinces.setViewAdapter(new CountryAdapter(this));
        // 城市
        city = (WheelView) popupView.findViewById(R.id.city);
        city.setVisibleItems(2);
        // 区县
        district = (WheelView) popupView.findViewById(R.id.suburb);
        district.setVisibleItems(2);

        // While a province is being dragged, the city rebuild waits for onScrollingFinished; a
        // change made while scrolling is false rebuilds the city wheel at once.
        provinces.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling)
                    updateCity(newValue);
                Logger.debug("Provinces change:" + oldValue + ", " + newValue);

            }

            @Override
            public void onChanged(WheelHomeView wheel, int oldValue, int newValue) {

            }
        });

        provinces.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingStarted(WheelHomeView wheel) {

            }

            // Example: dragging from province 0 to 3 ends here with updateCity(3), which loads
            // cities[3] and resets the city and district wheels to 0. Then update(3, 0, 0) stores
            // AddressData.getCode(3, 0, 0) as the new region.
            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateCity(provinces.getCurrentItem());
                update(provinces.getCurrentItem(),
                        city.getCurrentItem(), district.getCurrentItem());

            }

            @Override
            public void onScrollingFinished(WheelHomeView wheel) {

            }
        });

        city.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling)
                    updateDistrict(provinces.getCurrentItem(), newValue);
            }

            @Override
            public void onChanged(WheelHomeView wheel, int oldValue, int newValue) {

            }
        });

        city.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingStarted(WheelHomeView wheel) {

            }

            // Keeps the province but reloads the district list for the new city, which puts the
            // district wheel back to its first entry.
            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateDistrict(provinces.getCurrentItem(),
                        city.getCurrentItem());
                update(provinces.getCurrentItem(),
                        city.getCurrentItem(), district.getCurrentItem());
            }

            @Override
            public void onScrollingFinished(WheelHomeView wheel) {

            }
        });

        // District has no dependent wheel, so only the code and label are recomputed.
        district.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingStarted(WheelHomeView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                update(provinces.getCurrentItem(),
                        city.getCurrentItem(), district.getCurrentItem());
            }

            @Override
            public void onScrollingFinished(WheelHomeView wheel) {

            }
        });

        // Indexes are taken as [province, city, district]. Each lower wheel's list is loaded
        // before that wheel is positioned, because updateCity and updateDistrict reset their wheel
        // to item 0. The district wheel is set last for the same reason.
        int[] code = AddressData.getIndexByCode(mRegionCode);
        provinces.setCurrentItem(code[0]);
        updateCity(code[0]);
        updateDistrict(code[0], code[1]);
        city.setCurrentItem(code[1]);
        district.setCurrentItem(code[2]);
        update(code[0], code[1], code[2]);

        // Full screen width and half the screen height; focusable and outside-touchable with a
        // background set, so a tap outside closes it.
        popupWindow.setWidth(PlatformUtils.getScreenWidth(this));
        popupWindow.setHeight(PlatformUtils.getScreenHeight(this) / 2);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }

    /**
     * Arguments are wheel indexes, not codes. mRegionCode is taken first, outside the try, so it
     * changes even if a name lookup throws. A province with no cities, or a city with no
     * districts, leaves those names empty, giving a label of the province name followed by two
     * spaces.
     */
    private void update(int state_code, int city_code, int district_code) {
        String province = (String) AddressData.getProvinces()[state_code];
        mRegionCode = (String) AddressData.getCode(state_code, city_code, district_code);
        String cityString = "";
        String districtString = "";
        try {
            if (AddressData.getCitys()[state_code] != null && AddressData.getCitys()[state_code].length > 0) {
                cityString = (String) AddressData.getCitys()[state_code][city_code];
                if (AddressData.getDisctricts()[state_code][city_code] != null && AddressData.getDisctricts()[state_code][city_code].length > 0) {
                    districtString = (String) AddressData.getDisctricts()[state_code][city_code][district_code];
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mRegionCodeET.setText(province + " " + cityString + " " + districtString);
        Logger.debug("Select code is:" + mRegionCode);
    }

    /**
     * Swaps in the city list of the given province and cascades to the districts of its first
     * city.
     */
    private void updateCity(int index) {
        ArrayWheelAdapter<Object> adapter = new ArrayWheelAdapter<>(this,
                cities[index]);
        adapter.setTextSize(14);
        city.setViewAdapter(adapter);
        city.setCurrentItem(0);
        updateDistrict(index, 0);

    }

    private void updateDistrict(int state_index, int city_index) {
        // Starts as an empty list so a missing province or city entry yields an empty district
        // wheel instead of a crash.
        Object[] arr = new Object[]{};
        try {
            arr = districts[state_index][city_index];
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayWheelAdapter<Object> adapter = new ArrayWheelAdapter<>(this, arr);
        adapter.setTextSize(14);
        district.setViewAdapter(adapter);
        district.setCurrentItem(0);
    }

    /**
     * Province wheel adapter: rows inflate popup_select_address_item with their text in
     * cityAddressItem. The row count and text come from the province array, which is read once
     * when the adapter is created.
     */
    private class CountryAdapter extends AbstractWheelAdapter {
        // Province names
        private Object countries[] = AddressData.getProvinces();

        protected CountryAdapter(Context context) {
            super(context, R.layout.popup_select_address_item, NO_RESOURCE);

            setItemTextResource(R.id.cityAddressItem);

        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return countries.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return (CharSequence) countries[index];
        }
    }
}
