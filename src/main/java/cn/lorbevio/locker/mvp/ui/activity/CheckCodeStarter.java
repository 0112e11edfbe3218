/*
 * Runnable that ProgressTicker posts when the wait ends; it calls checkCode on the ticker's
 * activity.
 */
package cn.lorbevio.locker.mvp.ui.activity;

class CheckCodeStarter implements Runnable {
    final ProgressTicker ticker;
    CheckCodeStarter(ProgressTicker progressTicker) {
        ticker = progressTicker;
    }

    @Override
    public void run() {
        ticker.starter.activity.checkCode();
    }
}
