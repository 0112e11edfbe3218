/*
 * Click handler for the naming screen's Add button. An empty name gets a dialog; otherwise a
 * progress dialog shows and the lock is submitted.
 */
package cn.lorbevio.locker.bind;

import android.view.View;

import cn.lorbevio.locker.R;

/**
 * "Add": with a name the lock is sent to the server.
 */
class AddButtonListener implements View.OnClickListener {

    private final AddLockerSetNameActivity activity;

    AddButtonListener(AddLockerSetNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.isNameFilled()) {
            activity.showDialog(activity.getString(R.string.name_isempty));
            // Returning here skips both the progress dialog and the submission, so nothing is sent
            // without a name.
            return;
        }
        // Shown before submitLocker so the wait is visible while the request runs.
        activity.showProgressDialogIntederminate(false);
        activity.submitLocker();
    }
}
