package cn.lorbevio.locker.key;

import android.widget.CompoundButton;

/**
 * The manager switch: the key given is a manager's key.
 */
class ManagerCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final KeyDistributeActivity activity;

    ManagerCheckListener(KeyDistributeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.managerAllowed = isChecked;
    }
}
