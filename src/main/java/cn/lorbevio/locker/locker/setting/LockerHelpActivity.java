/*
 * Shows help options for one lock key: calling a support number, copying a fixed text, and opening
 * a help web page. The key is found from an id in the nested extra bundle, and the buttons are
 * wired only when it exists. Each tap logs a statistics event chosen by locker type before acting.
 * The call button may first need the CALL_PHONE permission, which it requests with code 123.
 */
package cn.lorbevio.locker.locker.setting;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.WebViewActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.old.Constants;

public class LockerHelpActivity extends BaseActivity {
    private View helpPageButton;
    private View callButton;
    private View copyButton;
    private TextView weixinText;
    private String keyId;
    private Key key;


    /**
     * The first parameter is the text to copy, not a context; surrounding whitespace is trimmed
     * before the text goes on the clipboard.
     */
    public static void copyToClipboard(String context, Context mContext) {
        ClipboardManager clipboard = (ClipboardManager) mContext
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(context.trim());
    }
    public void initViews() {
        setTitle(getString(R.string.help_title));
        weixinText = (TextView) findViewById(R.id.weixin_text);
        helpPageButton = findViewById(R.id.help_page);
        callButton = findViewById(R.id.call_bt);
        copyButton = findViewById(R.id.copy_bt);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Events are logged only for F1 and BLE locks; other locker types place the call
                // without an event.
                if (key.getLockerType() == Constants.LOCKER_TYPE_F1) {
                    StatisticUtil.onEvent(AnalyticsEvents.CALL_TYPE_16, null);
                }else if(key.getLockerType() == Constants.LOCKER_TYPE_BLE){
                    StatisticUtil.onEvent(AnalyticsEvents.CALL_TYPE_1, null);
                }
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "400-555-0100"));
                // On Android M and later without CALL_PHONE, the permission is requested with code
                // 123 and this tap ends without calling; older versions rely on the install-time
                // grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                        LockerHelpActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(LockerHelpActivity.this, new String[]{Manifest.permission.CALL_PHONE},
                            123);
                    return;
                }
                startActivity(intent);
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (key.getLockerType() == Constants.LOCKER_TYPE_F1) {
                    StatisticUtil.onEvent(AnalyticsEvents.COPY_TYPE_16, null);
                }else if(key.getLockerType() == Constants.LOCKER_TYPE_BLE){
                    StatisticUtil.onEvent(AnalyticsEvents.COPY_TYPE_1, null);
                }
                // The same fixed text is copied for every locker type; only the logged event
                // differs.
                copyToClipboard("ExampleLock", LockerHelpActivity.this);
            }
        });

        helpPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception while logging or starting the web page is caught and dropped, so
                // in that case the tap has no visible effect.
                try{
                    if (key.getLockerType() == Constants.LOCKER_TYPE_F1) {
                        StatisticUtil.onEvent(AnalyticsEvents.HELP_TYPE_16, null);
                    }else if(key.getLockerType() == Constants.LOCKER_TYPE_BLE){
                        StatisticUtil.onEvent(AnalyticsEvents.HELP_TYPE_1, null);
                    }
                    String url;
                    // The URL is chosen by F1 and F0, while event logging above uses F1 and BLE; a
                    // BLE lock therefore logs HELP_TYPE_1 and opens the default page.
                    if (key.getLockerType() == Constants.LOCKER_TYPE_F1){
                        url = ApiUrls.HELP_URL_16;
                    }else if(key.getLockerType() == Constants.LOCKER_TYPE_F0){
                        url = ApiUrls.HELP_URL_64;
                    }else{
                        url = ApiUrls.HELP_URL_DEFAULT;
                    }
                    Intent intent = new Intent();
                    intent.setClass(LockerHelpActivity.this, WebViewActivity.class);
                    // WebViewActivity gets the page title and address from the DATA_TITLE and
                    // DATA_URL extras.
                    intent.putExtra("DATA_TITLE", "帮助");
                    intent.putExtra("DATA_URL", url);
                    startActivity(intent);
                }catch (Exception e){

                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_help);
        // Extras arrive as a nested bundle under "extra". With no bundle, no id or an unknown id,
        // initViews is skipped, which leaves the title unset and the buttons without listeners.
        Bundle extra = getIntent().getBundleExtra("extra");
        if (extra != null) {
            keyId = extra.getString("PARAM_KEY_ID");
        }
        if (keyId != null) {
            key = KeyManager.getInstance().findKey(keyId);
        }
        if(key!=null){
            initViews();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 123 is the one the call button's permission request uses; any other code goes
            // to the superclass.
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
