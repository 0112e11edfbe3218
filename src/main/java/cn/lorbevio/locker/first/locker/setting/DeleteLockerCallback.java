/*
 * Server callback for deleting one lock, given its SyncWaiter by the caller rather than reading
 * one from the activity. It signals that waiter with the outcome before posting any UI work. It
 * then either tidies local key state and closes the screen, or posts a DeleteErrorTask carrying
 * the server or network message.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.app.Activity;

import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.key.KeyManager;

/**
 * On HH0000 the key leaves the phone, the lock list reloads, and the screen closes with RESULT_OK.
 */
class DeleteLockerCallback extends ResponseCallback {
    private final DeleteLockerActivity activity;
    private final SyncWaiter waiter;

    DeleteLockerCallback(DeleteLockerActivity activity, SyncWaiter waiter) {
        this.activity = activity;
        this.waiter = waiter;
    }

    @Override
    public void onSuccess(String result) {
        final ApiResponse response = new ApiResponse(result);
        // On success, local cleanup (key removal, refresh and preference updates) all happens
        // before signal(true) is called.
        if ("HH0000".equals(response.getCode())) {
            KeyManager.getInstance().removeKey(activity.key.getKeyId());
            KeyManager.getInstance().refresh();
            PreferenceUtils.put("LockerListActivity.KEY_UPDATE", 1);
            String frequentLocker = PreferenceUtils.get("PARAM_FREQUENTLY_USED_LOCKER", (String) null);
            // The comparison is made from keyId's side, so a null stored preference simply fails
            // the check; the frequent-lock choice is blanked only when it names this key.
            if (activity.key.getKeyId().equals(frequentLocker)) {
                PreferenceUtils.put("PARAM_FREQUENTLY_USED_LOCKER", "");
            }
            waiter.signal(true);
            // A delay of 0 still queues the dismiss, RESULT_OK and finish through the activity's
            // postDelayed instead of running them inside this callback.
            activity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.dismissProgressDialog();
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }, 0);
        } else {
            waiter.signal(false);
            activity.postDelayed(new DeleteErrorTask(activity, response.getMessage()), 0);
        }
    }

    @Override
    public void onFailure(String msg) {
        waiter.signal(false);
        activity.postDelayed(new DeleteErrorTask(activity, msg), 0);
    }
}
