/*
 * Advances the wait animation once per second while the activity is not finishing, re-posting
 * itself through tickRunnable until remaining reaches zero. It then adds 0.2 to progressFraction
 * and posts CheckCodeStarter one second later.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import cn.lorbevio.locker.widget.RoundProgressBar;

class ProgressTicker implements Runnable {
    final ProgressStarter starter;
    int remaining;
    ProgressTicker(ProgressStarter progressStarter) {
        starter = progressStarter;
        remaining = starter.seconds;
    }

    @Override
    public void run() {
        if (!starter.activity.isFinishing()) {
            remaining--;
            RoundProgressBar roundProgressBar = starter.activity.progressBar;
            double progressFraction = starter.activity.progressFraction;
            int total = starter.seconds - remaining;
            double elapsed = total;
            Double.isNaN(elapsed);
            double scaledElapsed = elapsed * 1.0d * 1.0d;
            double seconds = starter.seconds;
            Double.isNaN(seconds);
            Double.isNaN(progressFraction);
            // The wait fills 20% of the arc linearly: with fraction 0.75 and 100 seconds, 50 ticks
            // give (0.75 + 50 / 100 * 0.2) * 360 = 306.
            roundProgressBar.setProgress((int) ((progressFraction + (scaledElapsed / seconds * 0.2d)) * 360.0d));
            if (remaining > 0) {
                starter.activity.postDelayed(starter.activity.tickRunnable, 1000L);
            } else {
                // The fraction goes from 0.75 to 0.95, which is 342 of 360.
                starter.activity.progressFraction = (float) (starter.activity.progressFraction + 0.2d);
                starter.activity.progressBar.setProgress((int) (starter.activity.progressFraction * 360.0f));
                starter.activity.postDelayed(new CheckCodeStarter(this), 1000L);
            }
        }
    }
}
