package cn.lorbevio.locker.key;

import android.view.View;

/**
 * The password item of the key details menu asks first.
 */
class PasswordMenuClickListener implements View.OnClickListener {

    private final KeyDetailsActivity activity;

    PasswordMenuClickListener(KeyDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showPasswordDialog();
    }
}
