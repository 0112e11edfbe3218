/*
 * Final UI step of the delete-all flow: it sets the stored "commensize" preference to 0, shows the
 * reset success text, and finishes the activity only when that dialog is dismissed.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.DialogInterface;

import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;

/**
 * All passwords are gone: the dialog tells so and closes the screen.
 */
class DeleteAllDoneTask implements Runnable {
    private final LockerDeleteAllActivity activity;

    DeleteAllDoneTask(LockerDeleteAllActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // This is written before the dialog appears, so the stored value is already 0 whatever the
        // user then does with the dialog.
        PreferenceUtils.put("commensize", 0);
        activity.showDialog(activity.getString(R.string.reset_secret_succ))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.finish();
                    }
                });
    }
}
