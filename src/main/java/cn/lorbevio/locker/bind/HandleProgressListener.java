/*
 * Turns the ring's progress, counted up to 360, into a whole percentage in the binding screen's
 * percentage text.
 */
package cn.lorbevio.locker.bind;

import cn.lorbevio.locker.widget.RoundProgressBar;

/**
 * Shows the ring's progress as a percentage.
 */
class HandleProgressListener implements RoundProgressBar.OnProgressChangedListener {

    private final AddLockerHandleActivity activity;

    HandleProgressListener(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(final int progress) {
        // The listener may be called off the main thread, and the text view may only be changed on
        // the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Integer arithmetic: 180 gives 18000 / 360 = 50%, and 359 gives 99%, so 100%
                // shows only at 360.
                activity.percentText.setText(progress * 100 / 360 + "%");
            }
        });
    }
}
