/*
 * Shows the installed version and checks the server for a newer one. checkVersion runs on
 * creation, and from the button while no newer version is known. versionCallback compares the
 * server's version_code with the installed code; when the server's is higher, it hands the data to
 * versionChecker and shows both versions. After that the button calls
 * versionChecker.checkLoadNewVersion instead of checking again.
 */
package cn.lorbevio.locker.first.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiException;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.common.PageLoader;

import com.lidroid.xutils.http.RequestParams;

import org.json.JSONObject;

/**
 * 版本更新界面
 */
public class UpdateVersionActivity extends BaseActivity {
    private TextView nowVersionView;
    private TextView newVersionView;
    private String currentVersion;
    private View submitButton;

    /**
     * 检查是否有新版本.
     */
    PageLoader versionChecker = new PageLoader(this);
    /**
     * Latest code from the server. It is 0 before the first response, which initViews shows as the
     * new version, and -1 while a response is parsed.
     */
    int latestVersionCode;

    private ResponseCallback versionCallback = new ResponseCallback() {
        @Override
        public void onFailure(ApiException apiException) {
            versionChecker.onLoadFailure(apiException);
            dismissProgressDialog();
            showDialog(apiException.getMessage());
        }

        @Override
        public void onJsonSuccess(JSONObject httpData) {
            // Set before parsing, so if parsing throws the flag stays true and the next tap calls
            // checkLoadNewVersion.
            versionChecker.hasNewVersion = true;
            latestVersionCode = -1;
            try {
                JSONObject json = httpData.getJSONObject("data");
                latestVersionCode = json.getInt("version_code");
                // Example: server 12 against installed 11 counts as newer; 11 against 11 shows the
                // no-new-version dialog.
                if (latestVersionCode > ActivityUtils.getVersionCode(UpdateVersionActivity.this)) {
                    versionChecker.handleVersionInfo(json, true);
                    nowVersionView.setText(getString(R.string.now_version_text, currentVersion));
                    newVersionView.setText(getString(R.string.now_version_text, latestVersionCode));
                } else {
                    versionChecker.hasNewVersion = false;
                    UpdateVersionActivity.this.showDialog(getString(R.string.toast_no_new_version));
                }
            } catch (Exception e) {
                // Missing data or a missing version_code reports a parse error through
                // versionChecker instead of a dialog here.
                versionChecker.onLoadFailure(new ApiException(R.string.update_version_response_error));
            } finally {
                // Closes the dialog whether parsing succeeds or throws.
                dismissProgressDialog();
            }
        }
    };

    public void initViews() {
        setTitle(getString(R.string.page_title));
        nowVersionView = (TextView) findViewById(R.id.now_version);
        newVersionView = (TextView) findViewById(R.id.new_version);
        currentVersion = ActivityUtils.getVersionName(this);
        nowVersionView.setText(getString(R.string.now_version_text, currentVersion));
        newVersionView.setText(getString(R.string.now_version_text, latestVersionCode));
        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!versionChecker.hasNewVersion) {
                    checkVersion();
                } else {
                    versionChecker.checkLoadNewVersion();
                }
            }
        });
    }

    public void checkVersion() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.CHECK_VERSION;
        RequestParams params = new RequestParams();
        params.addBodyParameter("app_id", "YOUR_APP_ID");
        params.addBodyParameter("app_os", "1");
        ApiClient.request(url, params, versionCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_version);
        initViews();
        checkVersion();
    }
}
