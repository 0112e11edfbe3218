/*
 * Shows a help screen for one stored key with three actions: calling customer service, copying a
 * fixed text to the clipboard and opening a help page in WebViewActivity. Each action first logs a
 * click event whose name depends on whether the key's lock type is F1 or BLE. The help URL is
 * chosen separately by F1, F0 or any other type. The key comes from the PARAM_KEY_ID entry of the
 * extra bundle, and without a matching key no listener is set.
 */
package cn.lorbevio.locker.old.locker.setting;

import cn.lorbevio.locker.api.ApiUrls;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.base.WebViewActivity;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.utils.ContactUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;

import cn.lorbevio.locker.R;

public class LockerHelpActivity extends OldBaseActivity {
    private View mHelpPage;
    private View mCall, mCopy;
    private TextView mWeiXinText;
    private String mKeyId;
    private Key mKey;

    /**
     * Replaces the clipboard contents with the trimmed text; a null content throws on trim.
     */
    public static void copy(String content, Context context) {
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content.trim());
    }

    /**
     * Returns the clipboard's current text with surrounding whitespace trimmed.
     */
    public static String paste(Context context) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return cmb.getText().toString().trim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locker_help_activity);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("extra");
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
        }
        if (mKeyId != null) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        // init needs a key found by id, since every click listener reads mKey's lock type.
        if (mKey != null) {
            init();
        }

    }

    public void init() {
        setTitle(getString(R.string.help_string));
        mWeiXinText = (TextView) findViewById(R.id.wei_xin_text);
        mHelpPage = (View) findViewById(R.id.help_page);
        mCall = (View) findViewById(R.id.call);
        mCopy = (View) findViewById(R.id.copy);
        mCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // F1 and BLE each log their own event; any other lock type logs nothing but still
                // places the call.
                if (mKey.getLockerType() == Constants.LOCKER_TYPE_F1) {
                    StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_tel, null);
                } else if (mKey.getLockerType() == Constants.LOCKER_TYPE_BLE) {

                    StatisticUtil.onEvent(StatisticsUtils.click_ble_setting_tel, null);
                }
                ContactUtils.call(getString(R.string.online_customer_service_tel_action), LockerHelpActivity.this);

            }
        });

        mCopy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mKey.getLockerType() == Constants.LOCKER_TYPE_F1) {
                    StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_copy_wx, null);

                } else if (mKey.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                    StatisticUtil.onEvent(StatisticsUtils.click_ble_setting_copy_wx, null);
                }
                // Copies this fixed text, not whatever is shown in mWeiXinText.
                copy("示例公司", LockerHelpActivity.this);
            }
        });
        mHelpPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception while starting the web page is printed and the tap is otherwise
                // ignored.
                try {
                    if (mKey.getLockerType() == Constants.LOCKER_TYPE_F1) {
                        StatisticUtil.onEvent(StatisticsUtils.click_f1_setting_doc, null);
                    } else if (mKey.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                        StatisticUtil.onEvent(StatisticsUtils.click_ble_setting_doc, null);
                    }
                    // F1 maps to HELP_URL_16, F0 to HELP_URL_64, and every other lock type to
                    // HELP_URL_DEFAULT.
                    String url = mKey.getLockerType() == Constants.LOCKER_TYPE_F1 ? ApiUrls.HELP_URL_16 : mKey.getLockerType() == Constants.LOCKER_TYPE_F0 ? ApiUrls.HELP_URL_64 : ApiUrls.HELP_URL_DEFAULT;
                    Intent intent = new Intent();
                    intent.setClass(LockerHelpActivity.this, WebViewActivity.class);
                    intent.putExtra("DATA_TITLE", "帮助");
                    intent.putExtra("DATA_URL", url);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
