package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The progress of a 20 s lock scan, in percent; a tap on it stops or restarts the scan.
 */
public class BleScanProgressBar extends ProgressBar {

    private boolean stopped = true;

    public BleScanProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }

    public void setProgress(float percent) {
        setProgress((int) percent);
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStop(boolean stop) {
        this.stopped = stop;
    }
}
