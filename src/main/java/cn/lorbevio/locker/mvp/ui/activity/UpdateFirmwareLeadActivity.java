/*
 * Shows a lock's installed firmware version and whether a newer one is offered, then hands off to
 * FirmwareOtaActivity. Loading runs as a chain: initViews reads the current lock, fetchLockDetail
 * gets its versions from the server, fetchUpdateInfo asks for update info, and initView lays out
 * the screen by comparing targetVersion with softwareVersion. The callbacks fill those version
 * fields and updateInfo, which are later passed to the OTA screen. When that screen returns
 * RESULT_OK, this one closes too.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.LockDetailInfoResult;
import cn.lorbevio.locker.bean.result.UpdateFirmwareInfoResult;
import cn.lorbevio.locker.interfaces.OnScrollListener;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MyTextView;
import cn.lorbevio.locker.net.api.FirmwareApi;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

import cn.lorbevio.locker.R;

public class UpdateFirmwareLeadActivity extends BaseActivity {
    @BindView(R.id.update_lead_new_version)
    TextView mNewVersion;
    @BindView(R.id.update_lead_now_version)
    TextView mNowVersion;
    @BindView(R.id.update_lead_description)
    MyTextView mDescription;
    @BindView(R.id.update_lead_submit)
    View mSubmit;
    @BindView(R.id.update_lead_description_title)
    View mDescriptionTitle;
    @BindView(R.id.view_alpha)
    View viewAlpha;
    /**
     * Set only when the server offers an update; it stays null otherwise and is passed as it is to
     * the OTA screen.
     */
    UpdateFirmwareInfoResult updateInfo;
    private Lock lock;
    /**
     * Version offered by the server, or softwareVersion when none is offered or the request fails,
     * so equal values mean there is nothing to install.
     */
    private short targetVersion;
    private short hardwareVersion;
    private short softwareVersion;
    /**
     * Request code for FirmwareOtaActivity; onActivityResult acts on the result code alone.
     */
    int requestCode = 1;


    private void fetchLockDetail() {
        LockRequest.getLockDetail(lock.getLockId(), new DefaultHttpRequest<LockDetailInfoResult>(LockDetailInfoResult.class, this) {
            @Override
            public void onSuccess(LockDetailInfoResult data) {
                if (data != null) {
                    // new Short(String) parses decimal text and throws NumberFormatException for
                    // non-numeric text or values outside -32768 to 32767.
                    hardwareVersion = new Short(data.getHardware_version());
                    softwareVersion = new Short(data.getSoftware_version());
                    mNowVersion.setText(String.format(getString(R.string.update_firmware_lead_now_version), ByteUtils.formatVersion(new Short(data.getSoftware_version()))));
                    // The update query runs only after the versions are known, so the fallback to
                    // softwareVersion in fetchUpdateInfo sees the parsed value.
                    fetchUpdateInfo(data.getLock_id(), data.getHardware_version(), data.getLock_kind());
                }
            }

            @Override
            public void onError(String code, String msg) {
                super.onError(code, msg);
                ToastUtils2.showShortToast(msg);
            }
        });
    }

    public void initView() {
        // Equal versions, for example installed 12 and offered 12, show the up-to-date hint and
        // hide the upgrade button and the notes.
        if (targetVersion == softwareVersion) {
            mNewVersion.setText(R.string.update_firmware_lead_new_hint);
            mSubmit.setVisibility(View.GONE);
            mDescription.setVisibility(View.GONE);
            mDescriptionTitle.setVisibility(View.GONE);
        } else {
            mSubmit.setVisibility(View.VISIBLE);
            mDescription.setVisibility(View.VISIBLE);
            mDescriptionTitle.setVisibility(View.VISIBLE);
            mNewVersion.setText(String.format(getString(R.string.update_firmware_lead_new_version), ByteUtils.formatVersion(targetVersion)));
        }
        // Delayed 50 ms so the description has been measured; the fade overlay appears only when
        // the text reaches its maximum height.
        mDescription.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewAlpha.setVisibility(mDescription.getMeasuredHeight() >= mDescription.getMaxHeight() ? View.VISIBLE : View.GONE);
            }
        },50);
        mDescription.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // canScrollVertically(1) checks for more content below, so the overlay hides once
                // the user has scrolled to the end.
                if (!mDescription.canScrollVertically(1)) {
                    viewAlpha.setVisibility(View.GONE);
                } else {
                    viewAlpha.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void initViews() {
        lock = LockManager.getCurrentLock();
        // Without a current lock nothing can be fetched, so the screen closes.
        if (lock == null) {
            finish();
            return;
        }
        fetchLockDetail();
        mDescription.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public void initParams(Bundle savedInstanceState) {
        setContentView(R.layout.activity_update_firmware_lead);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.f2_more_update);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }


    @OnClick(R.id.update_lead_submit)
    public void startUpdateMethod() {
        // Hands the offered update and both current versions to the OTA screen under these extra
        // keys.
        Intent intent = new Intent(this, FirmwareOtaActivity.class);
        intent.putExtra("updateFirmwareInfoResult", updateInfo);
        intent.putExtra("Hardware_version", hardwareVersion);
        intent.putExtra("Software_version", softwareVersion);
        startActivityForResult(intent, requestCode);
    }

    public void fetchUpdateInfo(String lock_id, String Hardware_version, String lock_kind) {
        FirmwareApi.getFirmwareUpdateInfo(lock_id, Hardware_version, lock_kind, "" +lock.getLockType(),
                new DefaultHttpRequest<UpdateFirmwareInfoResult>(UpdateFirmwareInfoResult.class, this) {
                    @Override
                    public void onSuccess(UpdateFirmwareInfoResult data) {
                        // A null result or a missing upgrade_way list is treated as no update
                        // being offered.
                        if (data != null && data.getUpgrade_way() != null) {
                            // Any upgrade_way list holding "5"
                            // offers the update.
                            if (data.getUpgrade_way().contains("5")) {
                                updateInfo = data;
                                mDescription.setText(data.getDescription());
                                targetVersion = new Short(data.getSoftware_version());
                            } else {
                                targetVersion = softwareVersion;
                            }
                        } else {
                            targetVersion = softwareVersion;
                        }
                        initView();
                    }

                    @Override
                    public void onError(String code, String msg) {
                        // On failure the screen still lays out, as if no update were offered.
                        super.onError(code, msg);
                        targetVersion = softwareVersion;
                        initView();
                    }
                });
    }

}
