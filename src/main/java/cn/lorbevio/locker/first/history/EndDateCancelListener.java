package cn.lorbevio.locker.first.history;

import android.content.DialogInterface;

/**
 * Cancelling the date choice leaves the query as it was.
 */
class EndDateCancelListener implements DialogInterface.OnClickListener {
    private final NotificationHistoryActivity activity;

    EndDateCancelListener(NotificationHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
