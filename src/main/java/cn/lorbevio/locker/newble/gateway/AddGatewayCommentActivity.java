/*
 * Collects a name, region and street address for a gateway, posts them with the gateway's type,
 * hardware and software versions to the server, and on success opens the Wi-Fi setup screen. The
 * device data arrives in the launch extras and is read in onCreate before the views are wired.
 * Tapping the region field opens a popup with three linked wheels (province, city, district).
 * Scrolling those wheels keeps the region code and the field text in step, and that code is later
 * sent by the save button. The region tables load on a background thread while a progress dialog
 * is shown.
 */
package cn.lorbevio.locker.newble.gateway;

import android.content.Context;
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

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.ArrayWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

import java.util.ArrayList;

import org.xutils.http.RequestParams;

public class AddGatewayCommentActivity extends BaseActivity {

    /**
     * Bundle keys read in onCreate; GATEWAY_TYPE and ARRARY_BLE are also written into the bundle
     * handed to the next screen.
     */
    public static final String HVERSION    = "HVERSION";
    public static final String FVERSION    = "FVERSION";
    public static final String LOCKER_NO = "LOCKERON";
    public static final String ARRARY_BLE    = "ARRARY_BLE";
    public static final String GATEWAY_TYPE    = "GATEWAY_TYPE";

    /**
     * Set on a successful save to the first entry of mBleDevice; its lock number is passed on as
     * NODE_NO.
     */
    BleDevice mBleAdd;
    /**
     * Starts as an empty list and is replaced by the launch extras when they are present.
     */
    ArrayList<BleDevice> mBleDevice = new ArrayList<>();
    private String mKeyId;
    private int mHversion;
    private int mSversion;
    private String LockerNo;

    private EditText mLockerComment;
    private EditText mRegionCodeET;
    private EditText mAddressDetailET;
    private View mRoot;
    private View mSave;
    /**
     * Written by update() each time the wheels settle. It is read both by the save check and to
     * choose the wheels' starting position when the popup opens.
     */
    private String mRegionCode;
    private Key mKey;
    private short mGatewayType;

    private View.OnClickListener mSaveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //如果区域信息为空并且名称为空提示错误，提示用户填写完整信息
            if (TextUtils.isEmpty(mRegionCode) && TextUtils.isEmpty(mLockerComment.getText().toString())) {
                showDialog("请填写完整信息");
                return;
            }
            // The button is disabled for 1000 ms so a quick double tap does not post the same
            // gateway twice.
            mSave.setClickable(false);
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    mSave.setClickable(true);
                }
            }, 1000);

            showProgressDialogIntederminate(false);
            String addressDetail = mAddressDetailET.getText().toString().trim();
            RequestParams params = new RequestParams(ApiUrls.addGatewayUrl);
            params.addBodyParameter("node_no", LockerNo);
            params.addBodyParameter("remark_name", mLockerComment.getText().toString());
            params.addBodyParameter("region_code", mRegionCode);
            params.addBodyParameter("address", addressDetail);
            // The numeric fields are turned into strings with + "" because the request body only
            // takes strings.
            params.addBodyParameter("type", mGatewayType + "");
            params.addBodyParameter("hardware_version", mHversion + "");
            params.addBodyParameter("software_version", mSversion + "");
            HttpClient.post(params, mHttpCallback);
        }
    };

    private HttpCallback mHttpCallback = new HttpCallback() {

        @Override
        public void onFinished(final String result) {
            dismissProgressDialog();
            // This handler dismisses the progress dialog and always shows the network-exception
            // message, whatever result it receives.
            showErrorDialog(getString(R.string.key_detail_name_error_network_exception));
        }

        @Override
        public void onSuccess(final String result) {
            dismissProgressDialog();// dismiss the tips of processing
            ApiResponse response = new ApiResponse(result);
            // Only the code "HH0000" counts as success; any other code shows the server's message
            // and keeps the form open.
            if ("HH0000".equals(response.getCode())) {
                String addressDetail = mAddressDetailET.getText().toString().trim();
                if (mBleDevice != null) {
                    mBleAdd = mBleDevice.get(0);
                }

                showToast("设置成功");
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_KEY_ID", mKeyId);
                bundle.putShort(GATEWAY_TYPE, mGatewayType);
                bundle.putString("NODE_NO", mBleAdd.getLockNo());
                bundle.putParcelableArrayList(ARRARY_BLE, mBleDevice);
                // finish() follows the launch so that pressing back from the Wi-Fi screen does not
                // come back to this form.
                ActivityUtils.startActivity(AddGatewayCommentActivity.this, InstallGatewayWifiActivity.class, bundle);
                finish();
            } else {
                //显示错误信息
                showDialog(response.getMessage());
            }
        }
    };

    private void init() {
        mRoot = findViewById(R.id.root);
        mLockerComment = (EditText)findViewById(R.id.locker_comment);
        mRegionCodeET = (EditText)findViewById(R.id.region_code);

        mRegionCodeET.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new popup is built on every tap, so the wheels are reseeded each time from the
                // current mRegionCode.
                PopupWindow pw = makePopupWindow(AddGatewayCommentActivity.this);
                int[] location = new int[2];
                mRoot.getLocationOnScreen(location);
                // Anchored at the bottom and centred, with a y offset of minus the screen height.
                pw.showAtLocation(mRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -ActivityUtils
                        .getScreenHeight(AddGatewayCommentActivity.this));

                // 隐藏输入法
                InputMethodManager imm = (InputMethodManager)AddGatewayCommentActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden after the popup is shown, so it does not cover the
                // wheels.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        mAddressDetailET = (EditText)findViewById(R.id.address_detail);
        // Prefills the address only when mKey is set.
        if (mKey != null) {
            mAddressDetailET.setText(mKey.getAddress());
        }
        mSave = findViewById(R.id.save);
        mSave.setOnClickListener(mSaveClickListener);
    }

    /**
     * The wheels are fields rather than locals because the listeners and the update methods read
     * them after makePopupWindow returns.
     */
    WheelView provinces;
    WheelView city;
    WheelView district;

    private PopupWindow makePopupWindow(Context context) {
        PopupWindow window = new PopupWindow(context);

        View view = LayoutInflater.from(context).inflate(R.layout.cities_layout, null);
        window.setContentView(view);
        provinces = (WheelView)view.findViewById(R.id.country);
        provinces.setVisibleItems(2);
        provinces.setViewAdapter(new CountryAdapter(AddGatewayCommentActivity.this));

        city = (WheelView)view.findViewById(R.id.city);
        city.setVisibleItems(2);
        district = (WheelView)view.findViewById(R.id.ccity);
        district.setVisibleItems(2);

        // Wheel 滚动监听器

        provinces.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // During a drag the cascade is skipped and runs once in onScrollingFinished. For
                // example, dragging from 3 to 5 fires onChanged several times but rebuilds the
                // city list only once, for province 5.
                if (!scrolling) {
                    updateCity(newValue);
                }
                LogUtils.debug("Provinces change:" + oldValue + ", " + newValue);
            }
        });

        provinces.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                // updateCity resets the city and district wheels to 0, so update() then records
                // province 5, city 0, district 0.
                updateCity(provinces.getCurrentItem());
                update(provinces.getCurrentItem(), city.getCurrentItem(), district.getCurrentItem());
            }
        });

        city.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling) {
                    updateDistrict(provinces.getCurrentItem(), newValue);
                }
            }
        });

        city.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateDistrict(provinces.getCurrentItem(), city.getCurrentItem());
                update(provinces.getCurrentItem(), city.getCurrentItem(), district.getCurrentItem());
            }
        });

        district.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                update(provinces.getCurrentItem(), city.getCurrentItem(), district.getCurrentItem());
            }
        });

        // 初始化地区
        int[] region = AddressData.getIndexByCode(mRegionCode);
        provinces.setCurrentItem(region[0]);
        // These steps run in order because updateCity and updateDistrict each rebuild an adapter
        // and reset its wheel to 0. The district index is therefore set only after the last
        // rebuild, so region[2] is not overwritten.
        updateCity(region[0]);
        updateDistrict(region[0], region[1]);
        city.setCurrentItem(region[1]);
        district.setCurrentItem(region[2]);
        update(region[0], region[1], region[2]);

        window.setWidth(ActivityUtils.getScreenWidth(AddGatewayCommentActivity.this));
        // The popup fills the screen width and half its height. Focusable and outside-touchable
        // let a tap outside the popup close it.
        window.setHeight(ActivityUtils.getScreenHeight(AddGatewayCommentActivity.this) / 2);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setFocusable(true);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        return window;
    }

    /**
     * A single flag is shared by all three wheels; any one of them scrolling stops the others'
     * change cascade.
     */
    private boolean scrolling = false;

    /**
     * Updates the city wheel
     */
    private void updateCity(int index) {
        // Reads cities rather than AddressData directly, so it picks up the tables that the loader
        // thread puts in place.
        ArrayWheelAdapter<Object> adapter = new ArrayWheelAdapter<Object>(AddGatewayCommentActivity.this,
                cities[index]);
        adapter.setTextSize(14);
        city.setViewAdapter(adapter);
        city.setCurrentItem(0);
        // A new province always starts at its first city and that city's first district.
        updateDistrict(index, 0);
    }

    /**
     * Updates the district wheel
     */
    private void updateDistrict(int province, int city) {
        Object[] cDistricts = new Object[0];
        try {
            // When the province or city index has no entry, the lookup throws and the wheel is
            // left with an empty list instead.
            cDistricts = districts[province][city];
        } catch (Exception e) {
            // ingore
        }
        ArrayWheelAdapter<Object> adapter = new ArrayWheelAdapter<Object>(AddGatewayCommentActivity.this, cDistricts);
        adapter.setTextSize(14);
        district.setViewAdapter(adapter);
        district.setCurrentItem(0);
    }

    private void update(int provinceIndex, int cityIndex, int districtIndex) {
        // The province name is read without a guard, so provinceIndex must be valid; the city and
        // district lookups below are guarded.
        String province = (String)AddressData.getProvinces()[provinceIndex];
        String city = "";
        String district = "";

        // The region code is stored even when the city or district name lookup below fails.
        mRegionCode = (String)AddressData.getCode(provinceIndex, cityIndex, districtIndex);
        Object[] myCities = AddressData.getCitys()[provinceIndex];
        try {
            if (myCities != null && myCities.length > 0) {
                city = (String)myCities[cityIndex];
                Object[] myDistricts = AddressData.getDisctricts()[provinceIndex][cityIndex];
                if (myDistricts != null && myDistricts.length > 0) {
                    district = (String)myDistricts[districtIndex];
                }
            }
        } catch (Exception e) {
            // ignore
        }
        // The three names are joined with single spaces. When a province has no cities, city and
        // district stay empty, giving the province name followed by two spaces.
        mRegionCodeET.setText(province + " " + city + " " + district);
        LogUtils.debug("Select code is:" + mRegionCode);
    }

    /**
     * Filled at construction; onCreate replaces both after AddressData.init() finishes.
     */
    Object[][] cities = AddressData.getCitys();
    /**
     * Indexed as [province][city][district], the same way updateDistrict and update index them.
     */
    Object[][][] districts = AddressData.getDisctricts();

    /**
     * Adapters for country
     */
    private class CountryAdapter extends AbstractWheelAdapter {

        // Countries names
        private Object[] countries = AddressData.getProvinces();

        protected CountryAdapter(Context context) {
            // Each province row is inflated from country_layout, and its label is the view with id
            // country_name.
            super(context, R.layout.country_layout, 0);
            setItemTextResource(R.id.country_name);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }

        @Override
        public int getItemsCount() {
            // The wheel asks for this count to size its list, and getItemText is then called only
            // for indexes below it.
            return countries.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Entries are stored as Object and cast here, so every element must be a CharSequence.
            return (CharSequence)countries[index];
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_gateeway_comment);
        setTitle("网关信息");
        Bundle extra = getExtra();
        // If there are no extras, the versions and type stay 0, LockerNo stays null and mBleDevice
        // stays empty.
        if (extra != null) {
            mHversion = extra.getInt(HVERSION);
            mSversion =  extra.getInt(FVERSION);
            mGatewayType = extra.getShort(GATEWAY_TYPE);
            LockerNo = extra.getString(LOCKER_NO);
            mBleDevice = extra.getParcelableArrayList(ARRARY_BLE);
        }
        // init() runs after the extras are read. It has to run before the loader thread starts,
        // because the wheels and the save button are only wired up here.
        init();
        showProgressDialogIntederminate(false);
        // Region tables are reloaded off the main thread; cities and districts are replaced only
        // after AddressData.init() returns, so the wheels read the loaded tables from then on.
        new Thread(new Runnable() {

            @Override
            public void run() {
                AddressData.init();
                cities = AddressData.getCitys();
                districts = AddressData.getDisctricts();
                // The loader thread closes the progress dialog; until then the wheels can still
                // read the tables assigned when the activity was constructed.
                dismissProgressDialog();
            }
        }).start();
    }
}
