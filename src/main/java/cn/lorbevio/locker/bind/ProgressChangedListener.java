/*
 * Turns the progress ring's callbacks into AddLockerProgressActivity's percentage label, posting
 * each update with runOnUiThread so the text is set on the UI thread.
 */
package cn.lorbevio.locker.bind;

import cn.lorbevio.locker.widget.RoundProgressBar;

/**
 * Shows the ring's progress as a percentage.
 */
class ProgressChangedListener implements RoundProgressBar.OnProgressChangedListener {

    private final AddLockerProgressActivity activity;

    ProgressChangedListener(AddLockerProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(final int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A full ring counts 360, and integer division gives whole percent: 180 * 100 /
                // 360 = 50, and 359 still shows 99%.
                activity.percentText.setText(progress * 100 / 360 + "%");
            }
        });
    }
}
