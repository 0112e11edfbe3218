/*
 * Click handler that saves the lock's address. It disables the save button until a runnable posted
 * with delay 1000 re-enables it, and shows a progress dialog. It then posts lock_id, op_type 1,
 * region_code and the trimmed address text to LOCK_SETTING_URL, with the answer going to the
 * activity's addressUpdateListener.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.view.View;

import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;

/**
 * Sends the chosen region and the street address (lock/edit.do, op_type 1).
 */
class SaveAddressClickListener implements View.OnClickListener {
    private final LockerSetAddressActivity activity;

    SaveAddressClickListener(LockerSetAddressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The re-enable depends only on the delay, not on the request finishing, so another tap is
        // possible once the delay has passed.
        activity.saveButton.setClickable(false);
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.saveButton.setClickable(true);
            }
        }, 1000);
        activity.showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", activity.lockerId);
        params.addBodyParameter("op_type", "1");
        params.addBodyParameter("region_code", activity.regionCode);
        // Only the street text is trimmed, so an entry with surrounding spaces is sent without
        // them, while regionCode goes out exactly as held on the activity.
        params.addBodyParameter("address", activity.addressDetailInput.getText().toString().trim());
        ApiClient.post(ApiUrls.LOCK_SETTING_URL, params, activity.addressUpdateListener);
    }
}
