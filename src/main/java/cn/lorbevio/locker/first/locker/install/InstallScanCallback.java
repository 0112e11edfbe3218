package cn.lorbevio.locker.first.locker.install;

import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.locker.manager.LockerManager;

/**
 * The result of installing a tapped lock: its new key, or the reason it failed.
 */
class InstallScanCallback implements LockerManager.LockerManagerCallback {
    private final InstallLockerActivity activity;

    InstallScanCallback(InstallLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(Key key) {
        activity.onLockerFound(key);
    }

    @Override
    public void onFailed(String msg) {
        // A retry starts from a fresh connection.
        activity.bleService.reset();
        activity.showError(msg);
    }
}
