package cn.lorbevio.locker.first.locker.setting;

import cn.lorbevio.locker.key.KeyManager;

/**
 * After the lock dropped its keys, the phone drops its keys of that lock too.
 */
class ResetSuccessTask implements Runnable {
    private final LockerDeleteAllActivity activity;

    ResetSuccessTask(LockerDeleteAllActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        KeyManager.getInstance().deleteByLockerNo(activity.key.getLockerNo());
    }
}
