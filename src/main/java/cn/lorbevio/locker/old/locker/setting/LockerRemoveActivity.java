/*
 * Collects the details needed to unbind a lock and posts them as a transfer request. The key,
 * looked up by the id passed in the launching intent, pre-fills the house fields. Typing a
 * tracking number fetches work details that can overwrite the form. The organization list comes
 * from the server and feeds a drop-down picker. A province/city/district wheel picker, built from
 * address data loaded on a background thread, sets the region code. Submitting checks the two
 * phone numbers, asks for confirmation, then sends the request and closes with RESULT_OK once the
 * server accepts it.
 */
package cn.lorbevio.locker.old.locker.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.newble.gateway.OrgBean;
import cn.lorbevio.locker.newble.gateway.OrgListAdapter;
import cn.lorbevio.locker.newble.gateway.WorkView;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelAdapter;
import cn.lorbevio.locker.widget.WheelViewWidget.ArrayWheelAdapter;
import cn.lorbevio.locker.old.widget.WheelViewWidget.OnWheelChangedListener;
import cn.lorbevio.locker.old.widget.WheelViewWidget.OnWheelScrollListener;
import cn.lorbevio.locker.old.widget.WheelViewWidget.WheelHomeView;
import cn.lorbevio.locker.old.widget.WheelViewWidget.WheelView;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

import org.xutils.http.RequestParams;

/**
 * Screen that holds the unbind form, its lookups and its pickers, and sends the final transfer
 * request.
 */
public class LockerRemoveActivity extends OldBaseActivity implements View.OnClickListener {
    private View mRoot;
    private EditText mSendNoEdit;
    private EditText mPhoneEdit;
    private EditText mConfirmPhoneEdit;
    private EditText mHouseNoEdit;
    private EditText mHouseIdEdit;
    private EditText mRoomIdEdit;
    private EditText mRegionCodeEdit;
    private EditText mDetailEdit;
    private Button mRemove;
    private TextView mOrgText;
    private ImageView mOrgImage;

    private TextView mTipText;
    private PopupWindow mOrgListPopup;
    /**
     * Shared with the organization adapter: getOrgList clears and refills this same instance, so
     * the adapter sees the new entries without a new list.
     */
    ArrayList<OrgBean> mOrgList;
    private OrgListAdapter mOrgListAdapter;
    private String mKeyId;
    private Key mKey;
    private WorkView mWorkView;
    /**
     * Region code that doRemoveGateway sends; the wheel picker, the work lookup and the key's
     * region all write it, while the region text field only shows its readable form.
     */
    private String mRegionCode = "";
    /**
     * Organization code sent as operator_code; an empty or null value means none is chosen.
     */
    private String mChooseOrgCode;
    /**
     * Volatile because initCity sets it on a worker thread while the region click handler and
     * updateDetailViewByWorkView read it on the UI thread.
     */
    private volatile boolean isCityInited = false;
    /**
     * Starts a work lookup for each edit that leaves 10 to 13 characters, so typing a 13-digit
     * number fires four requests (at 10, 11, 12 and 13); the stale-reply check in
     * getWorkInfoBySendNo drops all but the one matching the field.
     */
    TextWatcher mSendNoWatcher = new TextWatcher() {//监听运单号
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().length() >= 10 && s.toString().length() <= 13) {
                // 获取网络运单信息
                getWorkInfoBySendNo(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Sent as clear_record; starts true and keeps whatever the confirmation dialog's checkbox last
     * set, even across later dialogs.
     */
    private boolean isDeleteRecord = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must be looked up before init, because init calls updateDetailViewByKey, which
        // does nothing while mKey is null.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
            if (!StringUtils.isEmpty(mKeyId)) {
                mKey = KeyManager.getInstance().getKeyById(mKeyId);
            }
        }
        setTitle(R.string.locker_remove);
        setContentView(R.layout.old_activity_locker_remove);
        init();
        // Runs after init because its callback writes to mOrgList and mOrgText, which init creates
        // or binds.
        getOrgList();
    }

    /**
     * Binds the views, fills them from the key, attaches the tracking-number watcher and starts
     * loading address data in the background.
     */
    private void init() {
        // Null check keeps an existing list, so the adapter and getOrgList keep sharing one
        // instance.
        if (mOrgList == null) {
            mOrgList = new ArrayList<>();
        }
        mRoot = findViewById(R.id.root);
        mSendNoEdit = ((CommonItemView) findViewById(R.id.send_no)).getmCenterEdit();
        mPhoneEdit = ((CommonItemView) findViewById(R.id.phoneNumber)).getmCenterEdit();
        mConfirmPhoneEdit = ((CommonItemView) findViewById(R.id.confirmPhoneNumber)).getmCenterEdit();
        mHouseNoEdit = ((CommonItemView) findViewById(R.id.house_no)).getmCenterEdit();
        mHouseIdEdit = ((CommonItemView) findViewById(R.id.house_id)).getmCenterEdit();
        mRoomIdEdit = ((CommonItemView) findViewById(R.id.room_id)).getmCenterEdit();

        mSendNoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_CLASS_NUMBER);
        mConfirmPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_CLASS_NUMBER);

        mRegionCodeEdit = ((EditText) findViewById(R.id.region));
        mDetailEdit = ((EditText) findViewById(R.id.detail));
        mTipText = (TextView) findViewById(R.id.tip);
        mRemove = (Button) findViewById(R.id.remove_locker);
        mRemove.setOnClickListener(this);

        CommonItemView orgView = ((CommonItemView) findViewById(R.id.org_no));
        mOrgText = orgView.getmCenterTextView();
        mOrgImage = orgView.getmRightImageView();
        // Hidden until updateOrgView finds no matching organization; the picker can only be opened
        // through this image.
        mOrgImage.setVisibility(View.GONE);

        // Clicks arrive in onClick under the common_right_image id and open the organization
        // picker.
        mOrgImage.setOnClickListener(this);

        updateDetailViewByKey();

        mSendNoEdit.addTextChangedListener(mSendNoWatcher);
        // Address data loads in the background, so the region picker is refused until isCityInited
        // is set.
        initCity();

        mRegionCodeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Without loaded address data the wheels would have nothing to show, so the tap is
                // ignored.
                if (!isCityInited) {
                    return;
                }
                PopupWindow popupWindow = makePopupWindow(LockerRemoveActivity.this);
                int[] coordinates = new int[2];
                mRoot.getLocationOnScreen(coordinates);
                popupWindow.showAtLocation(mRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -PlatformUtils.getScreenHeight(LockerRemoveActivity.this));
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) {
                    //隐藏软键盘
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

    }

    /**
     * Restores the house number and house id from the key and blanks the region text and address;
     * does nothing when no key was found.
     */
    private void updateDetailViewByKey() {
        if (mKey == null) return;
        updateOrgView();
        mHouseNoEdit.setText(mKey.getHouseCode());
        mHouseIdEdit.setText(mKey.getHouseId());
        mRegionCodeEdit.setText("");
        mDetailEdit.setText("");
    }

    /**
     * Shows the chosen organization's name when its code is in the loaded list; otherwise shows
     * the "please choose" text and reveals the picker image. Example: code set but list still
     * empty (getOrgList not yet answered) gives the prompt, and the later list reply calls this
     * again.
     */
    public void updateOrgView() {
        boolean found = false;
        if (!StringUtils.isEmpty(mChooseOrgCode)) {
            if (mOrgList.size() > 0) {// 更新显示当前的绑定机构
                // 对列表进行遍历，如果找到相同orgNo则退出遍历
                if (!StringUtils.isEmpty(mChooseOrgCode)) {
                    for (OrgBean orgBean : mOrgList) {
                        if (mChooseOrgCode.equals(orgBean.getCode())) {
                            found = true;
                            mOrgText.setText(orgBean.getName());
                            break;
                        }
                    }
                }
            }
        }
        if (found) {
            mOrgImage.setVisibility(View.GONE);
        } else {
            mOrgText.setText(R.string.please_choose_org);
            mOrgImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the form after a failed work lookup, including making the house fields editable again
     * after updateDetailViewByWorkView may have locked them with TYPE_NULL.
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
        updateOrgView();
    }

    @Override
    public void onClick(View v) {
        // One listener serves the remove button and the organization image.
        switch (v.getId()) {
            case R.id.remove_locker:
                preRemoveGateway();
                break;
            // right image of the organization item
            case R.id.common_right_image:
                showOrgListPopup();
                break;
        }
    }
    /**
     * 初始化机构树
     */
    private void getOrgList() {
        String url = Urls.ORG_LIST;
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("type", "0");
        NetworkHttps.postHttpRequest(params, new HttpCallback() {

            @Override
            public void onSuccess(String res) {
                Response resp = new Response(res);
                // Any other return code leaves the list and label unchanged.
                if ("HH0000".equalsIgnoreCase(resp.getReturnCode())) {
                    OrgBean bean = JSON.parseObject(res, OrgBean.class);
                    if (bean != null && bean.getData() != null) {
                        mOrgList.clear();
                        mOrgList.addAll(bean.getData());
                        updateOrgView();
                    }
                }
            }

            @Override
            public void onFinished(String str) {

            }
        });
    }

    /**
     * 执行门锁解绑
     */
    private void doRemoveGateway() {
        // Progress dialog stays up until one of the callbacks dismisses it.
        showProgressDialogIntederminate(false);
        String url = Urls.LOCK_TRANSFER;
        RequestParams params = new RequestParams(url);
        // lock_id and mobile are always added; every other field is added only when non-empty, so
        // blank inputs are left out of the request.
        params.addQueryStringParameter("lock_id", mKeyId);

        params.addQueryStringParameter("mobile", mPhoneEdit.getText().toString());

        // The tracking-number field is sent under the rcv_house_id parameter.
        if (!StringUtils.isEmpty(mSendNoEdit.getText().toString()))
            params.addQueryStringParameter("rcv_house_id", mSendNoEdit.getText().toString());

        if (!StringUtils.isEmpty(mChooseOrgCode))
            params.addQueryStringParameter("operator_code", mChooseOrgCode);

        if (!StringUtils.isEmpty(mHouseNoEdit.getText().toString())) {
            params.addQueryStringParameter("house_code", mHouseNoEdit.getText().toString());
        }

        if (!StringUtils.isEmpty(mHouseIdEdit.getText().toString())) {
            params.addQueryStringParameter("house_id", mHouseIdEdit.getText().toString());
        }
        if (!StringUtils.isEmpty(mRoomIdEdit.getText().toString())) {
            params.addQueryStringParameter("room_code", mRoomIdEdit.getText().toString());
        }

        if (!StringUtils.isEmpty(mRegionCode)) {
            params.addQueryStringParameter("region_code", mRegionCode);
        }

        if (!StringUtils.isEmpty(mDetailEdit.getText().toString())) {
            params.addQueryStringParameter("address", mDetailEdit.getText().toString());
        }
        // Maps the confirmation checkbox state to Y or N.
        params.addQueryStringParameter("clear_record", isDeleteRecord ? "Y" : "N");
        NetworkHttps.postHttpRequest(params, new HttpCallback() {

            @Override
            public void onSuccess(String res) {
                dismissProgressDialog();
                Response resp = new Response(res);
                if ("HH0000".equalsIgnoreCase(resp.getReturnCode())) {
                    // Finishing waits for the dialog to be dismissed, so the caller gets RESULT_OK
                    // only after the user has seen the message.
                    showDialog(LockerRemoveActivity.this.getString(R.string.scan_info_err)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });

                } else {
                    showDialog(resp.getErrorMsg());
                }
            }

            @Override
            public void onFinished(String str) {
                dismissProgressDialog();
                showDialog(LockerRemoveActivity.this.getString(R.string.lock_remove_error));
            }
        });
    }

    @SuppressWarnings("ResourceType")
    private void getWorkInfoBySendNo(final String trackingNo) {
        String url = Urls.WORK_VIEW;
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("send_no", trackingNo);
        NetworkHttps.postHttpRequest(params, new HttpCallback() {
            @Override
            public void onSuccess(String res) {
                // Replies for a number that is no longer in the field are ignored.
                if (!trackingNo.equals(mSendNoEdit.getText().toString())) {
                    return;
                }
                try {
                    Response resp = new Response(res);
                    if ("HH0000".equalsIgnoreCase(resp.getReturnCode())) {
                        // The reply body is parsed as a WorkView and then replaced by its data; a
                        // null data object makes updateDetailViewByWorkView return early.
                        mWorkView = JSON.parseObject(res, WorkView.class);
                        mWorkView = mWorkView.getData();
                        updateDetailViewByWorkView();
                    } else {
                        clearEdit();
                        updateDetailViewByKey();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinished(String str) {

            }
        });
    }


    /**
     * Fills organization, both phone fields, house fields and address from the lookup; house
     * fields that arrive filled become TYPE_NULL so the keyboard cannot change them, and empty
     * ones stay editable.
     */
    private void updateDetailViewByWorkView() {
        if (mWorkView == null) return;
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
        // mRegionCode is stored even before address data loads, but the readable text needs the
        // loaded data, so it is only shown once isCityInited is true.
        if (!StringUtils.isEmpty(mWorkView.getRegion_code())) {
            mRegionCode = mWorkView.getRegion_code();
            if (isCityInited) {
                mRegionCodeEdit.setText((String) AddressData.getDetailByCode(mWorkView.getRegion_code()));
            }
        }
    }


    /**
     * Validates in order: phone present, confirmation present, both equal; the first failure shows
     * its tip and stops.
     */
    private void preRemoveGateway() {
        mTipText.setVisibility(View.VISIBLE);
        if (StringUtils.isEmpty(mPhoneEdit.getText().toString())) {
            mTipText.setText("\u624b\u673a\u53f7\u7801\u4e0d\u80fd\u4e3a\u7a7a");
            return;
        }
        if (StringUtils.isEmpty(mConfirmPhoneEdit.getText().toString())) {
            mTipText.setText("\u786e\u8ba4\u53f7\u7801\u4e0d\u80fd\u4e3a\u7a7a");
            return;
        }
        if (!mPhoneEdit.getText().toString().equals(mConfirmPhoneEdit.getText().toString())) {
            mTipText.setText("\u4e24\u6b21\u53f7\u7801\u4e0d\u4e00\u81f4\uff0c\u8bf7\u786e\u8ba4");
            return;
        }
        // Tip becomes invisible, not gone, so the layout does not shift.
        mTipText.setVisibility(View.INVISIBLE);
        // Blocks double taps for 500 ms so two confirmation dialogs cannot open at once.
        mRemove.setClickable(false);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mRemove.setClickable(true);
            }
        }, 500);
        // Message is the tip text, then the phone number, then a question mark.
        String content = getString(R.string.reset_lock_tip_content) + mPhoneEdit.getText().toString() + "?";
        final SpannableStringBuilder style = new SpannableStringBuilder(content);
        try {
            // The span starts where the tip text ends, so only the number and the question mark
            // turn blue; e.g. a 12-character tip and an 11-digit number color indexes 12 to 24.
            int start = getString(R.string.reset_lock_tip_content).length();
            int integer_blue = getResources().getColor(R.color.text_blue);
            style.setSpan(new ForegroundColorSpan(integer_blue), start, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new dialog is built on every tap; only the OK button goes on to doRemoveGateway.
        final Dialog deleteTipDialog = new Dialog(this, R.style.dialog);
        View deleteRoot = LayoutInflater.from(this).inflate(R.layout.dialog_delete_tip, null);

        TextView descText = (TextView) deleteRoot.findViewById(R.id.desc);
        descText.setText(style);
        Button okBtn = (Button) deleteRoot.findViewById(R.id.ok);
        Button cancelBtn = (Button) deleteRoot.findViewById(R.id.cancel);

        CheckBox isDeleteRecordCheckBox = (CheckBox) deleteRoot.findViewById(R.id.checkbox);
        isDeleteRecordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes straight to the field that doRemoveGateway reads when building
                // clear_record.
                isDeleteRecord = isChecked;

            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the request starts so the progress dialog is not hidden behind
                // it.
                deleteTipDialog.dismiss();
                doRemoveGateway();

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteTipDialog.dismiss();
            }
        });
        deleteTipDialog.setContentView(deleteRoot);
        deleteTipDialog.show();
    }

    /**
     * Nothing is shown while the list is empty, e.g. before getOrgList has answered.
     */
    private void showOrgListPopup() {
        makeOrgListPopup();
        if (mOrgList != null && mOrgList.size() > 0) {
            mOrgListPopup.showAsDropDown(mOrgText);
        }
    }

    /**
     * Builds the popup once; later calls only refresh the adapter from the shared list.
     */
    private void makeOrgListPopup() {
        if (mOrgListPopup == null) {
            mOrgListPopup = new PopupWindow(this);
            View root = LayoutInflater.from(this).inflate(R.layout.org_list_popup, null);
            ListView orgList = (ListView) root.findViewById(R.id.listView);
            mOrgListAdapter = new OrgListAdapter(this, mOrgList);
            orgList.setAdapter(mOrgListAdapter);
            orgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A pick sets the code and label directly without calling updateOrgView, so
                    // the picker image stays visible for further changes.
                    mChooseOrgCode = mOrgList.get(position).getCode();
                    mOrgText.setText(mOrgList.get(position).getName());
                    mOrgListPopup.dismiss();
                }
            });
            mOrgListPopup.setContentView(root);
            // Width is read from the label on first build only; later calls keep that width.
            mOrgListPopup.setWidth(mOrgText.getWidth());
            mOrgListPopup.setHeight(PlatformUtils.getScreenHeight(this) / 3);
            mOrgListPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_item_focused)));
            mOrgListPopup.setFocusable(true);
            mOrgListPopup.setTouchable(true);
            mOrgListPopup.setOutsideTouchable(true);
        } else {
            mOrgListAdapter.resetList(mOrgList);
            mOrgListAdapter.notifyDataSetChanged();
        }
    }

    WheelView city;
    WheelView district;
    WheelView provinces;

    /**
     * Taken when the activity is constructed; initCity assigns both arrays again after
     * AddressData.init finishes.
     */
    Object[][] cities = AddressData.getCitys();
    Object[][][] districts = AddressData.getDisctricts();

    /**
     * Builds the three linked wheels, wires their listeners and places them at the indexes of
     * mRegionCode; a new popup is made for each tap.
     */
    private PopupWindow makePopupWindow(Context context) {
        PopupWindow popupWindow = new PopupWindow(context);
        final View root = LayoutInflater.from(context).inflate(R.layout.city_select_router, null);
        popupWindow.setContentView(root);
        provinces = (WheelView) root.findViewById(R.id.wv_province);
        provinces.setVisibleItems(2);
        provinces.setViewAdapter(new CountryAdapter(this));
        city = (WheelView) root.findViewById(R.id.wv_city);
        city.setVisibleItems(2);
        district = (WheelView) root.findViewById(R.id.wv_district);
        district.setVisibleItems(2);
        // Province changes rebuild the city wheel only when no wheel is scrolling; while a scroll
        // runs, the finish handler does the rebuild once.
        provinces.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelHomeView wheelHomeView, int oldValue, int newValue) {
            }

            @Override
            public void onChanged(WheelView wheelView, int oldValue, int newValue) {
                if (!scrolling) {
                    updateCity(newValue);
                }
                Logger.debug("Provinces change:" + oldValue + ", " + newValue);
            }
        });
        provinces.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelHomeView wheelHomeView) {
            }

            @Override
            public void onScrollingStarted(WheelView wheelView) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelHomeView wheelHomeView) {
            }

            // Rebuilds cities for the settled province, which resets city and district to index 0,
            // then writes the text and code for that choice.
            @Override
            public void onScrollingFinished(WheelView wheelView) {
                scrolling = false;
                updateCity(provinces.getCurrentItem());
                update(provinces.getCurrentItem(), city.getCurrentItem(), district.getCurrentItem());
            }
        });
        city.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelHomeView wheelHomeView, int oldValue, int newValue) {
            }

            @Override
            public void onChanged(WheelView wheelView, int oldValue, int newValue) {
                // Same rule as the province wheel: a change made while scrolling waits for the
                // scroll to finish.
                if (!scrolling) {
                    updateDistrict(provinces.getCurrentItem(), newValue);
                }
            }
        });
        city.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelHomeView wheelHomeView) {
            }

            @Override
            public void onScrollingStarted(WheelView wheelView) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelHomeView wheelHomeView) {
            }

            @Override
            public void onScrollingFinished(WheelView wheelView) {
                // Rebuilds districts for the settled city, which resets the district wheel to 0,
                // before writing the result.
                scrolling = false;
                updateDistrict(provinces.getCurrentItem(), city.getCurrentItem());
                update(provinces.getCurrentItem(), city.getCurrentItem(), district.getCurrentItem());
            }
        });
        district.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelHomeView wheelHomeView) {
            }

            @Override
            public void onScrollingStarted(WheelView wheelView) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelHomeView wheelHomeView) {
            }

            @Override
            public void onScrollingFinished(WheelView wheelView) {
                // District has no dependent wheel, so its finish only writes the selection.
                scrolling = false;
                update(provinces.getCurrentItem(), city.getCurrentItem(), district.getCurrentItem());
            }
        });

        // Index array holds province, city and district in that order.
        int[] position = AddressData.getIndexByCode(mRegionCode);
        provinces.setCurrentItem(position[0]);
        // updateCity resets city and district to 0, so the stored city and district adapters and
        // indexes are applied after it, in this order.
        updateCity(position[0]);
        updateDistrict(position[0], position[1]);
        city.setCurrentItem(position[1]);
        district.setCurrentItem(position[2]);
        update(position[0], position[1], position[2]);

        popupWindow.setWidth(PlatformUtils.getScreenWidth(this));
        popupWindow.setHeight(PlatformUtils.getScreenHeight(this) / 2);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }

    /**
     * Builds the region text from the names at the three indexes and sets mRegionCode from
     * AddressData.getCode. A province without cities leaves the city and district names empty, so
     * the text is the province name followed by two spaces.
     */
    private void update(int pi, int ci, int di) {
        String p = (String) AddressData.getProvinces()[pi];
        mRegionCode = (String) AddressData.getCode(pi, ci, di);
        String c = "";
        String d = "";
        Object[] pCities = AddressData.getCitys()[pi];
        // A bad city or district index is caught and logged, leaving whatever names were already
        // read.
        try {
            if (pCities != null && pCities.length > 0) {
                c = (String) pCities[ci];
                Object[] cDistrict = AddressData.getDisctricts()[pi][ci];
                if (cDistrict != null && cDistrict.length > 0) {
                    d = (String) cDistrict[di];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mRegionCodeEdit.setText(p + " " + c + " " + d);
        Logger.debug("Select code is:" + mRegionCode);
    }


    /**
     * Province wheel adapter that reads names from AddressData.getProvinces when it is created.
     */
    private class CountryAdapter extends AbstractWheelAdapter {
        // Province names
        private Object[] countries = AddressData.getProvinces();

        protected CountryAdapter(Context context) {
            super(context, R.layout.country_layout_bak, 0);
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
     * Shows the cities of province pi, selects the first and refreshes districts for it, so the
     * district wheel never keeps a stale list.
     */
    private void updateCity(int pi) {
        AbstractWheelAdapter adapter = new ArrayWheelAdapter<Object>(this, cities[pi]);
        adapter.setTextSize(14);
        city.setViewAdapter(adapter);
        city.setCurrentItem(0);
        updateDistrict(pi, 0);
    }

    /**
     * An out-of-range index is caught and the wheel gets an empty list instead of failing.
     */
    private void updateDistrict(int pi, int ci) {
        Object[] items = new Object[]{};
        try {
            items = districts[pi][ci];
        } catch (Exception e) {
            e.printStackTrace();
        }
        AbstractWheelAdapter adapter = new ArrayWheelAdapter<Object>(this, items);
        adapter.setTextSize(14);
        district.setViewAdapter(adapter);
        district.setCurrentItem(0);
    }

    /**
     * Shared by all three wheels: a scroll on any of them holds back rebuilds from every change
     * listener until that scroll finishes.
     */
    private boolean scrolling = false;

    /**
     * Loads address data off the UI thread, then swaps in the arrays before setting the flag, so
     * the picker never opens with stale arrays.
     */
    private void initCity() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AddressData.init();
                cities = AddressData.getCitys();
                districts = AddressData.getDisctricts();
                isCityInited = true;
                // Posting moves the view update back to the UI thread; a delay of 0 runs it as
                // soon as the queue allows.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The key's region fills both the text and mRegionCode, so the request and
                        // the picker use it.
                        if (mKey != null && !StringUtils.isEmpty(mKey.getRegionCode())) {
                            mRegionCode = mKey.getRegionCode();
                            mRegionCodeEdit.setText((String) AddressData.getDetailByCode(mKey.getRegionCode()));
                        }
                    }
                }, 0L);
            }
        }).start();
    }

}
