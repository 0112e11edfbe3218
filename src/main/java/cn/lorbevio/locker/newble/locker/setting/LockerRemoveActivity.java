/*
 * Collects the details needed to remove a lock and posts the removal request. onCreate reads a key
 * id from the "extra" bundle and looks up its Key, initViews binds the fields and pre-fills them
 * from that key, a background thread loads the region tables, and loadOrgs fetches the
 * organisation list. Typing a 10–13 character send number fetches a work record that refills the
 * form, or resets it when no record is found. Three linked wheels set regionCode. The remove
 * button checks the phone numbers, asks for confirmation (with a clear-record checkbox), then
 * submitRemove posts and, on success, finishes with RESULT_OK.
 */
package cn.lorbevio.locker.newble.locker.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.gateway.OrgBean;
import cn.lorbevio.locker.newble.gateway.OrgListAdapter;
import cn.lorbevio.locker.newble.gateway.WorkView;
import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.ArrayWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

import org.xutils.http.RequestParams;

/**
 * One click handler serves both the remove button and the organisation arrow; onClick tells them
 * apart by view id.
 */
public class LockerRemoveActivity extends BaseActivity implements OnClickListener {

	private EditText sendNoEdit;
	private EditText mobileEdit;
	private EditText mobileConfirmEdit;
	private EditText houseIdEdit;
	private EditText houseCodeEdit;
	private EditText roomIdEdit;
	private EditText regionCodeEdit;
	private EditText addressEdit;
	private TextView tipText;
	private Button removeButton;
	private CommonItemView orgItemView;
	private TextView orgTextView;
	private ImageView orgArrowImage;
	private View rootView;
	private PopupWindow orgPopup;

	private String keyId;
	private Key key;
	/**
	 * Code of the chosen organisation; when it is empty or matches no loaded org, updateOrgText
	 * shows the gateway_house_personal text instead.
	 */
	private String operatorCode;
	private WorkView workView;
	ArrayList<OrgBean> orgList;
	private OrgListAdapter orgAdapter;
	private String regionCode = "";
	/**
	 * Written by the region loader thread and read on click and in fillFromWork; being volatile, a
	 * reader that sees true also sees the provinces and cities arrays assigned before it.
	 */
	private volatile boolean regionDataLoaded = false;
	/**
	 * Sent as "Y" or "N" in clear_record; it stays true unless the confirm dialog's checkbox
	 * changes it, and keeps its last value across dialogs.
	 */
	private boolean clearRecord = true;

	TextWatcher sendNoWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each edit whose length is 10 to 13 inclusive fires a request, so typing 13 digits
			// sends four lookups (at 10, 11, 12 and 13); onSuccess drops replies whose number no
			// longer matches the field.
			if (s.toString().length() >= 10 && s.toString().length() <= 13) {
				lookupBySendNo(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * A new popup and new wheels are built on every open; the wheel fields are reassigned each
	 * time, and the starting positions come from the current regionCode.
	 */
	private PopupWindow buildRegionPopup(Context context) {
		PopupWindow popupWindow = new PopupWindow(context);
		View view = LayoutInflater.from(context).inflate(R.layout.cities_layout, null);
		popupWindow.setContentView(view);
		countryWheel = (WheelView) view.findViewById(R.id.country);
		countryWheel.setVisibleItems(2);
		countryWheel.setViewAdapter(new CountryAdapter(this));

		cityWheel = (WheelView) view.findViewById(R.id.city);
		cityWheel.setVisibleItems(2);
		districtWheel = (WheelView) view.findViewById(R.id.ccity);
		districtWheel.setVisibleItems(2);

		countryWheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// While any wheel is being dragged, change events skip reloading;
				// onScrollingFinished reloads once with the final position and refreshes the shown
				// region.
				if (!wheelScrolling) {
					updateCities(newValue);
				}
				LogUtils.log("Provinces change:" + oldValue + ", " + newValue);
			}
		});

		// 省级轮子监听器
		countryWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				wheelScrolling = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				wheelScrolling = false;
				updateCities(countryWheel.getCurrentItem());
				showRegionCode(countryWheel.getCurrentItem(), cityWheel.getCurrentItem(),
						districtWheel.getCurrentItem());
			}
		});
		// 地级市轮子监听器
		cityWheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!wheelScrolling) {
					updateDistricts(countryWheel.getCurrentItem(), newValue);
				}
			}
		});

		cityWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				wheelScrolling = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				wheelScrolling = false;
				updateDistricts(countryWheel.getCurrentItem(), cityWheel.getCurrentItem());
				showRegionCode(countryWheel.getCurrentItem(), cityWheel.getCurrentItem(),
						districtWheel.getCurrentItem());
			}
		});
		// 县级轮子监听器
		districtWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				wheelScrolling = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				wheelScrolling = false;
				showRegionCode(countryWheel.getCurrentItem(), cityWheel.getCurrentItem(),
						districtWheel.getCurrentItem());
			}
		});

		// Order matters: updateCities resets the city wheel to 0, the district list is then
		// reloaded for the saved city, and the district index is set last so those reloads do not
		// reset it to 0.
		int[] codeIndex = AddressData.getIndexByCode(regionCode);
		countryWheel.setCurrentItem(codeIndex[0]);
		updateCities(codeIndex[0]);
		updateDistricts(codeIndex[0], codeIndex[1]);
		cityWheel.setCurrentItem(codeIndex[1]);
		districtWheel.setCurrentItem(codeIndex[2]);
		showRegionCode(codeIndex[0], codeIndex[1], codeIndex[2]);
		popupWindow.setWidth(ActivityUtils.getScreenWidth(this));
		// The popup spans the full screen width and half its height.
		popupWindow.setHeight(ActivityUtils.getScreenHeight(this) / 2);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		// 让popWindow获取焦点
		popupWindow.setFocusable(true);
		// 触摸时可离开焦点
		popupWindow.setTouchable(true);
		// 点击外面的区域是否消失
		popupWindow.setOutsideTouchable(true);
		return popupWindow;
	}

	/**
	 * Updates the city wheel
	 */
	private void updateCities(int index) {
		// provinces holds AddressData.getCitys(), so provinces[index] is the city list of the
		// chosen province.
		ArrayWheelAdapter<Object> adapter = new ArrayWheelAdapter<Object>(this, provinces[index]);
		// Choosing a province always moves the city wheel back to its first entry and loads that
		// city's districts.
		adapter.setTextSize(14);
		cityWheel.setViewAdapter(adapter);
		cityWheel.setCurrentItem(0);
		updateDistricts(index, 0);
	}

	/**
	 * Updates the ccity wheel
	 */
	private void updateDistricts(int provinceId, int cityId) {
		// If the indexes do not reach a district list, the lookup throws and the wheel is given
		// this empty array instead.
		Object[] districts = new Object[] {};
		try {
			districts = cities[provinceId][cityId];
		} catch (Exception e) {
		}

		ArrayWheelAdapter<Object> adapter = new ArrayWheelAdapter<Object>(this, districts);
		adapter.setTextSize(14);
		districtWheel.setViewAdapter(adapter);
		districtWheel.setCurrentItem(0);
	}

	private void showRegionCode(int provinceId, int cityId, int districtId) {
		// regionCode comes from the three indexes alone, while the text is "province city
		// district" with blanks for missing parts; a province with no cities shows "Name  " with
		// two trailing spaces.
		String countryStr = (String) AddressData.getProvinces()[provinceId];
		String cityStr = "";
		String districtStr = "";
		regionCode = (String) AddressData.getCode(provinceId, cityId, districtId);
		Object[] cities = AddressData.getCitys()[provinceId];
		if (cities != null && cities.length > 0) {
			try {
				cityStr = (String) cities[cityId];
				Object[] districts = AddressData.getDisctricts()[provinceId][cityId];
				if (districts != null && districts.length > 0) {
					districtStr = (String) districts[districtId];
				}
			} catch (Exception e) {
			}

		}
		regionCodeEdit.setText(countryStr + " " + cityStr + " " + districtStr);
		LogUtils.log("Select code is:" + regionCode);
	}

	private void lookupBySendNo(final String sendNo) {
		String requestUri = ApiUrls.WORK_VIEW;
		RequestParams params = new RequestParams(requestUri);
		params.addBodyParameter("send_no", sendNo);
		HttpClient.request(params, new HttpCallback() {

			@Override
			public void onSuccess(String result) {
				// Replies for a number that is no longer in the field are ignored.
				if (!sendNo.equals(sendNoEdit.getText().toString())) {
					return;
				}
				try {
					ApiResponse response = new ApiResponse(result);
					// A reply whose code matches HH0000 (ignoring case) fills the form from the
					// work record; any other code wipes the form and restores the key's house
					// fields. Parse errors are only printed.
					if ("HH0000".equalsIgnoreCase(response.getCode())) {
						workView = JSON.parseObject(result, WorkView.class).getData();
						fillFromWork();
					} else {
						clearInputs();
						fillFromKey();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinished(String result) {
			}

		});
	}

	/**
	 * orgList is created here only if still null, before loadOrgs or the org popup can use it.
	 */
	private void initViews() {
		if (orgList == null) {
			orgList = new ArrayList<OrgBean>();
		}

		rootView = findViewById(R.id.root);
		sendNoEdit = ((CommonItemView) findViewById(R.id.gr_send_no)).getmCenterEdit();
		mobileEdit = ((CommonItemView) findViewById(R.id.gr_mobile)).getmCenterEdit();
		mobileConfirmEdit = ((CommonItemView) findViewById(R.id.gr_mobile_confirm)).getmCenterEdit();
		houseCodeEdit = ((CommonItemView) findViewById(R.id.gr_house_no)).getmCenterEdit();
		houseIdEdit = ((CommonItemView) findViewById(R.id.gr_house_id)).getmCenterEdit();
		roomIdEdit = ((CommonItemView) findViewById(R.id.gr_room_id)).getmCenterEdit();
		sendNoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		mobileEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		mobileConfirmEdit.setInputType(InputType.TYPE_CLASS_PHONE);

		regionCodeEdit = (EditText) findViewById(R.id.region_code);
		addressEdit = (EditText) findViewById(R.id.address_detail);
		tipText = (TextView) findViewById(R.id.gr_tip_text);
		removeButton = (Button) findViewById(R.id.gr_remove);
		removeButton.setOnClickListener(this);
		orgItemView = (CommonItemView) findViewById(R.id.gr_org);
		orgTextView = orgItemView.getmCenterTextView();
		orgArrowImage = orgItemView.getmRightImageView();
		// Hidden at first; updateOrgText makes it visible whenever no matching organisation is
		// shown.
		orgArrowImage.setVisibility(View.GONE);
		orgArrowImage.setOnClickListener(this);

		fillFromKey();

		sendNoEdit.addTextChangedListener(sendNoWatcher);

		loadRegionData();
		regionCodeEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps before the background region load finishes are ignored.
				if (!regionDataLoaded) {
					return;
				}
				PopupWindow pop = buildRegionPopup(LockerRemoveActivity.this);
				int[] location = new int[2];
				rootView.getLocationOnScreen(location);
				// The soft keyboard is hidden if active once the popup is shown.
				pop.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
						-ActivityUtils.getScreenHeight(LockerRemoveActivity.this));
				InputMethodManager inputManager = (InputMethodManager) (LockerRemoveActivity.this)
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputManager.isActive()) {
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * Resets the lookup-filled fields and makes the house fields editable again; the send number
	 * and room fields are left alone. With operatorCode emptied, updateOrgText falls back to the
	 * personal text.
	 */
	private void clearInputs() {
		houseCodeEdit.setText("");
		houseCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		houseIdEdit.setText("");
		houseIdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		addressEdit.setText("");
		regionCodeEdit.setText("");
		regionCode = "";
		mobileEdit.setText("");
		mobileConfirmEdit.setText("");
		operatorCode = "";
		updateOrgText();
	}

	/**
	 * Does nothing without a key. The region and address fields are cleared here; the key's region
	 * text is written only by the task that loadRegionData posts.
	 */
	private void fillFromKey() {
		if (key == null) {
			return;
		}
		updateOrgText();
		houseCodeEdit.setText(key.getHouseCode());
		houseIdEdit.setText(key.getHouseId());
		regionCodeEdit.setText("");
		addressEdit.setText("");
	}

	/**
	 * House fields that the record fills become non-editable (TYPE_NULL); empty ones stay
	 * editable. If region data is not loaded yet, regionCode is still stored but the region field
	 * text is left as it is.
	 */
	private void fillFromWork() {
		if (workView == null) {
			return;
		}
		operatorCode = workView.getOperator_code();
		updateOrgText();
		mobileEdit.setText(workView.getTransfer_user_mobile());
		mobileConfirmEdit.setText(workView.getTransfer_user_mobile());

		houseCodeEdit.setText(workView.getHouse_code());
		houseIdEdit.setText(workView.getHouse_id());
		if (StringUtils.isEmpty(workView.getHouse_code())) {
			houseCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			houseCodeEdit.setInputType(InputType.TYPE_NULL);
		}
		if (StringUtils.isEmpty(workView.getHouse_id())) {
			houseIdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			houseIdEdit.setInputType(InputType.TYPE_NULL);
		}
		addressEdit.setText(workView.getOrder_address());
		if (!StringUtils.isEmpty(workView.getRegion_code())) {
			regionCode = workView.getRegion_code();
			if (regionDataLoaded) {
				regionCodeEdit.setText((String) AddressData.getDetailByCode(workView.getRegion_code()));
			}
		}
	}

	private void loadOrgs() {
		String requestUri = ApiUrls.ORG_LIST;
		RequestParams params = new RequestParams(requestUri);
		// The list is requested with type "0".
		params.addBodyParameter("type", "0");
		HttpClient.request(params, new HttpCallback() {

			@Override
			public void onSuccess(String result) {
				ApiResponse response = new ApiResponse(result);
				if ("HH0000".equalsIgnoreCase(response.getCode())) {
					OrgBean orgBean = JSON.parseObject(result, OrgBean.class);
					if (orgBean != null && orgBean.getData() != null) {
						// Clearing and refilling keeps the same list object that OrgListAdapter
						// was given, so the adapter and the click handler see the new entries.
						orgList.clear();
						orgList.addAll(orgBean.getData());
						updateOrgText();
					}
				}
			}

			@Override
			public void onFinished(String result) {
			}

		});
	}

	/**
	 * Built once on first use, with its width taken from orgTextView at that moment; later calls
	 * only hand the adapter the list again and refresh it.
	 */
	private void buildOrgPopup() {
		if (orgPopup == null) {
			orgPopup = new PopupWindow(this);
			View view = LayoutInflater.from(this).inflate(R.layout.gateway_org_layout, null);
			ListView orgListView = (ListView) view.findViewById(R.id.org_list);
			orgAdapter = new OrgListAdapter(this, orgList);
			orgListView.setAdapter(orgAdapter);
			orgListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes orgList directly, relying on the adapter listing the orgs
					// in the same order.
					operatorCode = orgList.get(position).getCode();
					orgTextView.setText(orgList.get(position).getName());
					orgPopup.dismiss();
				}
			});

			orgPopup.setContentView(view);
			orgPopup.setWidth(orgTextView.getWidth());
			orgPopup.setHeight(ActivityUtils.getScreenHeight(this) / 3);
			orgPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.activity_background_color)));
			// 让popWindow获取焦点
			orgPopup.setFocusable(true);
			// 触摸时可离开焦点
			orgPopup.setTouchable(true);
			// 点击外面的区域是否消失
			orgPopup.setOutsideTouchable(true);
		} else {
			orgAdapter.resetList(orgList);
			orgAdapter.notifyDataSetChanged();
		}
	}

	private void toggleOrgPopup() {
		buildOrgPopup();
		// The popup is built even when the list is empty, but shown only when it has entries.
		if (orgList != null && orgList.size() > 0) {
			orgPopup.showAsDropDown(orgTextView);
		}
	}

	/**
	 * AddressData.init runs off the main thread. Afterwards a task queued through postDelayed with
	 * no delay writes the key's region code and its text.
	 */
	private void loadRegionData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				/**
				 * 在这里将数据加载到内存中
				 */
				AddressData.init();
				// The fields were first filled at construction, before init; they are read again
				// here after init.
				provinces = AddressData.getCitys();
				cities = AddressData.getDisctricts();
				// Set after both arrays are assigned, so code that checks the flag finds them in
				// place.
				regionDataLoaded = true;
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (key != null && !StringUtils.isEmpty(key.getRegionCode())) {
							regionCode = key.getRegionCode();
							regionCodeEdit.setText((String) AddressData.getDetailByCode(key.getRegionCode()));
						}
					}
				}, 0);
			}
		}).start();
	}

	/**
	 * lock_id, mobile and clear_record are always sent; every other field is added only when
	 * non-empty. The send number goes out as rcv_house_id.
	 */
	private void submitRemove() {
		showProgressDialogIntederminate(false);
		String requestUri = ApiUrls.LOCK_REMOVE;
		RequestParams params = new RequestParams(requestUri);
		params.addBodyParameter("lock_id", keyId);
		params.addBodyParameter("mobile", mobileEdit.getText().toString());
		if (!StringUtils.isEmpty(sendNoEdit.getText().toString())) {
			params.addBodyParameter("rcv_house_id", sendNoEdit.getText().toString());
		}
		if (!StringUtils.isEmpty(operatorCode)) {
			params.addBodyParameter("operator_code", operatorCode);
		}
		if (!StringUtils.isEmpty(houseCodeEdit.getText().toString())) {
			params.addBodyParameter("house_code", houseCodeEdit.getText().toString());
		}
		if (!StringUtils.isEmpty(houseIdEdit.getText().toString())) {
			params.addBodyParameter("house_id", houseIdEdit.getText().toString());
		}
		if (!StringUtils.isEmpty(roomIdEdit.getText().toString())) {
			params.addBodyParameter("room_code", roomIdEdit.getText().toString());
		}
		if (!StringUtils.isEmpty(regionCode)) {
			params.addBodyParameter("region_code", regionCode);
		}
		if (!StringUtils.isEmpty(addressEdit.getText().toString())) {
			params.addBodyParameter("address", addressEdit.getText().toString());
		}
		params.addBodyParameter("clear_record", clearRecord ? "Y" : "N");
		HttpClient.request(params, new HttpCallback() {

			@Override
			public void onSuccess(String result) {
				dismissProgressDialog();
				ApiResponse response = new ApiResponse(result);
				if ("HH0000".equalsIgnoreCase(response.getCode())) {
					// On success the screen returns RESULT_OK and closes only after the success
					// dialog is dismissed; otherwise the server's message is shown.
					showDialog(getString(R.string.locker_remove_success)).setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							setResult(Activity.RESULT_OK);
							finish();
						}
					});
				} else {
					showDialog(response.getMessage());
				}
			}

			@Override
			public void onFinished(String result) {
				// The progress dialog is dismissed in both callbacks.
				dismissProgressDialog();
				showDialog(getString(R.string.wifi_exception));
			}

		});

	}

	/**
	 * Checks stop at the first failure, in order: mobile empty, confirmation empty, the two
	 * differ. The message stays visible until all checks pass.
	 */
	private void confirmRemove() {
		tipText.setVisibility(View.VISIBLE);
		if (StringUtils.isEmpty(mobileEdit.getText().toString())) {
			tipText.setText("手机号码不能为空");
			return;
		}
		if (StringUtils.isEmpty(mobileConfirmEdit.getText().toString())) {
			tipText.setText("确认号码不能为空");
			return;
		}
		if (!mobileEdit.getText().toString().equals(mobileConfirmEdit.getText().toString())) {
			tipText.setText("两次号码不一致，请确认");
			return;
		}
		tipText.setVisibility(View.INVISIBLE);
		// Further taps on the button are ignored for 500 ms after a valid press.
		removeButton.setClickable(false);
		postDelayed(new Runnable() {

			@Override
			public void run() {
				removeButton.setClickable(true);
			}
		}, 500);
		// The span starts where the tip text ends and runs to the end: with an 8-character tip and
		// an 11-digit number, characters 8 to 19 are coloured, the final "?" included.
		String tipString = getString(R.string.locker_confirm_remove_tip) + mobileEdit.getText().toString() + "?";
		SpannableStringBuilder builder = new SpannableStringBuilder(tipString);
		try {
			int startIndex = getString(R.string.locker_confirm_remove_tip).length();
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.goplus_red)), startIndex, tipString
					.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Dialog dialog = new Dialog(this, R.style.customDialogStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_lock, null);
		((TextView) view.findViewById(R.id.dialog_text_content)).setText(builder);
		Button okButton = (Button) view.findViewById(R.id.confirm);
		Button cancelButton = (Button) view.findViewById(R.id.cancel);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_delete_record);

		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only a change to the checkbox updates clearRecord; if it is left untouched, the
				// previous value is sent.
				clearRecord = isChecked ? true : false;
			}
		});

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				submitRemove();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	WheelView countryWheel;
	WheelView cityWheel;
	WheelView districtWheel;
	private boolean wheelScrolling = false;
	/**
	 * Read at construction and assigned again by loadRegionData once AddressData.init has run.
	 */
	Object[][] provinces = AddressData.getCitys();// 城市
	Object[][][] cities = AddressData.getDisctricts();// 区

	/**
	 * Adapter for countries
	 */
	private class CountryAdapter extends AbstractWheelAdapter {
		// Countries names
		private Object countries[] = AddressData.getProvinces();

		/**
		 * Constructor
		 */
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
	 * Shows the name of the org whose code equals operatorCode and hides the arrow; otherwise it
	 * shows the personal text and the arrow. If the orgs are not loaded yet, a set code still
	 * shows the personal text until loadOrgs calls this again.
	 */
	public void updateOrgText() {
		boolean foundOrg = false;
		if (!StringUtils.isEmpty(operatorCode)) {
			if (orgList.size() > 0 && !StringUtils.isEmpty(operatorCode)) {
				for (OrgBean orgBean : orgList) {
					if (operatorCode.equals(orgBean.getCode())) {
						foundOrg = true;
						orgTextView.setText(orgBean.getName());
						break;
					}
				}
			}
			if (foundOrg) {
				orgArrowImage.setVisibility(View.GONE);
			}
		}

		if (!foundOrg) {
			orgTextView.setText(R.string.gateway_house_personal);
			orgArrowImage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The organisation arrow is matched by the id common_right_image.
		case R.id.common_right_image:
			toggleOrgPopup();
			break;
		case R.id.gr_remove:
			confirmRemove();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The key is looked up before initViews because fillFromKey reads it; loadOrgs runs after
		// initViews, which creates orgList and binds orgTextView used by its callback.
		Bundle extraBundle = getIntent().getBundleExtra("extra");
		if (extraBundle != null) {
			keyId = extraBundle.getString("PARAM_KEY_ID");
			if (!StringUtils.isEmpty(keyId)) {
				key = KeyManager.getInstance().getKey(keyId);
			}
		}
		setTitle(R.string.locker_remove);
		setContentView(R.layout.activity_locker_remove);
		initViews();
		loadOrgs();
	}
}
