/*
 * Collects the details of a lock installation and posts them to the server. onCreate reads the
 * locker number from the launch extras. When the extras are present, it binds every view and
 * attaches listener objects built with this activity; without them it shows an error and schedules
 * an exit after 2.5 seconds. The installer ID can be checked on its own with verifyInstallId. The
 * district comes from a three-wheel popup built by showCityPicker together with setupWheel and
 * setupNestedWheel, and submitInstall validates the form and sends it.
 */
package cn.lorbevio.locker.installer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.WheelViewWidget.ArrayWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

public class InstallActivity extends BaseActivity {

    /**
     * Locker number from the launch extras, null when the extra is absent. It is shown in
     * lockNoView and sent as lockerNo.
     */
    private String lockerNo;

    // Views

    TextView lockNoView;
    EditText installerIdInput;
    View installerIdConfirm;
    View propertyView;
    EditText sourceIdInput;
    EditText roomIdInput;
    EditText houseIdInput;
    TextView addressDistrictView;
    EditText addressDetailInput;
    RadioButton doorOutsideRadio;
    RadioButton doorInsideRadio;
    RadioButton leftOutsideRadio;
    RadioButton leftInsideRadio;
    RadioButton rightOutsideRadio;
    RadioButton rightInsideRadio;
    EditText commentInput;
    View installButton;

    /**
     * Screen size captured in onCreate; the district popup takes the full width and half of this
     * height.
     */
    int screenWidth;
    int screenHeight;

    /**
     * -1 means no choice yet. submitInstall stops with a hint dialog while either field is still
     * -1; otherwise it sends the value as decimal text.
     */
    int doorType = -1;
    int installType = -1;
    /**
     * One listener instance is shared by both door radios and another by the four install radios,
     * so each group reports through a single object.
     */
    private CompoundButton.OnCheckedChangeListener doorTypeListener = new DoorTypeChangeListener(this);
    private CompoundButton.OnCheckedChangeListener installTypeListener = new InstallTypeChangeListener(
            this);

    boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);

        final Bundle bundle = getExtra();
        // Without extras bindViews is never called, so only the hint dialog is shown before the
        // delayed task runs 2500 ms later.
        if (bundle == null) {
            showDialog(getString(R.string.param_error_hint));
            postDelayed(new ExitAfterDelayTask(this), 2500L);
        } else {
            lockerNo = bundle.getString("InstallActivity.PARAM_LOCKER_NO", null);
            bindViews();
        }
        screenWidth = ActivityUtils.getScreenWidth(this);
        screenHeight = ActivityUtils.getScreenHeight(this);

        setTitle(R.string.install_title);
        setSwipeBackEnable(false);
    }

    /**
     * Builds and shows a popup as wide as the screen and half its height, holding three linked
     * wheels. The first wheel gets CountryAdapter. The other two start with zero visible items and
     * are driven by listeners that receive the province table (Object[][]) or the district table
     * (Object[][][]), along with the wheels they read from. The popup is focusable, accepts
     * outside touches and is returned to the caller.
     */
    final PopupWindow showCityPicker(final Context context) {
        PopupWindow popwindow = new PopupWindow(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.cities_layout, null);
        popwindow.setContentView(view);

        final Object[][] provinces = AddressData.getCitys();
        final Object[][][] citys = AddressData.getDisctricts();

        WheelView countryWheel = (WheelView) view.findViewById(R.id.country);
        countryWheel.setVisibleItems(3);
        countryWheel.setViewAdapter(new CountryAdapter(this, this));
        WheelView cityWheel = (WheelView) view.findViewById(R.id.city);
        cityWheel.setVisibleItems(0);
        WheelView ccityWheel = (WheelView) view.findViewById(R.id.ccity);
        ccityWheel.setVisibleItems(0);

        // All listeners are registered before setCurrentItem(1) below, so the initial selection is
        // made with them in place.
        countryWheel.addChangingListener(new CountryChangeListener(this, cityWheel, provinces));
        countryWheel.addScrollingListener(new CityWheelListener(this, cityWheel, provinces, countryWheel, ccityWheel));
        cityWheel.addChangingListener(new DistrictWheelListener(this, ccityWheel, citys, countryWheel));
        cityWheel.addScrollingListener(new DistrictCityWheelListener(this, ccityWheel, citys, countryWheel, cityWheel));
        ccityWheel.addChangingListener(new CityChangeListener(this, countryWheel, cityWheel, ccityWheel));

        countryWheel.setCurrentItem(1);
        popwindow.setWidth(screenWidth);
        popwindow.setHeight(screenHeight / 2);
        popwindow.setFocusable(true);
        popwindow.setTouchable(true);
        popwindow.setOutsideTouchable(true);
        popwindow.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -screenHeight);
        return popwindow;
    }

    /**
     * Must run after setContentView, because every lookup reads the inflated activity_install
     * layout. It fills in the locker number and wires the confirm, district, radio and install
     * controls.
     */
    private void bindViews() {
        lockNoView = (TextView) findViewById(R.id.lock_no);
        lockNoView.setText(lockerNo);

        installerIdInput = (EditText) findViewById(R.id.installer_id);
        installerIdConfirm = findViewById(R.id.installer_id_confirm);
        installerIdConfirm.setOnClickListener(new InstallerIdConfirmClickListener(this));

        propertyView = findViewById(R.id.property);

        sourceIdInput = (EditText) findViewById(R.id.source_id);
        houseIdInput = (EditText) findViewById(R.id.house_id);
        roomIdInput = (EditText) findViewById(R.id.room_id);

        addressDistrictView = (TextView) findViewById(R.id.address_district);
        addressDistrictView.setOnClickListener(new DistrictClickListener(this));

        addressDetailInput = (EditText) findViewById(R.id.address_detail);

        doorOutsideRadio = (RadioButton) findViewById(R.id.door_outside);
        doorOutsideRadio.setOnCheckedChangeListener(doorTypeListener);
        doorInsideRadio = (RadioButton) findViewById(R.id.door_inside);
        doorInsideRadio.setOnCheckedChangeListener(doorTypeListener);
        leftOutsideRadio = (RadioButton) findViewById(R.id.left_outside);
        leftOutsideRadio
                .setOnCheckedChangeListener(installTypeListener);
        leftInsideRadio = (RadioButton) findViewById(R.id.left_inside);
        leftInsideRadio.setOnCheckedChangeListener(installTypeListener);
        rightOutsideRadio = (RadioButton) findViewById(R.id.right_outside);
        rightOutsideRadio
                .setOnCheckedChangeListener(installTypeListener);
        rightInsideRadio = (RadioButton) findViewById(R.id.right_inside);
        rightInsideRadio
                .setOnCheckedChangeListener(installTypeListener);

        commentInput = (EditText) findViewById(R.id.comment);

        installButton = findViewById(R.id.install);
        installButton.setOnClickListener(new InstallClickListener(this));
    }

    /**
     * Shows row init of a two-level table and selects its middle entry by integer division: a row
     * of 5 selects index 2, a row of 4 also index 2, and an empty row index 0. init must be a
     * valid row index, or the array access throws.
     */
    final void setupWheel(WheelView wheel, Object[][] items, int init) {
        ArrayWheelAdapter<Object> adapter = new ArrayWheelAdapter<Object>(this, items[init]);
        adapter.setTextSize(18);
        wheel.setViewAdapter(adapter);
        wheel.setCurrentItem(items[init].length / 2);
    }

    /**
     * Like setupWheel but for a three-level table: it shows items[pInit][cInit] and selects a
     * quarter of the way in, so 8 entries select index 2 and 3 entries index 0.
     */
    final void setupNestedWheel(WheelView wheel, Object[][][] items, int pInit, int cInit) {
        ArrayWheelAdapter<Object> adapter = new ArrayWheelAdapter<Object>(this, items[pInit][cInit]);
        adapter.setTextSize(18);
        wheel.setViewAdapter(adapter);
        wheel.setCurrentItem(items[pInit][cInit].length / 4);
    }

    /**
     * Reads every field, then checks only three things, in this order: a non-empty district, a
     * chosen door type and a chosen install type. The first failure shows its hint and returns
     * without a request. The installer, source, room and house IDs, the address detail and the
     * comment are sent as typed, even when empty.
     */
    final void submitInstall() {
        final String lockerNo = this.lockerNo;
        final String installId = installerIdInput.getText().toString();
        final String sourceId = sourceIdInput.getText().toString();
        final String roomId = roomIdInput.getText().toString();
        final String houseId = houseIdInput.getText().toString();
        String district = addressDistrictView.getText().toString();
        if (TextUtils.isEmpty(district)) {
            showDialog(getString(R.string.district_is_empty));
            return;
        }
        String addressDetail = addressDetailInput.getText().toString();
        if (doorType == -1) {
            showDialog(getString(R.string.door_type_is_empty));
            return;
        }

        if (installType == -1) {
            showDialog(getString(R.string.install_type_is_empty));
            return;
        }
        final String comment = commentInput.getText().toString();
        RequestParams params = new RequestParams();
        params.addBodyParameter("lockerNo", lockerNo);
        params.addBodyParameter("installId", installId);
        params.addBodyParameter("sourceId", sourceId);
        params.addBodyParameter("roomId", roomId);
        params.addBodyParameter("houseId", houseId);
        params.addBodyParameter("district", district);
        params.addBodyParameter("addressDetail", addressDetail);
        // String concatenation turns the int into its decimal text, e.g. doorType 1 becomes "1".
        params.addBodyParameter("mDoorType", "" + doorType);
        params.addBodyParameter("mInstallType", "" + installType);
        params.addBodyParameter("comment", comment);

        // The progress dialog goes up before the request, whose response is handed to
        // InstallCallback built with this activity.
        showProgressDialogIntederminate(false);
        ApiClient.request(ApiUrls.INSTALL_LOCKER, params, new InstallCallback(this));
    }

    /**
     * Sends only the installer ID, under the key install_id, to the check endpoint; an empty field
     * shows a hint and sends nothing.
     */
    final void verifyInstallId() {
        final String installId = installerIdInput.getText().toString();
        if (TextUtils.isEmpty(installId)) {
            showDialog(getString(R.string.install_id_is_empty));
            return;
        }
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams();
        params.addBodyParameter("install_id", installId);
        ApiClient.request(ApiUrls.CHECK_INSTALLER_ID, params,
                new InstallIdCallback(this));
    }

    /**
     * Does not call super, so Back never closes the screen directly. Instead it opens a
     * confirmation dialog that ignores Back and outside touches, and QuitDialogListener receives
     * the button choice.
     */
    @Override
    public void onBackPressed() {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setMessage(getString(R.string.quit_install));
        builder.setPositiveButton(R.string.confirm);
        builder.setOnButtonClickListener(new QuitDialogListener(this));
        builder.setNegativeButton(R.string.cancel);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.show();
    }

}
