/*
 * Shows and edits one gateway node. The node in the launching intent's "extra" bundle fills the
 * form, and a NODE_DETAIL request replaces it with the server copy. Remark, region and address are
 * saved with SAVE_NODE, and DELETE_NODE runs after a confirm dialog. The region comes from a popup
 * of three linked wheels fed by AddressData, which is loaded on a worker thread. isCityInited
 * keeps the popup closed until that load ends, and the wheels write the picked code into
 * mRegionCode for saving. A successful delete, save or removal sets GatewayListFragment.isRefresh.
 */
package cn.lorbevio.locker.newble.gateway;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.locker.manager.LockerManager;
import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.ArrayWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

/**
 * 描述：网关详情
 **/
public class GatewayDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for GatewayRemoveHintActivity; onActivityResult closes this screen when that
     * activity returns RESULT_OK.
     */
    public static final int REQUEST_REMOVE = 1;
    private CommonItemView mNo;
    private CommonItemView mRemark;
    private EditText mRemarkEdit;
    private CommonItemView mWifSet;
    private CommonItemView mDelete;
    private Button mSave;
    /**
     * Set true by the worker thread in initCity once AddressData is loaded; volatile because the
     * UI thread reads it in the region field's click handler and in updateDetailView.
     */
    private volatile boolean isCityInited = false;

    WheelView provinces;
    WheelView city;
    WheelView district;

    private View mRoot;
    private EditText mRegionCodeEdit;
    /**
     * Region code sent by doSaveNode. It is taken from the intent's node in init and overwritten
     * by update whenever a wheel settles; it stays null if neither happened.
     */
    private String mRegionCode;
    private EditText mDetailEdit;

    /**
     * Key for every server request here; getGatewayDetail sends nothing when it is empty.
     */
    private String mNodeId;
    private Node mNode;

    /**
     * On code HH0000 the response's "data" field is parsed into a new Node and the form is
     * redrawn; other codes leave the current node and views untouched.
     */
    private HttpCallback mDetailCallback = new HttpCallback() {
        @Override
        public void onSuccess(String data) {
            ApiResponse response = new ApiResponse(data);
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                JSONObject json = response.getJson();
                if (json != null) {
                    mNode = JSON.parseObject(json.getString("data"), Node.class);
                    updateDetailView();
                }
            }
        }

        @Override
        public void onFinished(String data) {

        }
    };

    /**
     * On success the refresh flag is set and the screen closes only when the success dialog is
     * dismissed, so the user sees the result first; any other code shows the server's message and
     * the screen stays open.
     */
    private void doDeleteGateway() {
        RequestParams request = new RequestParams(ApiUrls.DELETE_NODE);
        request.addBodyParameter("node_id", mNodeId);
        HttpClient.send(request, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                ApiResponse response = new ApiResponse(data);
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    showDialog(getString(R.string.gateway_delete_success)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            GatewayListFragment.isRefresh = true;
                            finish();
                        }
                    });
                } else {
                    showDialog(response.getMessage());
                }
            }

            @Override
            public void onFinished(String data) {
                showDialog("请检查网络是否畅通");
            }
        });
    }

    /**
     * Sends the current form: remark and address come straight from the edit fields, while the
     * region is sent as mRegionCode rather than the region field's display text.
     */
    private void doSaveNode() {
        showProgressDialogIntederminate(false);
        RequestParams request = new RequestParams(ApiUrls.SAVE_NODE);
        request.addBodyParameter("node_id", mNodeId);
        request.addBodyParameter("remark_name", mRemarkEdit.getText().toString());
        request.addBodyParameter("region_code", mRegionCode);
        request.addBodyParameter("address", mDetailEdit.getText().toString());

        HttpClient.send(request, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(data);
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    // Mirror the saved values into the local node so the node handed to the
                    // removal screen carries the edits without a new detail request.
                    if (mNode != null) {
                        mNode.setRegion_code(mRegionCode);
                        mNode.setRemark_name(mRemarkEdit.getText().toString());
                        mNode.setAddress(mDetailEdit.getText().toString());
                    }
                    GatewayListFragment.isRefresh = true;
                    showDialog(getString(R.string.gateway_save_success));
                } else {
                    showDialog(response.getMessage());
                }
            }

            @Override
            public void onFinished(String data) {
                dismissProgressDialog();
                showDialog(getString(R.string.wifi_exception));
            }
        });
    }

    private void init() {
        mRoot = findViewById(R.id.root);
        mNo = (CommonItemView) findViewById(R.id.gd_no);
        mNo.setLeftText(getString(R.string.gateway_no) + getString(R.string.common_colon));
        mNo.setCenterTextColor(R.color.text_grey);
        mRemark = (CommonItemView) findViewById(R.id.gd_remark);
        mRemarkEdit = mRemark.getmCenterEdit();
        mWifSet = (CommonItemView) findViewById(R.id.gd_wifi_set);
        mWifSet.setBackgroundResource(R.drawable.button_selector);
        mDelete = (CommonItemView) findViewById(R.id.gd_delete);
        mDelete.setBackgroundResource(R.drawable.button_selector);
        mSave = (Button) findViewById(R.id.gd_save);
        mRegionCodeEdit = (EditText) findViewById(R.id.region_code);
        mDetailEdit = (EditText) findViewById(R.id.address_detail);

        mWifSet.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mSave.setOnClickListener(this);
        // The detail request starts here, before the intent's node is drawn below; when its
        // success callback runs, updateDetailView overwrites the fields with the server copy.
        getGatewayDetail();

        mRegionCodeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheels index into cities and districts, so the popup stays closed until
                // initCity's worker has loaded AddressData.
                if (!isCityInited) {
                    return;
                }
                PopupWindow popupWindow = makePopupWindow(GatewayDetailActivity.this);
                int[] location = new int[2];
                mRoot.getLocationOnScreen(location);
                popupWindow.showAtLocation(mRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -ActivityUtils.getScreenHeight(GatewayDetailActivity.this));
                //隐藏软盘
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager.isActive()) {
                    //失去软键盘焦点
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // Only the node from the intent starts the address load. If the intent carried none,
        // initCity is never called, isCityInited stays false and taps on the region field do
        // nothing.
        if (mNode != null) {
            mNo.setCenterText(mNode.getNode_no());
            mRegionCode = mNode.getRegion_code();
            initCity();
        }
    }

    /**
     * Snapshots taken when the activity is built; initCity replaces them after AddressData.init so
     * the wheels read the loaded tables.
     */
    Object[][] cities = AddressData.getCitys();
    Object[][][] districts = AddressData.getDisctricts();

    private void initCity() {
        // AddressData.init runs off the UI thread. The volatile flag is written after both tables
        // are assigned, so a reader that sees it true also sees the new arrays.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AddressData.init();
                cities = AddressData.getCitys();
                districts = AddressData.getDisctricts();
                isCityInited = true;
                // The field text is handed to postDelayed with no delay instead of being set from
                // this worker thread. This covers a detail callback that ran before the load
                // finished and so skipped the region text.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!StringUtils.isEmpty(mNode.getRegion_code())) {
                            mRegionCodeEdit.setText((String) AddressData.getDetailByCode(mNode.getRegion_code()));
                        }
                    }
                }, 0);
            }
        }).start();
    }

    /**
     * Builds a new popup on each tap. A province change rebuilds the city list and resets city and
     * district to their first item; a city change rebuilds the district list. The shared scrolling
     * flag holds these rebuilds back while a wheel is dragged. When the drag ends, the dependent
     * list is rebuilt once and update writes the code and text.
     */
    private PopupWindow makePopupWindow(Context context) {
        PopupWindow popupWindow = new PopupWindow(context);
        View popuView = LayoutInflater.from(context).inflate(R.layout.cities_layout, null);
        popupWindow.setContentView(popuView);
        provinces = (WheelView) popuView.findViewById(R.id.country);
        provinces.setVisibleItems(2);
        provinces.setViewAdapter(new GatewayDetailActivity.CountryAdapter(GatewayDetailActivity.this));

        //城市
        city = (WheelView) popuView.findViewById(R.id.city);
        city.setVisibleItems(2);
        //市区
        district = (WheelView) popuView.findViewById(R.id.ccity);
        district.setVisibleItems(2);

        //第一级
        provinces.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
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
                updateCity(provinces.getCurrentItem());
                update(provinces.getCurrentItem(), city.getCurrentItem(), district.getCurrentItem());
            }
        });

        //第二级
        city.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling)
                    updateDistrict(provinces.getCurrentItem(), newValue);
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

        //第三级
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

        // Restores the saved region. Both update methods reset their wheel to item 0, so the city
        // and district positions are set only after their lists are rebuilt. Example: indexes {3,
        // 1, 2} loads cities[3] and districts[3][0], then districts[3][1], then selects city 1 and
        // district 2, and update(3, 1, 2) refreshes the code and text.
        int[] indexes = AddressData.getIndexByCode(mRegionCode);
        provinces.setCurrentItem(indexes[0]);
        updateCity(indexes[0]);
        updateDistrict(indexes[0], indexes[1]);
        city.setCurrentItem(indexes[1]);
        district.setCurrentItem(indexes[2]);
        update(indexes[0], indexes[1], indexes[2]);

        popupWindow.setWidth(ActivityUtils.getScreenWidth(this));
        // The popup spans the full screen width and half its height.
        popupWindow.setHeight(ActivityUtils.getScreenHeight(this) / 2);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }

    /**
     * Derives mRegionCode from the three indexes and writes "province city district" into the
     * region field. A province with no cities leaves both names empty. An index outside a list
     * throws inside the try and keeps the names found so far: a valid city with a bad district
     * index gives "Province City " with an empty last part.
     */
    private void update(int i, int j, int k) {
        String country = (String) AddressData.getProvinces()[i];
        String cityStr = "";
        String distr = "";
        mRegionCode = (String) AddressData.getCode(i, j, k);
        Object[] m = AddressData.getCitys()[i];
        if (m != null && m.length > 0) {
            try {
                cityStr = (String) m[j];
                Object[] s = AddressData.getDisctricts()[i][j];
                if (s != null && s.length > 0) {
                    distr = (String) s[k];
                }
            } catch (Exception e) {
            }
        }
        mRegionCodeEdit.setText(country + " " + cityStr + " " + distr);
        LogUtils.debug("Select code is:" + mRegionCode);
    }

    /**
     * Updates the city wheel
     */
    private void updateCity(int index) {
        // The province index picks the city list; the district wheel is then rebuilt for that
        // province's first city, to match the city wheel being reset to 0.
        ArrayWheelAdapter<Object> adapterCity = new ArrayWheelAdapter<Object>(this, cities[index]);
        adapterCity.setTextSize(14);
        city.setViewAdapter(adapterCity);
        city.setCurrentItem(0);
        updateDistrict(index, 0);
    }

    /**
     * Province wheel adapter. The province array is captured once when the popup creates it, and
     * each row shows its entry in country_layout's country_name view.
     */
    private class CountryAdapter extends AbstractWheelAdapter {
        // Countries names
        private Object countries[] = AddressData.getProvinces();

        protected CountryAdapter(Context context) {
            super(context, R.layout.country_layout, 0);

            setItemTextResource(R.id.country_name);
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

    /**
     * Shared by all three wheels: it is true while any of them is dragged, so the changing
     * listeners skip their rebuilds until the drag ends.
     */
    private boolean scrolling = false;

    /**
     * Updates the district wheel
     */
    private void updateDistrict(int i, int j) {
        // Falls back to an empty list when the indexes reach no district array, such as an
        // out-of-range city index, so the district wheel shows nothing and nothing is thrown.
        Object[] ccities = new Object[]{};
        try {
            ccities = districts[i][j];
        } catch (Exception e) {

        }
        ArrayWheelAdapter<Object> adapterCCity = new ArrayWheelAdapter<Object>(this, ccities);
        adapterCCity.setTextSize(14);
        district.setViewAdapter(adapterCCity);
        district.setCurrentItem(0);
    }

    /**
     * Redraws the form from mNode, including the signal icon built from its communication status
     * and Wi-Fi RSSI. The region text is set only once the address data is loaded; before that,
     * initCity's posted task fills it when it runs. mRegionCode is not refreshed here, so saving
     * still sends the code from the intent's node or from the wheels.
     */
    private void updateDetailView() {
        if (mNode == null) return;
        mNo.setCenterText(mNode.getNode_no());
        mNo.getmRightImageView().setVisibility(View.VISIBLE);
        mNo.setRightImage(LockerManager.getRssiIcon(mNode.getComu_status(), mNode.getWifi_rssi()));
        mRemarkEdit.setText(mNode.getRemark_name());
        mDetailEdit.setText(mNode.getAddress());
        if (isCityInited && !StringUtils.isEmpty(mNode.getRegion_code())) {
            mRegionCodeEdit.setText((String) AddressData.getDetailByCode(mNode.getRegion_code()));
        }

    }

    public void getGatewayDetail() {
        if (StringUtils.isEmpty(mNodeId)) {
            return;
        }
        RequestParams request = new RequestParams(ApiUrls.NODE_DETAIL);
        request.addBodyParameter("node_id", mNodeId);
        HttpClient.send(request, mDetailCallback);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_REMOVE with RESULT_OK means the removal screen succeeded, so the list is flagged
        // for refresh and this screen closes.
        switch (requestCode) {
            case REQUEST_REMOVE:
                if (resultCode == RESULT_OK) {
                    GatewayListFragment.isRefresh = true;
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gd_delete:
                StatisticUtil.onEvent(AnalyticsEvents.DELETE_CLICK, null);
                // The delete row is disabled for 500 ms, so a double tap opens only one confirm
                // dialog.
                mDelete.setClickable(false);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDelete.setClickable(true);
                    }
                }, 500);

                try {
                    if (isFinishing()) {
                        return;
                    }

                    final Dialog dialog = new Dialog(GatewayDetailActivity.this, R.style.customDialogStyle);
                    LayoutInflater inflater = LayoutInflater.from(GatewayDetailActivity.this);
                    View view = inflater.inflate(R.layout.dialog_delete_gateway, null);

                    Button confirm = (Button) view.findViewById(R.id.confirm);
                    Button cancel = (Button) view.findViewById(R.id.cancel);
                    confirm.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Deletion runs only after this explicit confirm; cancel just closes
                            // the dialog.
                            dialog.dismiss();
                            doDeleteGateway();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                        }
                    });

                    dialog.setContentView(view);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.gd_save:
                doSaveNode();
                break;
            case R.id.gd_wifi_set:
                StatisticUtil.onEvent(AnalyticsEvents.WIFI_SET_CLICK, null);
                // Wi-Fi setup needs the node number and kind, so without a node the tap is
                // ignored.
                if (mNode == null) {
                    break;
                }
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_NODE_ID", mNodeId);
                bundle.putString("NODE_NO", mNode.getNode_no());
                bundle.putShort("NODE_KIND", mNode.getNode_kind());
                ActivityUtils.startActivity(this, InstallGatewayWifiActivity.class, bundle);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher passes a bundle under "extra" holding the serialized node and its id;
        // without it, both stay null and no detail request is made.
        Bundle extra = getIntent().getBundleExtra("extra");
        if (extra != null) {
            mNode = (Node) extra.getSerializable("PARAM_NODE");
            mNodeId = extra.getString("PARAM_NODE_ID");
        }
        setContentView(R.layout.activity_gateway_detail);
        setTitle(R.string.gateway_detail);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_gateway_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Opens the removal hint screen with the current node and id; its result comes back
            // through onActivityResult as REQUEST_REMOVE.
            case R.id.menu_gateway_remove:
                Bundle bundle = new Bundle();
                bundle.putSerializable("PARAM_NODE", mNode);
                bundle.putString("PARAM_NODE_ID", mNodeId);
                ActivityUtils.startActivityForResult(this, GatewayRemoveHintActivity.class, bundle, REQUEST_REMOVE);
                return true;
            default:
                break;
        }

        // Every other item still reaches the base class, but true is returned in every case, so
        // the menu event counts as consumed.
        super.onOptionsItemSelected(item);
        return true;
    }
}
