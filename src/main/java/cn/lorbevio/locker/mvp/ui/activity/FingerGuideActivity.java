/*
 * Shows the fingerprint enrollment guide for the current lock and starts enrollment when the user
 * taps start. initViews chooses the picture, description and dialog text by lock type. start
 * creates an AddFingerHelper whose callbacks drive the rest of the flow. When the helper reports
 * success, the lock type checked by isType21Lock enrolls on this screen and moves to the success
 * screen with the new id. Other locks hand the count and user id to FingerAddActivity. The
 * enrolling flag decides whether back asks for confirmation, and both back paths disconnect
 * Bluetooth.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.AddFingerHelper;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog.MessageDialogBuilder;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SizeUtils;

import common.ui.statusbar.StatusBarHelper;

public class FingerGuideActivity extends BaseActivity {
    @BindView(R.id.iv_guide)
    ImageView ivGuide;
    @BindView(R.id.tv_description)
    TextView tvDescription;

    /**
     * Number of fingerprints already stored, read from the intent in the success callback; it sets
     * the next default name and is forwarded to the next screen.
     */
    private int fingerCount;
    /**
     * True only while a type 21 enrollment runs; onFailure and onRegistered clear it, so back then
     * leaves without asking.
     */
    private boolean enrolling;
    AddFingerHelper enrollPresenter;
    private String guideText;
    private boolean isType21Lock = false;
    private Lock lock;

    @OnClick(R.id.tv_guide_start)
    void start() {
        // A new helper is built on each tap, using whichever lock is current at that moment.
        enrollPresenter = new AddFingerHelper(LockManager.getCurrentLock(), new AddFingerHelper.AddFingerListener() {

            @Override
            public void onSuccess() {
                fingerCount = getIntent().getIntExtra("finger_count", 0);
                String userId = getIntent().getStringExtra("user_id");
                // Type 21 locks enroll right here; other locks continue on the add screen
                if (Constants.LOCKER_TYPE_F1S == lock.getLockType()) {
                    // The default name is a fixed prefix plus the next ordinal; with 2 stored
                    // fingerprints the name ends in 3.
                    enrollPresenter.start("指纹" + (fingerCount + 1), userId);
                } else {
                    hideLoading();
                    // Forwards the count and user id that this screen received.
                    startActivity(new Intent(FingerGuideActivity.this, FingerAddActivity.class).putExtra("finger_count", fingerCount).putExtra("user_id", userId));
                    finish();
                }
            }

            @Override
            public void onFailure(String message) {
                enrolling = false;
                hideLoading();
                ToastUtils2.showShortToast(message);
            }

            @Override
            public void onError(String message) {
                hideLoading();
            }

            @Override
            public void onStep(int step) {

            }

            @Override
            public void onRegistered(String fingerId) {
                enrolling = false;
                hideLoading();
                // The success screen gets the fingerprint id reported by the helper, along with
                // the count.
                startActivity(new Intent(FingerGuideActivity.this, FingerAddSuccessActivity.class).putExtra("finger_count", fingerCount).putExtra("finger_id", fingerId));
                finish();
            }
        });
        // The dialog appears before the helper starts; enrolling is set after startAddFinger
        // returns, and only for type 21 locks.
        showMessageDialog(isType21Lock, guideText);
        enrollPresenter.startAddFinger();
        enrolling = isType21Lock;
    }

    @Override
    public void initViews() {
        lock = LockManager.getCurrentLock();
        // Computed once here; start reads it for the dialog style and the enrolling state.
        isType21Lock = Constants.LOCKER_TYPE_F1S == lock.getLockType();
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        StatusBarHelper.applyTranslucentStatusBar(this, 0, null);

        // Default text for any other lock type; the branches below replace it along with the
        // picture and description.
        guideText = getString(R.string.finger_guide_hint);
        if (isType21Lock) {
            ivGuide.setImageResource(R.mipmap.add_finger_21);
            tvDescription.setText(R.string.finger_guide_hint_21);
            guideText = getString(R.string.finger_guide_tips_21);
        } else if (24 == lock.getLockType()) {
            ivGuide.setImageResource(R.mipmap.add_finger_24);
            tvDescription.setText(R.string.finger_guide_hint_24);
            guideText = getString(R.string.finger_guide_tips_24);
        }

        // Keep the back button clear of the status bar
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            int statusHeight = BarUtils.getStatusBarHeight();
            int horizontalMargin = SizeUtils.dp2px(20.0F);
            // Example on a density-3 screen with a 72 px status bar: 20 dp is 60 px, so top
            // padding is 72 + 30 = 102 px and bottom padding is 30 px.
            ivBack.setPadding(horizontalMargin, statusHeight + horizontalMargin / 2, horizontalMargin, horizontalMargin / 2);
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
    }

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_finger_guide);
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public void onBackClicked() {
        // While enrolling, leaving needs confirmation; the positive button disconnects and
        // finishes directly, bypassing super.onBackClicked.
        if (enrolling) {
            MessageDialogBuilder builder = new MessageDialogBuilder(this);
            builder.setMessage(R.string.finger_add_being_operation_leave_message);
            builder.setPositiveText(R.string.please_continue);
            builder.setShowDivider();
            builder.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BleManager.disconnect();
                    finish();
                }
            });
            builder.build().show();
        } else {
            // Disconnects before the base back handling runs.
            BleManager.disconnect();
            super.onBackClicked();
        }
    }
}
