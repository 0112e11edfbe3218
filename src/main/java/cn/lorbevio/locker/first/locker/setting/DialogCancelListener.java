package cn.lorbevio.locker.first.locker.setting;

import android.content.DialogInterface;

/**
 * A cancelled password dialog sends nothing; the list stays for another choice.
 */
class DialogCancelListener implements DialogInterface.OnCancelListener {
    DialogCancelListener(LockerWifiSettingActivity activity) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
