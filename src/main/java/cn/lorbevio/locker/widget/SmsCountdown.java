package cn.lorbevio.locker.widget;

import android.os.CountDownTimer;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.AppConstants;

/**
 * Counts the resend wait down on the "get code" button: disabled and showing the seconds left,
 * then enabled again with "get again".
 */
public class SmsCountdown extends CountDownTimer {

    private final TextView button;

    public SmsCountdown(TextView button) {
        super(AppConstants.SMS_INTERVAL, 1000);
        this.button = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        button.setText(millisUntilFinished / 1000 + "s");
    }

    @Override
    public void onFinish() {
        button.setEnabled(true);
        button.setText(button.getContext().getString(R.string.obtain_captcha_again));
    }
}
