/*
 * Handles the server's reply to an address save. On success it writes the trimmed detail text and
 * the chosen region code into the key, stores the key through KeyManager, and shows a dialog whose
 * dismissal finishes the activity.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.DialogInterface;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.key.KeyManager;

/**
 * On HH0000 the key keeps the new address and region; "保存地址成功" closes the screen.
 */
class AddressUpdateListener extends ResponseCallback {
    private final LockerSetAddressActivity activity;

    AddressUpdateListener(LockerSetAddressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        // Both callbacks close the progress dialog first, before any result dialog appears.
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equals(response.getCode())) {
            // The address is read from the input again when the reply arrives, so text edited
            // while the request ran is what gets stored.
            activity.key.setAddress(activity.addressDetailInput.getText().toString().trim());
            activity.key.setRegionCode(activity.regionCode);
            KeyManager.getInstance().update(activity.key);
            activity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.showDialog("保存地址成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activity.finish();
                        }
                    });
                }
            }, 0);
        } else {
            // Any other code shows the server's own message and leaves the screen open.
            activity.showDialog(response.getMessage());
        }
    }

    @Override
    public void onFailure(String msg) {
        activity.dismissProgressDialog();
        activity.showDialog(activity.getString(R.string.key_detail_name_error_network_exception));
    }
}
