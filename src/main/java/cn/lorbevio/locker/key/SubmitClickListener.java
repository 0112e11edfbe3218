/*
 * Forwards the save button's click to the rename screen's submitRename and holds no state of its
 * own.
 */
package cn.lorbevio.locker.key;

import android.view.View;

/**
 * The save button of the rename screen.
 */
class SubmitClickListener implements View.OnClickListener {

    private final KeyDetailsChangeNameActivity activity;

    SubmitClickListener(KeyDetailsChangeNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.submitRename();
    }
}
