/*
 * Lets the user set the current lock's address as a region picked from a province/city/district
 * wheel popup plus a free-text detail line, and sends both to the server. Region tables load on a
 * worker thread, and a runnable posted back to the main thread refreshes the local tables, sets
 * addressLoaded and labels any region code passed in. The picker works on pickedRegionCode and
 * fullAddress, which update() recomputes whenever a wheel stops scrolling; only its submit button
 * copies them into regionCode and the label. Confirm runs checkInput, which also stores the
 * trimmed detail text, before requestEditAddress sends it.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.old.locker.setting.AddressData;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.ArrayWheelAdapter;
import cn.lorbevio.locker.old.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.old.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.old.widget.WheelViewWidget.WheelHomeView;
import cn.lorbevio.locker.old.widget.WheelViewWidget.WheelView;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

/**
 * 设置地址
 */
public class LockAddressActivity extends BaseActivity {
    @BindView(R.id.address_layout)
    LinearLayout mAddressLayout;

    @BindView(R.id.address_tv)
    TextView mAddressTv;

    @BindView(R.id.address_detailed_text)
    EditText mAddressDetailedText;

    @BindView(R.id.confirm_btn)
    TextView mConfirmBtn;

    private Lock lock;

    private WheelHomeView provinceWheel;
    private WheelHomeView cityWheel;
    private WheelHomeView districtWheel;

    private View anchorView;
    /**
     * Space-joined region names written by update(); shown in mAddressTv only when the picker is
     * submitted.
     */
    private String fullAddress;
    private String regionCode;
    /**
     * Region code for the wheels' current indices, written by update(); cancelling the picker
     * discards it.
     */
    private String pickedRegionCode;
    /**
     * Set only by the posted loader runnable; until then clicks on the region row are ignored, so
     * the picker is never built from unloaded tables.
     */
    private boolean addressLoaded = false;
    /**
     * Trimmed detail text stored by checkInput and sent by requestEditAddress, so it holds a
     * checked value only after checkInput has returned true.
     */
    private String detailedAddress;
    private String initialAddress;

    /**
     * Filled when the activity is constructed, then refilled on the main thread, posted from the
     * worker thread in initViews after AddressData.init().
     */
    private Object[][] cities = AddressData.getCitys();
    private Object[][][] districts = AddressData.getDisctricts();

    /**
     * True from a wheel's scroll start to its finish; the changing listeners skip their cascades
     * meanwhile, and the finish handler does one refresh instead.
     */
    private boolean isScrolling = false;

    @OnClick(R.id.confirm_btn)
    public void submitEditAddress() {
        // checkInput must run first: besides validating, it fills detailedAddress, which the
        // request sends.
        if (checkInput()) {
            requestEditAddress();
        }
    }

    @OnClick(R.id.address_detailed_text)
    public void addressDetailed() {
        // The cursor is hidden in initView when the field is prefilled; tapping the field shows it
        // again.
        mAddressDetailedText.setCursorVisible(true);
    }

    private TextWatcher addressWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An invalid entry only triggers a toast, repeated on each edit; the text is kept and
            // the button state is still recomputed below.
            if (!TextUtils.isEmpty(s)) {
                if (!RegexUtils.isPrintableOrChinese(s)) {
                    ToastUtils2.showShortToast(getString(R.string.please_input_again));
                }
            }
            // Uses the untrimmed text, so whitespace-only input enables Confirm; checkInput then
            // rejects it on click.
            updateConfirmButton(mAddressDetailedText.getText().toString());
        }
    };

    /**
     * Confirm is enabled only when there is both detail text and a region code. regionCode comes
     * from the intent or from confirming the picker.
     */
    private void updateConfirmButton(String address) {
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(regionCode)) {
            mConfirmBtn.setEnabled(true);
        } else {
            mConfirmBtn.setEnabled(false);
        }
    }

    public void initView() {
        // With a prefilled address the caret is placed at its end but hidden; otherwise mAddressTv
        // shows the placeholder until a region is picked or the loader labels one.
        if (!TextUtils.isEmpty(initialAddress)) {
            mAddressDetailedText.setText(initialAddress);
            mAddressDetailedText.setSelection(initialAddress.length());
            mAddressDetailedText.setCursorVisible(false);
        } else {
            mAddressDetailedText.setCursorVisible(true);
            mAddressTv.setText(getString(R.string.select_area));
        }

        // The label colour is chosen by comparing its text to the placeholder: grey for the
        // placeholder, dark for a real region.
        if (getString(R.string.select_area).equals(mAddressTv.getText().toString())) {
            mAddressTv.setTextColor(getResources().getColor(R.color.color_BFBFBF));
        } else {
            mAddressTv.setTextColor(getResources().getColor(R.color.color_1A1A1A));
        }

        mAddressDetailedText.addTextChangedListener(addressWatcher);

        mAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!addressLoaded) {
                    return;
                }
                anchorView = findViewById(R.id.ll_lock_address);

                // A new popup is built on each click, which rebinds the three wheel fields and
                // repositions them from the committed regionCode.
                PopupWindow popupWindow = createAddressPicker(LockAddressActivity.this);
                final int[] pos = new int[2];
                anchorView.getLocationOnScreen(pos);
                popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -PlatformUtils.getScreenHeight(LockAddressActivity.this));

                // The soft keyboard is hidden from the clicked view's window so it does not cover
                // the picker.
                InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                if (manager != null) {
                    if (manager.isActive()) {
                        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        });

        // Sets the initial Confirm state, since the watcher fires only on later edits, including
        // the setText above, which runs before the watcher is added.
        updateConfirmButton(mAddressDetailedText.getText().toString());
    }

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; the
     * worker thread uses it to touch views.
     */
    Handler handler = new Handler();

    @Override
    public void initViews() {
        regionCode = getIntent().getStringExtra("region_code");
        initialAddress = getIntent().getStringExtra("mAddress");
        lock = LockManager.getLock();

        // The worker only reads the tables; all field writes and view changes happen in the posted
        // runnable. Because that runnable runs on the main thread, it cannot run before initView
        // below returns, so its label always overrides the placeholder initView may set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AddressData.init();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cities = AddressData.getCitys();
                        districts = AddressData.getDisctricts();
                        addressLoaded = true;
                        if (!TextUtils.isEmpty(regionCode)) {
                            // A region code from the intent is turned into its display text; the
                            // picker is not built here.
                            String address = (String) AddressData.getDetailByCode(regionCode);
                            mAddressTv.setText(address);
                            mAddressTv.setTextColor(getResources().getColor(R.color.color_1A1A1A));
                        }
                    }
                }, 0);
            }
        }).start();

        initView();
    }

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_lock_address);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.address_title);
    }

    /**
     * Builds the province/city/district picker. Its wheels are positioned from regionCode, and
     * update() is called, which sets fullAddress and the picked region code. regionCode changes
     * only when the picker is confirmed.
     */
    private PopupWindow createAddressPicker(Context context) {
        final PopupWindow popupWindow = new PopupWindow(context);

        // Inflated with no parent; the popup's width and height are set explicitly below.
        View pickerContainerV = LayoutInflater.from(context).inflate(R.layout.street_picker, null);
        popupWindow.setContentView(pickerContainerV);

        View btnSubmit = pickerContainerV.findViewById(R.id.submit_btn);
        View btnCancel = pickerContainerV.findViewById(R.id.cancel_btn);

        provinceWheel = (WheelHomeView) pickerContainerV.findViewById(R.id.wheel_province);
        provinceWheel.setVisibleItems(2);
        provinceWheel.setViewAdapter(new ProvinceAdapter(this));

        cityWheel = (WheelHomeView) pickerContainerV.findViewById(R.id.wheel_city);
        cityWheel.setVisibleItems(2);

        districtWheel = (WheelHomeView) pickerContainerV.findViewById(R.id.wheel_district);
        districtWheel.setVisibleItems(2);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel leaves regionCode and the label unchanged; the picked values are
                // discarded.
                popupWindow.dismiss();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Shows the fullAddress last computed by update() and takes the region code picked
                // there.
                regionCode = pickedRegionCode;
                mAddressTv.setText(fullAddress);
                mAddressTv.setTextColor(getResources().getColor(R.color.color_1A1A1A));

                popupWindow.dismiss();
            }
        });

        // Only the WheelHomeView overload acts; the WheelView one is required by the interface and
        // left empty.
        provinceWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            }

            @Override
            public void onChanged(WheelHomeView wheel, int oldValue, int newValue) {
                // Cascades on item changes made without a scroll, for example from setCurrentItem;
                // during a scroll the finish handler does it.
                if (!isScrolling) {
                    updateCity(newValue);
                }
            }
        });
        provinceWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
            }

            @Override
            public void onScrollingStarted(WheelHomeView wheel) {
                isScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelHomeView wheel) {
                isScrolling = false;
                // Each province scroll end rebuilds the city wheel and resets city and district to
                // 0, even if the province did not change. Example: stopping on province 3 loads
                // cities[3], then update(3, 0, 0) recomputes the picked code and label.
                updateCity(provinceWheel.getCurrentItem());
                update(provinceWheel.getCurrentItem(), cityWheel.getCurrentItem(), districtWheel.getCurrentItem());
            }
        });

        cityWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            }

            @Override
            public void onChanged(WheelHomeView wheel, int oldValue, int newValue) {
                if (!isScrolling) {
                    updateDistrict(provinceWheel.getCurrentItem(), newValue);
                }
            }
        });
        cityWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
            }

            @Override
            public void onScrollingStarted(WheelHomeView wheel) {
                isScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelHomeView wheel) {
                isScrolling = false;
                // Rebuilds districts for the chosen city with district 0, then recomputes the
                // picked code and label.
                updateDistrict(provinceWheel.getCurrentItem(), cityWheel.getCurrentItem());
                update(provinceWheel.getCurrentItem(), cityWheel.getCurrentItem(), districtWheel.getCurrentItem());
            }
        });

        // The district wheel has no changing listener because nothing depends on it; its scroll
        // end only recomputes the picked values.
        districtWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
            }

            @Override
            public void onScrollingStarted(WheelHomeView wheel) {
                isScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelHomeView wheel) {
                isScrolling = false;
                update(provinceWheel.getCurrentItem(), cityWheel.getCurrentItem(), districtWheel.getCurrentItem());
            }
        });

        // Indices are [province, city, district] for the committed regionCode.
        final int[] indexOfCodes = AddressData.getIndexByCode(regionCode);
        provinceWheel.setCurrentItem(indexOfCodes[0]);
        // Order matters: updateCity and updateDistrict each reset the district wheel to 0, so the
        // saved city and district indices are applied after them, district last.
        updateCity(indexOfCodes[0]);
        updateDistrict(indexOfCodes[0], indexOfCodes[1]);
        cityWheel.setCurrentItem(indexOfCodes[1]);
        districtWheel.setCurrentItem(indexOfCodes[2]);

        // Computes pickedRegionCode and fullAddress for the starting position, so submitting
        // without scrolling keeps the current region.
        update(indexOfCodes[0], indexOfCodes[1], indexOfCodes[2]);

        popupWindow.setWidth(PlatformUtils.getScreenWidth(this));
        // The popup spans the screen width and one third of its height; with a background, focus
        // and outside touch, a tap outside dismisses it.
        popupWindow.setHeight(PlatformUtils.getScreenHeight(this) / 3);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);

        return popupWindow;
    }

    private void requestEditAddress() {
        showLoading("");
        // Sends the lock's id, the committed regionCode and the trimmed detail text; only the
        // success callback is overridden here, and it toasts and finishes the activity.
        LockRequest.editLockAddress(lock.getLockId(), "1", regionCode, detailedAddress, new DefaultHttpRequest(null, null) {
            @Override
            public void onSuccess(Object data) {
                LockAddressActivity.this.hideLoading();
                ToastUtils2.showShortResId(R.string.save_success);
                finish();
            }
        });
    }

    private boolean checkInput() {
        // Trimming means "  " counts as empty and is rejected with the address error toast.
        detailedAddress = mAddressDetailedText.getText().toString().trim();
        if (TextUtils.isEmpty(detailedAddress)) {
            ToastUtils2.showShortResId(R.string.auth_reset_lock_address_error);
            return false;
        }

        if (!RegexUtils.isPrintableOrChinese(detailedAddress)) {
            ToastUtils2.showShortToast(getString(R.string.please_input_again));
            return false;
        }

        return true;
    }

    /**
     * Sets pickedRegionCode and fullAddress from wheel indices. For example, indices (0, 1, 2) give
     * "province0 city1 district2", with names separated by single spaces. A province without
     * cities, or an index out of range, leaves those names empty, e.g. "province0  ". fullAddress
     * is left unchanged when the province name is empty.
     */
    private void update(int provinceIndex, int cityIndex, int districtIndex) {
        // The province index is used outside the try, so only city and district lookups are
        // guarded.
        String provinceName = (String) AddressData.getProvinces()[provinceIndex];
        pickedRegionCode = (String) AddressData.getCode(provinceIndex, cityIndex, districtIndex);
        String cityName = "";
        String districtName = "";
        // A city or district index out of range throws inside the try and is logged; names found
        // before the throw are kept, e.g. a valid city with a bad district gives "province city ".
        if (AddressData.getCitys()[provinceIndex] != null) {
            try {
                if (AddressData.getCitys()[provinceIndex].length > 0) {
                    cityName = (String) AddressData.getCitys()[provinceIndex][cityIndex];
                    if (AddressData.getDisctricts()[provinceIndex][cityIndex] != null && AddressData.getDisctricts()[provinceIndex][cityIndex].length > 0) {
                        districtName = (String) AddressData.getDisctricts()[provinceIndex][cityIndex][districtIndex];
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(provinceName)) {
            fullAddress = provinceName + " " + cityName + " " + districtName;
        }
    }

    private void updateCity(int index) {
        // Reads the activity's cities copy, refreshed by the loader, while update() reads
        // AddressData directly. The city wheel is reset to 0 and the districts follow that city.
        ArrayWheelAdapter<Object> cityWheelAdapter = new ArrayWheelAdapter<>(this, cities[index]);
        cityWheelAdapter.setTextSize(18);
        cityWheel.setViewAdapter(cityWheelAdapter);
        cityWheel.setCurrentItem(0);
        updateDistrict(index, 0);
    }

    private void updateDistrict(int provinceIndex, int cityIndex) {
        // Starts empty so that an out-of-range city index gives an empty district wheel instead of
        // an exception.
        Object[] districtWheelAdapters = new Object[0];
        try {
            districtWheelAdapters = districts[provinceIndex][cityIndex];
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayWheelAdapter<Object> dictrictWheelAdapter = new ArrayWheelAdapter<>(this, districtWheelAdapters);
        dictrictWheelAdapter.setTextSize(18);
        districtWheel.setViewAdapter(dictrictWheelAdapter);
        districtWheel.setCurrentItem(0);
    }

    /**
     * Copies the province array reference once, when the adapter is created in
     * createAddressPicker, after loading is done.
     */
    private class ProvinceAdapter extends AbstractWheelAdapter {

        private Object[] provinces = AddressData.getProvinces();

        protected ProvinceAdapter(Context context) {
            // Each row inflates pro_wheel_item and puts the province name in pro_wheel_item_txt.
            super(context, R.layout.pro_wheel_item, 0);
            setItemTextResource(R.id.pro_wheel_item_txt);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }

        @Override
        public int getItemsCount() {
            return provinces.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return (CharSequence) provinces[index];
        }
    }
}
