package cn.lorbevio.locker.locker;

import android.view.View;

/**
 * Unlocks while the key is valid (start ≤ now ≤ end).
 */
class UnlockClickListener implements View.OnClickListener {
    private final UnlockActivity activity;

    UnlockClickListener(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.checkAuthorization()) {
            activity.startUnlock();
        }
    }
}
