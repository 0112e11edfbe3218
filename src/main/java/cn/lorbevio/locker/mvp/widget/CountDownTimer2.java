package cn.lorbevio.locker.mvp.widget;

import android.os.CountDownTimer;

/**
 * A CountDownTimer that can be started again from the full time with reset().
 */
public abstract class CountDownTimer2 extends CountDownTimer {

    public CountDownTimer2(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void reset() {
        cancel();
        start();
    }
}
