package cn.lorbevio.locker.widget;

import android.view.View;

/**
 * A click listener that ignores taps coming within a second of the last one it passed on.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long lastClickTime = 0;

    public abstract void onNoMoreClick(View v);

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            onNoMoreClick(v);
        }
    }
}
