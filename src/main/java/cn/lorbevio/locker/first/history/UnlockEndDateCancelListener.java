package cn.lorbevio.locker.first.history;

import android.content.DialogInterface;

/**
 * Cancelling the date choice leaves the query as it was.
 */
class UnlockEndDateCancelListener implements DialogInterface.OnClickListener {
    private final UnlockHistoryActivity activity;

    UnlockEndDateCancelListener(UnlockHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
