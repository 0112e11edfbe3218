/*
 * Dismisses the progress dialog, then shows the message. Unlike the add-card version, it shows the
 * message without checking whether the activity is finishing.
 */
package cn.lorbevio.locker.first.member;

/**
 * Shows a message dialog on the main thread.
 */
class DoorCardMessageTask implements Runnable {
    private final DoorCardMemeberDetailsActivity activity;
    private final String message;

    DoorCardMessageTask(DoorCardMemeberDetailsActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.dismissProgressDialog();
        activity.showDialog(message);
    }
}
