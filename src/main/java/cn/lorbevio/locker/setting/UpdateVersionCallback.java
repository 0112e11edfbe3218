package cn.lorbevio.locker.setting;

import cn.lorbevio.locker.utils.UpdateManager;

/**
 * Closes the about screen's progress dialog when the update check has ended.
 */
class UpdateVersionCallback implements UpdateManager.CallBack {

    private final AboutActivity activity;

    UpdateVersionCallback(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void post() {
        activity.dismissProgressDialog();
    }
}
