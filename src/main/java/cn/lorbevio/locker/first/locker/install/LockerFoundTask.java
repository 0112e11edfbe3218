/*
 * Runs after a successful install: it sets the lock list's reload flag, opens the next screen that
 * the new key's lock type selects, and closes the install screen.
 */
package cn.lorbevio.locker.first.locker.install;

import android.os.Bundle;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.first.wifi.LockerWifiPageActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.locker.install.InstallLockSuccessActivity;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.old.Constants;

/**
 * After an install the lock list reloads; type 22 shows the success screen, 16 and 21 go on to
 * the Wi-Fi setup, other types back to the lock list.
 */
class LockerFoundTask implements Runnable {
    private final InstallLockerActivity activity;
    private final Key key;

    LockerFoundTask(InstallLockerActivity activity, Key key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public void run() {
        // The flag is set before any navigation, so it is in place whichever branch runs.
        PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
        Bundle bundle = new Bundle();
        // The Wi-Fi branch below passes the lock type as well as the key id, because two types
        // share that page.
        if (key.getLockerType() == Constants.LOCKER_TYPE_F2) {
            bundle.putString("BUNDLE_KEY_ID", key.getKeyId());
            ActivityUtils.startActivity(activity, InstallLockSuccessActivity.class, bundle);
        } else if (key.getLockerType() == Constants.LOCKER_TYPE_F1 || key.getLockerType() == Constants.LOCKER_TYPE_F1S) {
            bundle.putString("LockerWifiPageActivity.PARAM_KEY_ID", key.getKeyId());
            bundle.putInt("LockerWifiPageActivity.PARAM_KEY_TYPE", key.getLockerType());
            ActivityUtils.startActivity(activity, LockerWifiPageActivity.class, bundle);
        } else {
            // The lock list class is finished and then started again, so the user lands on a newly
            // created list.
            ActivityUtils.finishActivity(LockerListActivity.class);
            ActivityUtils.startActivity(activity, LockerListActivity.class);
        }
        // The install screen closes in every branch, so pressing back does not return to the scan.
        activity.finish();
    }
}
