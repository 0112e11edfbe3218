/*
 * Ends any progress dialog, then shows the message unless the activity is finishing. The add-card
 * callbacks and the BLE task queue it through postDelayed.
 */
package cn.lorbevio.locker.first.member;

/**
 * Shows a message dialog on the main thread.
 */
class AddDoorCardMessageTask implements Runnable {
    private final AddDoorCardMemeberActivity activity;
    private final String message;

    AddDoorCardMessageTask(AddDoorCardMemeberActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.dismissProgressDialog();
        if (!activity.isFinishing()) {
            activity.showDialog(message);
        }
    }
}
