/*
 * Counts down 120 seconds in one-second ticks on a captcha TextView. Each tick disables and
 * centres the view and shows the remaining whole seconds, so 119500 ms shows "119s". On finish the
 * view is re-enabled and shows the obtain-again string.
 */
package cn.lorbevio.locker.mvp.widget;

import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.TextView;
import cn.lorbevio.locker.R;

/**
 * 验证码倒计时
 */
public class CodeCountDownTimer extends CountDownTimer {

    private TextView textView;
    private int idleTextRes;

    public CodeCountDownTimer(TextView textView) {
        super(120000, 1000);
        this.textView = textView;
        idleTextRes = R.string.obtain_captcha_again;
    }

    @Override
    public void onFinish() {
        textView.setText(idleTextRes);
        textView.setEnabled(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setGravity(Gravity.CENTER);
        textView.setEnabled(false);
        textView.setText(millisUntilFinished / 1000 + "s");
    }
}
