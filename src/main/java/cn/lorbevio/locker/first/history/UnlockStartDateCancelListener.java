package cn.lorbevio.locker.first.history;

import android.content.DialogInterface;

/**
 * Cancelling the date choice leaves the query as it was.
 */
class UnlockStartDateCancelListener implements DialogInterface.OnClickListener {
    private final UnlockHistoryActivity activity;

    UnlockStartDateCancelListener(UnlockHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
