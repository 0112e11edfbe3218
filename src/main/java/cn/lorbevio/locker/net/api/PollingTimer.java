package cn.lorbevio.locker.net.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Ticks every 30 seconds on the main thread while started and not paused; a screen reloads its
 * data on each tick.
 */
public class PollingTimer {

    public interface CountDownListener {
        void onTimeCountDown();
    }

    private static final long INTERVAL = 30 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CountDownListener listener;
    private boolean started;
    private boolean paused;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTimeCountDown();
            }
            handler.postDelayed(this, INTERVAL);
        }
    };

    public PollingTimer(Context context) {
    }

    public void setCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
        reset();
    }

    /**
     * The next tick comes a full interval from now.
     */
    public void reset() {
        handler.removeCallbacks(tick);
        if (started && !paused) {
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void pause() {
        paused = true;
        handler.removeCallbacks(tick);
    }

    /**
     * Goes on ticking; with tickNow the missed tick runs at once.
     */
    public void resume(boolean tickNow) {
        paused = false;
        if (!started) {
            return;
        }
        if (tickNow) {
            handler.removeCallbacks(tick);
            handler.post(tick);
        } else {
            reset();
        }
    }

    public void destroy() {
        started = false;
        listener = null;
        handler.removeCallbacks(tick);
    }
}
