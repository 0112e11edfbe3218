/*
 * Screen for removing a lock. It collects a phone number entered twice, the house code, house id
 * and room fields, an address detail, a region picked on three linked wheels, and an organization
 * picked from a popup list. onCreate reads the lock id from the intent, looks up its Key, wires
 * the views, prefills them from the key and starts two background tasks: loading the address data
 * and fetching the organization list. Typing a send number longer than five characters fetches
 * work info that overwrites the form. The remove button validates the phones, asks for
 * confirmation, posts the form and, on success, opens the done screen.
 */
package cn.lorbevio.locker.newble.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.util.ConfirmDialog;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.ApiResponse;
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
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;

public class LockerRemoveActivity extends BaseActivity implements OnClickListener {
	private EditText mHouseNoEdit;
	private EditText mHouseIdEdit;
	private EditText mRoomIdEdit;
	private EditText mSendNoEdit;
	private EditText mDetailEdit;
	private EditText mPhoneEdit;
	private EditText mConfirmPhoneEdit;
	private CommonItemView mCommonOrg;
	TextView mOrgText;
	private ImageView mOrgImage;
	private TextView mTipText;
	View mRoot;

	EditText mRegionCodeEdit;
	Button mRemove;

	WorkView mWorkView;
	/**
	 * Region code to submit. It stays empty until a key, work info or the wheels set it, and it
	 * also picks which wheel rows are preselected when the region popup opens.
	 */
	private String mRegionCode = "";

	/**
	 * Filled in place by getOrgList with clear and addAll, so an adapter already built over this
	 * same list sees the new entries.
	 */
	ArrayList<OrgBean> mOrgList;

	private OrgListAdapter mOrgListAdapter;
	PopupWindow mOrgListPopup;

	Key mKey;
	/**
	 * Sent as lock_id on removal. mKey stays null when no id arrives or the lookup finds nothing,
	 * and every prefill from the key is then skipped.
	 */
	private String mKeyId;

	/**
	 * An empty or null code means no organization, which updateOrgView shows as the personal
	 * label. The org popup and work info set it.
	 */
	String mChooseOrgCode;

	TextWatcher mSendNoWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			LogUtils.debug("onTextChanged_:" + s + ", start:" + start + ", before:" + before + ", count" + count);
			// Fires on every edit, but only a text of six or more characters starts a lookup:
			// "123456" sends a request and "12345" does not. Each further keystroke sends another
			// request.
			if (!StringUtils.isEmpty(s.toString()) && s.toString().length() > 5) {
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bundle is optional. Without it the form starts blank apart from whatever the org
		// list and address loading add.
		Bundle bundleExtra = getIntent().getBundleExtra("extra");
		if (bundleExtra != null) {
			mKeyId = bundleExtra.getString("PARAM_KEY_ID");
			if (!StringUtils.isEmpty(mKeyId)) {
				mKey = KeyManager.getInstance().getKeyById(mKeyId);
			}
		}
		setTitle(R.string.locker_remove);
		setContentView(R.layout.activity_locker_remove);
		// init looks up views, so it must run after setContentView.
		init();
		getOrgList();
	}

	/**
	 * Resets the fields that work info can fill, and turns house code and house id back to
	 * editable text because work info may have set them to TYPE_NULL. The send number and room id
	 * are left as typed.
	 */
	void clearEdit() {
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
		updateOrgView();
	}

	private void init() {
		if (mOrgList == null) {
			mOrgList = new ArrayList<OrgBean>();
		}
		mRoot = findViewById(R.id.root);
		mSendNoEdit = ((CommonItemView) findViewById(R.id.gr_send_no)).getmCenterEdit();
		mPhoneEdit = ((CommonItemView) findViewById(R.id.gr_mobile)).getmCenterEdit();
		mConfirmPhoneEdit = ((CommonItemView) findViewById(R.id.gr_mobile_confirm)).getmCenterEdit();
		mHouseNoEdit = ((CommonItemView) findViewById(R.id.gr_house_no)).getmCenterEdit();
		mHouseIdEdit = ((CommonItemView) findViewById(R.id.gr_house_id)).getmCenterEdit();
		mRoomIdEdit = ((CommonItemView) findViewById(R.id.gr_room_id)).getmCenterEdit();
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
		// Hidden until updateOrgView decides no organization is fixed. Its click reaches onClick
		// under common_right_image and opens the org list.
		mOrgImage.setVisibility(View.GONE);
		mOrgImage.setOnClickListener(this);
		// Runs before initCity, so isCityInited is still false here and the region text is filled
		// later by initCity's delayed post.
		updateDetailViewByKey();
		mSendNoEdit.addTextChangedListener(mSendNoWatcher);
		initCity();
		this.mRegionCodeEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored until the background address load has finished, because the
				// wheels index into that data.
				if (!isCityInited) {
					return;
				}
				PopupWindow makePopupWindow = makePopupWindow(LockerRemoveActivity.this);
				int[] location = new int[2];
				mRoot.getLocationOnScreen(location);
				makePopupWindow.showAtLocation(mRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
						-ActivityUtils.getScreenHeight(LockerRemoveActivity.this));
				// Hides the soft keyboard that tapping the edit may have raised, so it does not
				// cover the wheel popup.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * One wheel entry per row of cities, labelled with the matching province name.
	 */
	public class CountryAdapter extends AbstractWheelAdapter {

		protected CountryAdapter(Context context) {
			super(context);
		}

		@Override
		public int getItemsCount() {
			// The row count comes from cities while the labels come from provinces, so provinces
			// needs at least as many entries as cities has rows.
			return cities.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return ((String) AddressData.getProvinces()[index]);
		}
	}

	/**
	 * Shared by all three wheels. While it is true, the changing listeners skip their cascading
	 * refresh, and the scrolling-finished handlers do that refresh once the wheel stops.
	 */
	boolean scrolling = false;
	WheelView provinces;
	WheelView city;

	WheelView district;
	Object[][] cities = AddressData.getCitys();
	Object[][][] districts = AddressData.getDisctricts();
	/**
	 * Written after cities and districts on the loader thread. Because it is volatile, a reader
	 * that sees it as true also sees the new arrays.
	 */
	volatile boolean isCityInited = false;

	/**
	 * Loads the address tables off the calling thread, then swaps in the loaded arrays. When a key
	 * exists, it posts the key's region text 100 ms later, because updateDetailViewByKey ran too
	 * early to fill it.
	 */
	private void initCity() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				AddressData.init();
				cities = AddressData.getCitys();
				districts = AddressData.getDisctricts();
				isCityInited = true;
				if (mKey != null) {
					postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mKey != null && !StringUtils.isEmpty(mKey.getRegionCode())) {
								mRegionCodeEdit.setText((String) AddressData.getDetailByCode(mKey.getRegionCode()));
							}
						}
					}, 100);
				}
			}
		}).start();
	}

	/**
	 * Builds a fresh popup on each tap and rebinds the provinces, city and district fields to its
	 * new wheels, so every handler below acts on the latest popup.
	 */
	PopupWindow makePopupWindow(Context context) {
		PopupWindow mPopupWindow = new PopupWindow(context);
		View inflate = LayoutInflater.from(context).inflate(R.layout.cities_layout, null);
		mPopupWindow.setContentView(inflate);
		provinces = (WheelView) inflate.findViewById(R.id.country);
		provinces.setVisibleItems(2);
		provinces.setViewAdapter(new CountryAdapter(this));
		city = (WheelView) inflate.findViewById(R.id.city);
		city.setVisibleItems(2);
		district = (WheelView) inflate.findViewById(R.id.ccity);
		district.setVisibleItems(2);
		provinces.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// A tap-driven change refreshes the cities at once. A drag waits for
				// onScrollingFinished, which also rewrites the region text.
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
		city.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					// Picking a city replaces the district list and resets the district wheel to
					// its first row.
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
		// Three indices (province, city, district) for the current code. The order matters:
		// updateCity and a city change both reset the district wheel to row 0, so the district is
		// selected last.
		int[] citySelect = AddressData.getIndexByCode(mRegionCode);
		provinces.setCurrentItem(citySelect[0]);
		updateCity(citySelect[0]);
		updateDistrict(citySelect[0], citySelect[1]);
		city.setCurrentItem(citySelect[1]);
		district.setCurrentItem(citySelect[2]);
		// Opening the popup already writes the preselected region into the edit text and
		// mRegionCode, even if the user closes it without scrolling.
		update(citySelect[0], citySelect[1], citySelect[2]);
		mPopupWindow.setWidth(ActivityUtils.getScreenWidth(this));
		// Full screen width and half its height. Being focusable and outside-touchable, a tap
		// outside dismisses it.
		mPopupWindow.setHeight(ActivityUtils.getScreenHeight(this) / 2);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		mPopupWindow.setFocusable(true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		return mPopupWindow;
	}

	/**
	 * provinceIndex, cityIndex and districtIndex pick the province, city and district. A city or
	 * district index with no entry leaves that name empty, which gives text like "Province City "
	 * with a trailing space. mRegionCode is still taken from CityData.
	 */
	void update(int provinceIndex, int cityIndex, int districtIndex) {
		String province = (String) AddressData.getProvinces()[provinceIndex];
		String city = "";
		String district = "";
		// Read before the name lookups, so a failed city or district lookup still leaves
		// mRegionCode set.
		mRegionCode = (String) AddressData.getCode(provinceIndex, cityIndex, districtIndex);
		Object[] cityNames = AddressData.getCitys()[provinceIndex];
		try {
			city = (String) cityNames[cityIndex];
			district = (String) AddressData.getDisctricts()[provinceIndex][cityIndex][districtIndex];
		} catch (Exception e) {
		}
		this.mRegionCodeEdit.setText(province + " " + city + " " + district);
		LogUtils.debug("Select code is:" + mRegionCode);
	}

	/**
	 * Loads the province's city row into the city wheel, selects row 0 and loads that city's
	 * districts. For example, index 3 shows cities[3] and districts[3][0].
	 */
	void updateCity(int index) {
		ArrayWheelAdapter adapter = new ArrayWheelAdapter(this, cities[index]);
		adapter.setTextSize(14);
		city.setViewAdapter(adapter);
		city.setCurrentItem(0);
		updateDistrict(index, 0);
	}

	/**
	 * An index pair with no district row leaves districtNames empty, so the district wheel shows
	 * nothing instead of throwing.
	 */
	void updateDistrict(int index, int currentItem) {
		Object[] districtNames = new Object[0];
		try {
			districtNames = districts[index][currentItem];
		} catch (Exception e) {
		}
		ArrayWheelAdapter adapter = new ArrayWheelAdapter(this, districtNames);
		adapter.setTextSize(14);
		district.setViewAdapter(adapter);
		district.setCurrentItem(0);
	}

	/**
	 * Requests the organization list with type "0". Only the return code HH0000 is taken as
	 * success, and a failure is ignored, so the list stays empty and the org popup never opens.
	 */
	private void getOrgList() {
		String url = ApiUrls.URL_ORG_LIST;
		RequestParams params = new RequestParams();
		params.addBodyParameter("type", "0");
		ApiClient.request(url, params, new ResponseCallback() {

			@Override
			public void onSucc(String result) {
				ApiResponse parser = new ApiResponse(result);
				if ("HH0000".equalsIgnoreCase(parser.getReturnCode())) {
					// The whole response is parsed as an OrgBean, and its getData supplies the
					// list entries.
					OrgBean parseObject = JSON.parseObject(result, OrgBean.class);
					if (parseObject != null && parseObject.getData() != null) {
						mOrgList.clear();
						mOrgList.addAll(parseObject.getData());
						// Refreshes the label so a code set before the list arrived, for example
						// from work info, now resolves to its name.
						updateOrgView();
					}

				}
			}

			@Override
			public void onfailed(String errMsg) {

			}
		});
	}

	/**
	 * Shows the chosen organization's name and hides the picker image, which fixes the choice.
	 * When the code is empty or matches no loaded entry, for example before the list arrives, it
	 * shows the personal label and offers the picker.
	 */
	public void updateOrgView() {
		boolean flag = false;
		if (StringUtils.isEmpty(mChooseOrgCode)) {
			mOrgText.setText(R.string.gateway_house_personal);
			mOrgImage.setVisibility(View.VISIBLE);
			return;
		}
		if (mOrgList.size() > 0 && !StringUtils.isEmpty(mChooseOrgCode)) {
			Iterator<OrgBean> iterator = mOrgList.iterator();
			while (true) {
				if (!iterator.hasNext()) {
					break;
				}
				OrgBean bean = iterator.next();
				if (mChooseOrgCode.equals(bean.getCode())) {
					mOrgText.setText(bean.getName());
					flag = true;
					break;
				}
			}
		}
		if (!flag) {
			mOrgText.setText(R.string.gateway_house_personal);
			mOrgImage.setVisibility(View.VISIBLE);
		} else {
			mOrgImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Overwrites the form from the looked-up work record: the organization, both phone fields, and
	 * the house code and house id, each locked with TYPE_NULL when the server supplied it. When
	 * the address data is not loaded yet, only mRegionCode changes, and the text appears once the
	 * region popup is opened.
	 */
	void updateDetailViewByWorkView() {
		if (mWorkView != null) {
			mChooseOrgCode = mWorkView.getOperator_code();
			updateOrgView();
			mPhoneEdit.setText(mWorkView.getTransfer_user_mobile());
			mConfirmPhoneEdit.setText(mWorkView.getTransfer_user_mobile());
			mHouseNoEdit.setText(mWorkView.getHouse_code());
			mHouseIdEdit.setText(mWorkView.getHouse_id());
			if (StringUtils.isEmpty(mWorkView.getHouse_code())) {
				mHouseNoEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				mHouseNoEdit.setInputType(InputType.TYPE_NULL);
			}
			if (StringUtils.isEmpty(mWorkView.getHouse_id())) {
				mHouseIdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				mHouseIdEdit.setInputType(InputType.TYPE_NULL);
			}

			mDetailEdit.setText(mWorkView.getOrder_address());
			if (!StringUtils.isEmpty(mWorkView.getRegion_code())) {
				mRegionCode = mWorkView.getRegion_code();
				if (isCityInited) {
					mRegionCodeEdit.setText((String) AddressData.getDetailByCode(mWorkView.getRegion_code()));
				}
			}
		}
	}

	/**
	 * Fills the region, house and address fields from the key. It never touches the phones or
	 * mChooseOrgCode, but it refreshes the org label.
	 */
	void updateDetailViewByKey() {
		if (mKey != null) {
			if (!StringUtils.isEmpty(mKey.getRegionCode())) {
				mRegionCode = mKey.getRegionCode();
				if (isCityInited) {
					mRegionCodeEdit.setText((String) AddressData.getDetailByCode(mKey.getRegionCode()));
				}
			}
			updateOrgView();
			mHouseNoEdit.setText(mKey.getHouseCode());
			mHouseIdEdit.setText(mKey.getHouseId());
			mDetailEdit.setText(mKey.getAddress());
		}
	}

	final void getWorkInfoBySendNo(String sendno) {
		String url = ApiUrls.URL_WORK_INFO;
		RequestParams params = new RequestParams();
		params.addBodyParameter("send_no", sendno);
		// Captured so a late reply can be matched to the text that asked for it.
		final String requestedSendNo = sendno;
		ApiClient.request(url, params, new ResponseCallback() {

			@Override
			public void onSucc(String result) {
				// Drops stale replies: a reply for "123456" that arrives after the user typed
				// "1234567" is ignored, so only the latest text fills the form.
				if (!requestedSendNo.equals(mSendNoEdit.getText().toString())) {
					return;
				}
				try {
					ApiResponse parser = new ApiResponse(result);
					if ("HH0000".equalsIgnoreCase(parser.getReturnCode())) {
						mWorkView = JSON.parseObject(result, WorkView.class).getData();
						updateDetailViewByWorkView();
					} else {
						// A non-success code wipes the earlier work-info values, then restores
						// whatever the key provides.
						clearEdit();
						updateDetailViewByKey();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onfailed(String errMsg) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Routes the remove button and the org picker image. Any other id does nothing.
		switch (v.getId()) {
		case R.id.gr_remove:
			preRemoveGateway();
			break;
		case R.id.common_right_image:
			showOrgListPopup();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks in order for an empty phone, an empty confirmation and a mismatch, showing the first
	 * message found. When all three pass, it hides the tip and asks for confirmation before
	 * removing.
	 */
	private void preRemoveGateway() {
		mTipText.setVisibility(View.VISIBLE);
		if (StringUtils.isEmpty(mPhoneEdit.getText().toString())) {
			mTipText.setText("手机号码不能为空");
		} else if (StringUtils.isEmpty(mConfirmPhoneEdit.getText().toString())) {
			mTipText.setText("确认号码不能为空");
		} else if (!(mPhoneEdit.getText().toString().equals(mConfirmPhoneEdit.getText().toString()))) {
			mTipText.setText("两次号码不一致，请确认");
		} else {
			mTipText.setVisibility(View.INVISIBLE);
			// Blocks repeat taps for 500 ms so a quick double tap does not open two confirmation
			// dialogs.
			mRemove.setClickable(false);
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mRemove.setClickable(true);
				}
			}, 500);
			final ConfirmDialog dialog = new ConfirmDialog(this);
			String tip = getString(R.string.locker_confirm_remove_tip) + mPhoneEdit.getText().toString() + "?";
			SpannableStringBuilder builder = new SpannableStringBuilder(tip);
			try {
				// The span starts where the fixed prompt ends and runs to the end, so the phone
				// number and the trailing "?" turn red. For example, a 10-character prompt and an
				// 11-digit phone give a span from 10 to 22.
				int index = getString(R.string.locker_confirm_remove_tip).length();
				ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.goplus_red));
				builder.setSpan(span, index, tip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			dialog.setMessage(builder);
			dialog.setPositiveButton(R.string.ok);
			dialog.setNegativeButton(R.string.cancel);
			dialog.setOnDialogClickListener(new ConfirmDialog.OnDialogClickListener() {

				@Override
				public void onDialogClick(boolean isSure) {
					if (isSure) {
						doRemoveGateway();
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * Always sends lock_id and mobile, and adds every other field only when it is non-empty. The
	 * progress dialog is dismissed on both success and failure.
	 */
	final void doRemoveGateway() {
		showProgressDialogIntederminate(false);
		String url = ApiUrls.URL_LOCKER_REMOVE;
		RequestParams params = new RequestParams();
		params.addBodyParameter("lock_id", mKeyId);
		params.addBodyParameter("mobile", mPhoneEdit.getText().toString());
		if (!StringUtils.isEmpty(mSendNoEdit.getText().toString())) {
			// The send number goes to the server under the name rcv_house_id.
			params.addBodyParameter("rcv_house_id", mSendNoEdit.getText().toString());
		}
		if (!StringUtils.isEmpty(mChooseOrgCode)) {
			params.addBodyParameter("operator_code", mChooseOrgCode);
		}
		if (!StringUtils.isEmpty(mHouseNoEdit.getText().toString())) {
			params.addBodyParameter("house_code", mHouseNoEdit.getText().toString());
		}
		if (!StringUtils.isEmpty(mHouseIdEdit.getText().toString())) {
			params.addBodyParameter("house_id", mHouseIdEdit.getText().toString());
		}
		if (!StringUtils.isEmpty(mRoomIdEdit.getText().toString())) {
			params.addBodyParameter("room_code", mRoomIdEdit.getText().toString());
		}

		if (!StringUtils.isEmpty(mRegionCode)) {
			params.addBodyParameter("region_code", mRegionCode);
		}
		if (!StringUtils.isEmpty(mDetailEdit.getText().toString())) {
			params.addBodyParameter("address", mDetailEdit.getText().toString());
		}
		ApiClient.request(url, params, new ResponseCallback() {

			@Override
			public void onSucc(String result) {
				dismissProgressDialog();
				ApiResponse parser = new ApiResponse(result);
				if ("HH0000".equalsIgnoreCase(parser.getReturnCode())) {
					LogUtils.debug("OnSucc:" + result);
					showToast(parser.getReturnMsg());
					try {
						Intent intent = new Intent(LockerRemoveActivity.this, LockerRemoveDoneActivity.class);
						Bundle bundle = new Bundle();
						// Hands the org label and the address detail to the done screen, then
						// finishes, so back navigation does not return to this form.
						bundle.putString(LockerRemoveDoneActivity.PARAM_ORG, mOrgText.getText().toString());
						bundle.putString(LockerRemoveDoneActivity.PARAM_DETAIL, mDetailEdit.getText().toString());
						if (mKey != null) {
							bundle.putBoolean(LockerRemoveDoneActivity.PARAM_KEY_OFFLINE, true);
						} else {
							bundle.putBoolean(LockerRemoveDoneActivity.PARAM_KEY_OFFLINE, true);
						}
						intent.putExtra("extra", bundle);
						startActivity(intent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// On a non-success code the server message is shown and the form stays open
					// for another try.
					showToast(parser.getReturnMsg());
				}
			}

			@Override
			public void onfailed(String errMsg) {
				LogUtils.debug("OnFailed:" + errMsg);
				dismissProgressDialog();
			}
		});
	}

	/**
	 * Builds the popup once and reuses it afterwards, just refreshing the adapter from mOrgList.
	 * The width is the org label's width at the first build.
	 */
	private void makeOrgListPopup() {
		if (mOrgListPopup == null) {
			mOrgListPopup = new PopupWindow(LockerRemoveActivity.this);
			View inflate = LayoutInflater.from(LockerRemoveActivity.this).inflate(R.layout.gateway_org_layout, null);
			ListView mOrgListView = (ListView) inflate.findViewById(R.id.org_list);
			mOrgListAdapter = new OrgListAdapter(LockerRemoveActivity.this, mOrgList);
			mOrgListView.setAdapter(mOrgListAdapter);
			mOrgListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Sets the code and label directly without calling updateOrgView, so the
					// picker image stays visible and the choice can be changed again.
					mChooseOrgCode = mOrgList.get(position).getCode();
					mOrgText.setText(mOrgList.get(position).getName());
					mOrgListPopup.dismiss();
				}
			});
			mOrgListPopup.setContentView(inflate);
			mOrgListPopup.setWidth(mOrgText.getWidth());
			mOrgListPopup.setHeight(ActivityUtils.getScreenHeight(LockerRemoveActivity.this) / 3);
			mOrgListPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.activity_background_color)));
			mOrgListPopup.setFocusable(true);
			mOrgListPopup.setTouchable(true);
			mOrgListPopup.setOutsideTouchable(true);
		} else {
			mOrgListAdapter.resetList(mOrgList);
			mOrgListAdapter.notifyDataSetChanged();
		}
	}

	private void showOrgListPopup() {
		makeOrgListPopup();
		// The popup opens only once getOrgList has delivered at least one entry. Before that, taps
		// on the image do nothing.
		if (mOrgList != null && mOrgList.size() > 0) {
			mOrgListPopup.showAsDropDown(mOrgText);
		}
	}
}
