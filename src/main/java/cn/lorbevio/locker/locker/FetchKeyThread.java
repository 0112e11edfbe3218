package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.key.KeyManager;

/**
 * After the lock dropped its keys, the phone drops its keys of that lock too.
 */
class FetchKeyThread implements Runnable {
    private final ResetSecretActivity activity;

    FetchKeyThread(ResetSecretActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        KeyManager.getInstance().deleteByLockerNo(activity.key.getLockerNo());
    }
}
