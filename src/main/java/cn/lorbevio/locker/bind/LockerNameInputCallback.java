/*
 * Input callback of the naming dialog. It keeps the typed name on the activity, then connects to
 * the lock on a new thread.
 */
package cn.lorbevio.locker.bind;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The lock's name is given: binding goes on off the main thread.
 */
class LockerNameInputCallback implements MaterialDialog.InputCallback {

    private final AddLockerHandleActivity activity;

    LockerNameInputCallback(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInput(MaterialDialog dialog, CharSequence input) {
        // Set before the thread starts, so connectLocker can read the name.
        activity.remarkName = input.toString();
        // connectLocker runs on its own thread so it does not block the dialog callback's thread
        // while it works.
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.connectLocker();
            }
        }).start();
    }
}
