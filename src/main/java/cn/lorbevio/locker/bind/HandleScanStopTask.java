package cn.lorbevio.locker.bind;

import cn.lorbevio.locker.account.AccountManager;

/**
 * After the scan stopped: an installer fills the install form for the lock, anyone else names it.
 */
class HandleScanStopTask implements Runnable {

    private final AddLockerHandleActivity activity;

    HandleScanStopTask(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.locker == null) {
            return;
        }
        if (AccountManager.gerInstallation() == AccountManager.INSTALLATION_ACCOUNT) {
            activity.openInstallActivity(activity.locker);
        } else {
            activity.showNameDialog(activity.locker);
        }
    }
}
