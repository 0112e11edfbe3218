/*
 * Lets the user remove a gateway by collecting a receiving phone number, an optional send number,
 * an org, a house code and id, a region and an address, then posting them to the gateway-remove
 * endpoint. onCreate reads the node and its id from the launching intent, prefills the form from
 * that node and fetches the org list. Typing a send number of 10 to 13 characters fetches a work
 * record whose values overwrite the prefill. Region names load on a worker thread, and a
 * three-wheel picker in a popup writes both the visible region text and mRegionCode. Removal first
 * validates the two phone fields, then asks for confirmation, and on success returns RESULT_OK.
 */
package cn.lorbevio.locker.newble.gateway;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.ArrayWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

import org.xutils.http.RequestParams;

/**
 * The form's values come from three sources, applied in order: the Node from the intent at start,
 * then a work record whenever a send number lookup succeeds, then the user's own edits and picker
 * choices, which a later lookup may overwrite.
 */
public class GatewayRemoveActivity extends BaseActivity implements View.OnClickListener {
	private CommonItemView mCommonOrg;
	private TextView mOrgText;
	private ImageView mOrgImage;
	private PopupWindow mOrgListPopup;

	private OrgListAdapter mOrgListAdapter;
	/**
	 * Shared by reference with OrgListAdapter; getOrgList clears and refills this same instance
	 * instead of replacing it, so the adapter built in makeOrgListPopup keeps seeing current data.
	 */
	ArrayList<OrgBean> mOrgList;
	/**
	 * Code of the chosen org; when empty or null the personal label is shown and no operator_code
	 * is sent.
	 */
	private String mChooseOrgCode;

	private EditText mHouseIdEdit;
	private EditText mHouseNoEdit;
	private EditText mDetailEdit;
	private EditText mPhoneEdit;
	private EditText mConfirmPhoneEdit;
	private EditText mSendNoEdit;
	private EditText mRegionCodeEdit;

	private Button mRemove;

	WheelView provinces;
	WheelView city;
	WheelView district;
	private View mRoot;
	/**
	 * Region code behind the picker text; stays empty until a node, a work record or a picker
	 * choice sets it, and is only sent when non-empty.
	 */
	private String mRegionCode = "";

	private Node mNode;
	private String mNodeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values are optional: without the bundle, mNode and mNodeId stay null and the form
		// starts blank.
		Bundle extra = getIntent().getBundleExtra("extra");
		if (extra != null) {
			mNode = (Node) extra.getSerializable("PARAM_NODE");
			mNodeId = extra.getString("PARAM_NODE_ID");
		}

		setTitle(R.string.gateway_remove);
		setContentView(R.layout.activity_gateway_remove);

		// init must run first, since mOrgList and the org views that the list callback writes to
		// are created there.
		init();
		getOrgList();
	}

	private void init() {
		if (mOrgList == null) {
			mOrgList = new ArrayList<OrgBean>();
		}
		mRoot = findViewById(R.id.root);
		// These five fields are the centre editors of CommonItemView rows, while the region and
		// address fields below are plain EditText views.
		mSendNoEdit = ((CommonItemView) findViewById(R.id.gr_send_no)).getmCenterEdit();
		mPhoneEdit = ((CommonItemView) findViewById(R.id.gr_mobile)).getmCenterEdit();
		mConfirmPhoneEdit = ((CommonItemView) findViewById(R.id.gr_mobile_confirm)).getmCenterEdit();
		mHouseNoEdit = ((CommonItemView) findViewById(R.id.gr_house_no)).getmCenterEdit();
		mHouseIdEdit = ((CommonItemView) findViewById(R.id.gr_house_id)).getmCenterEdit();

		mSendNoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		mConfirmPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);

		mRegionCodeEdit = (EditText) findViewById(R.id.region_code);
		mDetailEdit = (EditText) findViewById(R.id.address_detail);
		mTipText = (TextView) findViewById(R.id.gr_tip_text);
		mRemove = (Button) findViewById(R.id.gr_remove);
		mRemove.setOnClickListener(this);

		mCommonOrg = (CommonItemView) findViewById(R.id.gr_org);
		mOrgText = mCommonOrg.getmCenterTextView();
		mOrgImage = mCommonOrg.getmRightImageView();
		// The org icon starts hidden; updateOrgView decides when it is shown.
		mOrgImage.setVisibility(View.GONE);
		mOrgImage.setOnClickListener(this);

		// Region text is only written here if the address data is already loaded; otherwise the
		// runnable posted by initCity fills it in later.
		updateDetailViewByNode();

		mSendNoEdit.addTextChangedListener(mSendNoWatcher);

		initCity();
		mRegionCodeEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before the worker thread finishes loading AddressData are ignored, since
				// the wheels need the province, city and district arrays.
				if (!isCityInited) {
					return;
				}
				// A new popup with new wheels is built on every tap, starting from the current
				// mRegionCode.
				PopupWindow window = makePopupWindow(GatewayRemoveActivity.this);
				int[] location = new int[2];
				mRoot.getLocationOnScreen(location);
				window.showAtLocation(mRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -ActivityUtils.getScreenHeight(GatewayRemoveActivity.this));
				// Hides the soft keyboard so it does not sit over the wheels.
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * Each edit whose resulting length is 10 to 13 characters starts a lookup: typing a
	 * 13-character number sends four requests, at lengths 10, 11, 12 and 13, while lengths 9 or 14
	 * send none. Replies for older prefixes are dropped in getWorkInfoBySendNo.
	 */
	TextWatcher mSendNoWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.toString().length() >= 10 && s.toString().length() <= 13){
				getWorkInfoBySendNo(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void initCity() {
		// The arrays are assigned before the volatile isCityInited flag is set, so any thread that
		// reads the flag as true also sees the filled arrays.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AddressData.init();
				cities = AddressData.getCitys();
				districts = AddressData.getDisctricts();
				isCityInited = true;
				// The text update is handed back through postDelayed instead of running on the
				// worker thread; it covers the case where updateDetailViewByNode ran before
				// loading finished and so skipped the region text.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mNode != null && !StringUtils.isEmpty(mNode.getRegion_code())) {
							mRegionCodeEdit.setText((String) AddressData.getDetailByCode(mNode.getRegion_code()));
						}
					}
				}, 0);
			}
		}).start();
	}

	/**
	 * Shared by all three wheels: while any wheel is being dragged, change events do not rebuild
	 * the dependent wheels; the scroll-finished handlers rebuild them once at the end.
	 */
	private boolean scrolling = false;
	/**
	 * Updates the city wheel for the selected province
	 * 根据选择的省，更新城市选择器
	 *
	 * @param pCurrent the current province index
	 */
	private void updateCity(int pCurrent) {
		// Relies on AddressData being loaded, which the isCityInited check in init ensures before
		// any popup exists. Resetting the city to index 0 also rebuilds the district list for that
		// first city.
		ArrayWheelAdapter adapter = new ArrayWheelAdapter<Object>(this, cities[pCurrent]);
		adapter.setTextSize(14);
		city.setViewAdapter(adapter);
		city.setCurrentItem(0);
		updateDistrict(pCurrent, 0);
	}

	/**
	 * Updates the district wheel for the selected city
	 * 根据选择的市，更新区选择器
	 *
	 * @param pCurrent the current province index
	 * @param current the current city index
	 */
	private void updateDistrict(int pCurrent, int current) {
		// Falls back to an empty list when the lookup throws, such as for an index past the end,
		// so the district wheel shows nothing instead of crashing.
		Object[] array = new Object[0];
		try {
			array = districts[pCurrent][current];
		} catch (Exception e){
		}
		ArrayWheelAdapter adapter = new ArrayWheelAdapter<Object>(this, array);
		adapter.setTextSize(14);
		district.setViewAdapter(adapter);
		district.setCurrentItem(0);
	}
	/**
	 * Updates the item description
	 * 更新区域码，和城市名称
	 */
	private void update(int pCurrent, int current, int dcurrent) {
		// Builds the text as province, city and district names joined by single spaces; a missing
		// city or district leaves an empty name, so a province with no cities gives its name
		// followed by two spaces.
		Object[] provinceArr = AddressData.getProvinces();
		String province = (String) provinceArr[pCurrent];
		String cityName = "";
		String districName = "";
		// The code is computed from all three indexes before the names are read, so it is set even
		// when the city or district name stays empty.
		mRegionCode = (String) AddressData.getCode(pCurrent, current, dcurrent);
		Object[] citiesArr = AddressData.getCitys()[pCurrent];
		// Any failure while reading names is swallowed, keeping the names found so far and blanks
		// for the rest.
		try {
			if (citiesArr != null && citiesArr.length > 0) {
				cityName = (String) citiesArr[current];
				Object[] districtsArr = AddressData.getDisctricts()[pCurrent][current];
				if (districtsArr != null
						&& districtsArr.length > 0)
					districName = (String) districtsArr[dcurrent];
			}
		}catch (Exception e){

		}

		mRegionCodeEdit.setText(province + " " + cityName + " " + districName);
		LogUtils.d("Select code is:" + mRegionCode);
	}

	private volatile boolean isCityInited = false;

	/**
	 * Province adapter for the first wheel; it reads AddressData.getProvinces once at
	 * construction, which only happens inside makePopupWindow after the data has loaded.
	 */
	private class CountryAdapter extends AbstractWheelAdapter {

		private Object[] countries = AddressData.getProvinces();

		protected CountryAdapter(Context context) {
			super(context, R.layout.country_layout, 0);
			setItemTextResource(R.id.country_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		protected CharSequence getItemText(int index) {
			return (CharSequence) countries[index];
		}

		@Override
		public int getItemsCount() {
			return countries.length;
		}

	}

	/**
	 * These run at construction, before AddressData.init(). initCity replaces them once the data is
	 * loaded.
	 */
	Object[][] cities = AddressData.getCitys();
	Object[][][] districts = AddressData.getDisctricts();

	private TextView mTipText;

	/**
	 * The wheel fields are reassigned on each call, so the listeners, which read those fields,
	 * always act on the wheels of the newest popup.
	 */
	private PopupWindow makePopupWindow(Context context) {
		final PopupWindow popupWindow = new PopupWindow(context);
		View wheelViewLayout = LayoutInflater.from(context).inflate(R.layout.cities_layout, null);
		popupWindow.setContentView(wheelViewLayout);
		provinces = (WheelView) wheelViewLayout.findViewById(R.id.country);
		provinces.setVisibleItems(2);
		provinces.setViewAdapter(new CountryAdapter(this));
		city = (WheelView) wheelViewLayout.findViewById(R.id.city);
		city.setVisibleItems(2);
		district = (WheelView) wheelViewLayout.findViewById(R.id.ccity);
		district.setVisibleItems(2);
		provinces.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Skipped during a drag; onScrollingFinished below rebuilds the city wheel
				// instead.
				if (!scrolling) {
					updateCity(newValue);
				}
				LogUtils.d("Provinces change:" + oldValue + ", " + newValue);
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
				// Finishing a province drag resets city and district to index 0 through updateCity
				// before the text and code are recomputed.
				updateCity(provinces.getCurrentItem());
				update(provinces.getCurrentItem(), city.getCurrentItem(), district.getCurrentItem());
			}
		});

		city.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Skipped during a drag, as for the province wheel; the city scroll-finished
				// handler rebuilds the districts instead.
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

		// The district wheel has no change listener, so only the end of a drag on it, or on one of
		// the other two wheels, updates the text and code.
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

		// Restores the wheels from mRegionCode; positions holds the province, city and district
		// indexes. The order matters: updateCity resets the city wheel to 0, so the saved city and
		// district indexes are applied only after both lists are rebuilt for the saved province
		// and city.
		int[] positions = AddressData.getIndexByCode(mRegionCode);
		provinces.setCurrentItem(positions[0]);
		updateCity(positions[0]);
		updateDistrict(positions[0], positions[1]);
		city.setCurrentItem(positions[1]);
		district.setCurrentItem(positions[2]);
		// Writes the picker text and code at once, so opening the picker already replaces the
		// field with names derived from the restored indexes.
		update(positions[0], positions[1], positions[2]);

		// Full screen width and half the screen height, on an opaque white background; focusable
		// and outside-touchable so a tap outside can close it.
		popupWindow.setWidth(ActivityUtils.getScreenWidth(this));
		popupWindow.setHeight(ActivityUtils.getScreenHeight(this) / 2);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xffffffff));
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		return popupWindow;
	}

	/**
	 * Fetches orgs with type 0; only a reply whose code is HH0000 and whose parsed data is
	 * non-null replaces the list, and every other reply keeps the current list.
	 */
	private void getOrgList(){
		String reqUrl = ApiUrls.ORG_LIST;
		RequestParams params = new RequestParams(reqUrl);
		params.addBodyParameter("type", "0");

		HttpClient.send(params, new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				ApiResponse response = new ApiResponse(result);
				if ("HH0000".equalsIgnoreCase(response.getCode())) {
					// The whole reply is parsed as an OrgBean whose data field carries the list of
					// OrgBean entries.
					OrgBean orgBean = JSON.parseObject(result, OrgBean.class);
					if (orgBean != null && orgBean.getData() != null){
						mOrgList.clear();
						mOrgList.addAll(orgBean.getData());

						// Re-resolves mChooseOrgCode against the new list, since a code set from
						// the node before the list arrived was shown with the personal label.
						updateOrgView();
					}
				}
			}

			@Override
			public void onFinished(String result) {

			}
		});
	}

	private void getWorkInfoBySendNo(final String sendNo){
		String reqUrl = ApiUrls.WORK_INFO_BY_SEND_NO;
		RequestParams params = new RequestParams(reqUrl);
		params.addBodyParameter("send_no", sendNo);

		HttpClient.send(params, new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				// Replies for a number that is no longer in the field are ignored.
				if (!sendNo.equals(mSendNoEdit.getText().toString())) {
					return;
				}
				try {
					ApiResponse response = new ApiResponse(result);
					// A success code replaces mWorkView and fills the form from it; any other code
					// wipes the form and refills it from the node, leaving the send number itself
					// in place. Parse errors are only printed.
					if ("HH0000".equalsIgnoreCase(response.getCode())) {
						mWorkView = JSON.parseObject(result, WorkView.class).getData();

						updateDetailViewByWorkView();
					} else {
						clearEdit();
						updateDetailViewByNode();
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onFinished(String result) {

			}
		});
	}

	/**
	 * Resets every field a work record can fill, reopening the house fields to text input since
	 * updateDetailViewByWorkView may have locked them. The send number field is left alone.
	 */
	private void clearEdit() {
		mHouseNoEdit.setText("");
		mHouseNoEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		mHouseIdEdit.setText("");
		mHouseIdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		mDetailEdit.setText("");
		mRegionCodeEdit.setText("");
		mRegionCode = "";
		mPhoneEdit.setText("");
		mConfirmPhoneEdit.setText("");
		mChooseOrgCode = "";
		// With the code now empty, this shows the personal label and the org icon.
		updateOrgView();
	}

	/**
	 * Copies the node's region, org, house and address values into the form and does nothing when
	 * no node was passed; the phone fields are not touched.
	 */
	private void updateDetailViewByNode() {
		if (mNode == null) {
			return;
		}

		if (!StringUtils.isEmpty(mNode.getRegion_code())) {
			mRegionCode = mNode.getRegion_code();
			if (isCityInited) {
				mRegionCodeEdit.setText((String) AddressData.getDetailByCode(mNode.getRegion_code()));
			}
		}
		mChooseOrgCode = mNode.getOperator_code();
		// Marks the org as coming from the node, which keeps the org icon visible so the user can
		// still change it.
		isOrgCodeFromNode = true;
		updateOrgView();
		mHouseNoEdit.setText(mNode.getHouse_code());
		mHouseIdEdit.setText(mNode.getHouse_id());
		mDetailEdit.setText(mNode.getAddress());
	}

	/**
	 * Its org is marked as not from the node, so a matched org hides the icon and can no longer be
	 * changed from the form.
	 */
	private void updateDetailViewByWorkView() {
		if (mWorkView == null) {
			return;
		}

		mChooseOrgCode = mWorkView.getOperator_code();
		isOrgCodeFromNode = false;
		updateOrgView();
		mPhoneEdit.setText(mWorkView.getTransfer_user_mobile());
		mConfirmPhoneEdit.setText(mWorkView.getTransfer_user_mobile());
		mHouseNoEdit.setText(mWorkView.getHouse_code());
		mHouseIdEdit.setText(mWorkView.getHouse_id());
		// A house code or id supplied by the record is locked with TYPE_NULL; an empty one leaves
		// the field open for typing.
		if (StringUtils.isEmpty(mWorkView.getHouse_code())){
			mHouseNoEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			mHouseNoEdit.setInputType(InputType.TYPE_NULL);
		}
		if (StringUtils.isEmpty(mWorkView.getHouse_id())){
			mHouseIdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			mHouseIdEdit.setInputType(InputType.TYPE_NULL);
		}
		mDetailEdit.setText(mWorkView.getOrder_address());
		// An empty region code in the record keeps whatever region was set before, such as the
		// node's.
		if (!StringUtils.isEmpty(mWorkView.getRegion_code())) {
			mRegionCode = mWorkView.getRegion_code();
			if (isCityInited) {
				mRegionCodeEdit.setText((String) AddressData.getDetailByCode(mWorkView.getRegion_code()));
			}
		}
	}

	/**
	 * True while mChooseOrgCode came from the node and false after a work record set it; a pick
	 * from the org list does not change it.
	 */
	private boolean isOrgCodeFromNode = true;
	/**
	 * Cases: an empty code, or one not in mOrgList, shows the personal label with the icon; a
	 * match from the node shows its name with the icon; a match from a work record shows its name
	 * and hides the icon. Before getOrgList finishes the list is empty, so any code shows the
	 * personal label until the list arrives.
	 */
	public void updateOrgView() {
		boolean isOrgFound = false;
		if (!StringUtils.isEmpty(mChooseOrgCode)) {
			if (mOrgList.size() > 0 && !StringUtils.isEmpty(mChooseOrgCode)) {
				for (OrgBean org : mOrgList) {
					if (mChooseOrgCode.equals(org.getCode())) {
						isOrgFound = true;
						mOrgText.setText(org.getName());
						break;
					}
				}
			}
			if (isOrgFound) {
				if (!isOrgCodeFromNode) {
					mOrgImage.setVisibility(View.GONE);
					return;
				}
			} else {
				mOrgText.setText(R.string.gateway_house_personal);
			}
		} else {
			mOrgText.setText(R.string.gateway_house_personal);
		}
		mOrgImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds or refreshes the popup, and shows it under the org text only when the list has
	 * entries.
	 */
	private void showOrgListPopup() {
		makeOrgListPopup();
		if (mOrgList != null && mOrgList.size() > 0) {
			mOrgListPopup.showAsDropDown(mOrgText);
		}

	}

	/**
	 * Created once and reused; its width is taken from mOrgText at first creation and never
	 * updated. Later calls only hand the current list to the adapter and refresh it.
	 */
	private void makeOrgListPopup() {
		if (mOrgListPopup == null) {
			mOrgListPopup = new PopupWindow(this);
			View view = LayoutInflater.from(this).inflate(R.layout.gateway_org_layout, null);
			ListView orgList = (ListView) view.findViewById(R.id.org_list);
			mOrgListAdapter = new OrgListAdapter(this, mOrgList);
			orgList.setAdapter(mOrgListAdapter);
			orgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A pick sets the code and name directly, without going through updateOrgView.
					mChooseOrgCode = mOrgList.get(position).getCode();
					mOrgText.setText(mOrgList.get(position).getName());

					mOrgListPopup.dismiss();
				}
			});

			mOrgListPopup.setContentView(view);
			mOrgListPopup.setWidth(mOrgText.getWidth());
			mOrgListPopup.setHeight(ActivityUtils.getScreenHeight(this) / 3);
			mOrgListPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.activity_background_color)));
			mOrgListPopup.setFocusable(true);
			mOrgListPopup.setTouchable(true);
			mOrgListPopup.setOutsideTouchable(true);
		} else {
			mOrgListAdapter.resetList(mOrgList);
			mOrgListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only mRemove and mOrgImage are registered with this listener, so the second case handles the
	 * org icon.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.gr_remove:
				preRemoveGateway();
				break;
			case R.id.common_right_image:
				showOrgListPopup();
				break;
		}

	}

	/**
	 * Runs three checks in order, each writing its own tip and stopping: phone empty, confirmation
	 * empty, then the two numbers differing.
	 */
	private void preRemoveGateway() {
		mTipText.setVisibility(View.VISIBLE);
		if (StringUtils.isEmpty(mPhoneEdit.getText().toString())){
			mTipText.setText("手机号码不能为空");
			return;
		}
		if (StringUtils.isEmpty(mConfirmPhoneEdit.getText().toString())){
			mTipText.setText("确认号码不能为空");
			return;
		}
		if (!mPhoneEdit.getText().toString().equals(mConfirmPhoneEdit.getText().toString())){
			mTipText.setText("两次号码不一致，请确认");
			return;
		}

		mTipText.setVisibility(View.GONE);

		// Blocks the button for 500 ms so a quick second tap does not open a second confirmation
		// dialog.
		mRemove.setClickable(false);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mRemove.setClickable(true);
			}
		}, 500);

		DialogBuilder2 dialogBuilder = new DialogBuilder2(this);
		// The message is the tip text, the phone number and a question mark; the red span starts
		// where the tip ends, so with an 8-character tip and an 11-digit number it covers indexes
		// 8 to 19 of the 20-character message, that is the number and the question mark.
		String tipStr = getString(R.string.gateway_confirm_remove_tip) + mPhoneEdit.getText().toString()+"?";
		SpannableStringBuilder ssb = new SpannableStringBuilder(tipStr);
		try {
			int numberStart = getString(R.string.gateway_confirm_remove_tip).length();
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.goplus_red));
			ssb.setSpan(colorSpan, numberStart, tipStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}catch (Exception e){
			e.printStackTrace();
		}
		dialogBuilder.setMessage(ssb);
		dialogBuilder.setPositiveButton(R.string.ok);
		dialogBuilder.setNegativeButton(R.string.cancel);
		dialogBuilder.setPositiveListener(new DialogBuilder2.DialogClickListener() {
			@Override
			public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
				// Only the positive button starts the removal request.
				doRemoveGateway();
				return true;
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Sends node_id and mobile always and each other field only when non-empty; the send number
	 * goes as rcv_house_id, and the region goes as mRegionCode rather than the picker text.
	 */
	private void doRemoveGateway() {
		showProgressDialogIntederminate(false);
		String url = ApiUrls.GATEWAY_REMOVE;

		RequestParams params = new RequestParams(url);
		params.addBodyParameter("node_id", mNodeId);
		params.addBodyParameter("mobile", mPhoneEdit.getText().toString());
		if (!StringUtils.isEmpty(mSendNoEdit.getText().toString())){
			params.addBodyParameter("rcv_house_id", mSendNoEdit.getText().toString());
		}
		if (!StringUtils.isEmpty(mChooseOrgCode)){
			params.addBodyParameter("operator_code", mChooseOrgCode);
		}
		if (!StringUtils.isEmpty(mHouseNoEdit.getText().toString())){
			params.addBodyParameter("house_code", mHouseNoEdit.getText().toString());
		}
		if (!StringUtils.isEmpty(mHouseIdEdit.getText().toString())){
			params.addBodyParameter("house_id", mHouseIdEdit.getText().toString());
		}
		if (!StringUtils.isEmpty(mRegionCode)){
			params.addBodyParameter("region_code", mRegionCode);
		}
		if (!StringUtils.isEmpty(mDetailEdit.getText().toString())){
			params.addBodyParameter("address", mDetailEdit.getText().toString());
		}

		HttpClient.send(params, new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				// On HH0000 the activity waits for the success dialog to be dismissed before
				// returning RESULT_OK and finishing; otherwise it shows the server's message and
				// stays open.
				dismissProgressDialog();
				ApiResponse response = new ApiResponse(result);
				if ("HH0000".equalsIgnoreCase(response.getCode())) {
					showDialog(getString(R.string.gateway_remove_sucess)).setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							setResult(RESULT_OK);
							finish();
						}
					});
				} else {
					showDialog(response.getMsg());
				}
			}

			@Override
			public void onFinished(String result) {
				// This callback also closes the progress dialog, then reports the network error
				// text.
				dismissProgressDialog();
				showDialog(getString(R.string.wifi_exception));
			}
		});
	}
	/**
	 * Last work record parsed by getWorkInfoBySendNo; a later failed lookup does not reset it.
	 */
	private WorkView mWorkView;
}
