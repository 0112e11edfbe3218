/*
 * Converts progress to a whole-number percentage using truncating integer division; for example,
 * 180 of 360 shows "50%", and a max of 0 shows "0%" instead of dividing by zero.
 */
package cn.lorbevio.locker.locker;

import cn.lorbevio.locker.widget.RoundProgressBar;

/**
 * Shows the ring's progress (of 360) as a percentage.
 */
class ProgressChangedListener implements RoundProgressBar.OnProgressChanged {
    private final UpgradeFirmwareActivity activity;

    ProgressChangedListener(UpgradeFirmwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(int progress, int max) {
        activity.progressPercentView.setText((max > 0 ? progress * 100 / max : 0) + "%");
    }
}
