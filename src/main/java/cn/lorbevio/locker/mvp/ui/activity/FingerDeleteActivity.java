/*
 * Shows one fingerprint of the current lock and lets the user rename or delete it. initViews
 * requires both a current lock and a finger_id extra. Tapping the name opens
 * FingerEditNameActivity, and a successful rename closes this screen too. The delete button asks
 * for confirmation and then removes the fingerprint through DeleteFingerHelper on the lock.
 * BleManager is disconnected in onDestroy.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.DeleteFingerHelper;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.CommonItemView;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.utils.ToastUtils2;

/**
 * 指纹详情：删除指纹或修改指纹名称。
 */

public class FingerDeleteActivity extends BaseActivity {

    @BindView(R.id.civ_finger_name)
    CommonItemView civFingerName;

    private String fingerId;
    private String fingerName;
    private Lock lock;

    @Override
    public void initViews() {
        lock = LockManager.getCurrentLock();
        fingerId = getIntent().getStringExtra("finger_id");
        fingerName = getIntent().getStringExtra("finger_name");
        // Only the lock and the id are checked; the name extra is shown as given.
        if (lock == null || TextUtils.isEmpty(fingerId)) {
            finish();
        } else {
            civFingerName.setText(fingerName);
        }
    }

    @OnClick(R.id.civ_finger_name)
    void editFingerName() {
        Intent intent = new Intent(this, FingerEditNameActivity.class);
        intent.putExtra("finger_id", fingerId);
        intent.putExtra("finger_name", fingerName);
        // Request code 101 is matched in onActivityResult.
        startActivityForResult(intent, 101);
    }

    @OnClick(R.id.tv_my_left)
    void deleteFinger() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage(R.string.dialog_message_delete_finger);
        builder.setPositiveText(R.string.dialog_button_ok_text);
        builder.setShowDivider();
        builder.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDeviceOnLock();
            }
        });
        builder.build().show();
    }

    private void deleteDeviceOnLock() {
        DeleteFingerHelper deleteHelper = new DeleteFingerHelper(lock, new DeleteFingerHelper.DeleteFingerListener() {
            @Override
            public void onSuccess() {
                hideLoading();
                ToastUtils2.showShortToast(getString(R.string.success_finger_delete));
                finish();
            }

            @Override
            public void onFailure(String message) {
                hideLoading();
            }
        });
        // The loading indicator is shown before the delete starts, so that both callbacks have
        // something to hide.
        showLoading("");
        deleteHelper.startDelete(fingerId);
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_finger_delete);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.title_finger_delete);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 101 closes this screen; any other result leaves it open
        // with the name it already shows.
        if (101 == requestCode && RESULT_OK == resultCode) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs whether or not a delete happened, ending any Bluetooth connection held through
        // BleManager.
        BleManager.disconnect();
    }
}
