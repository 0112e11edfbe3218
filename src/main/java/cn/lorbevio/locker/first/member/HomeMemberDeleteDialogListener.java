/*
 * Handles any button of the delete-member dialog. The dialog is always dismissed, and only the
 * positive button calls unbindMember.
 */
package cn.lorbevio.locker.first.member;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Confirming the dialog takes the member's access away (lock/auth.do op_type 1).
 */
class HomeMemberDeleteDialogListener implements MaterialDialog.SingleButtonCallback {
    private final HomeMemeberDetailsActivity activity;

    HomeMemberDeleteDialogListener(HomeMemeberDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
        // Negative and neutral choices only close the dialog.
        if (which == DialogAction.POSITIVE) {
            activity.unbindMember();
        }
    }
}
