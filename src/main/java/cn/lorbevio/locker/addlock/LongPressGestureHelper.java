/*
 * Turns a ten-second press on a view into a lock deletion. Holding the view posts a delayed
 * runnable that opens a confirmation dialog. Confirming asks GestureManager to verify the user's
 * gesture before a LockerDeleteOperator runs the delete. Lifting, cancelling or leaving the touch
 * removes the pending runnable, so shorter presses do nothing.
 */
package cn.lorbevio.locker.addlock;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.interfaces.GestureVerifyCallback;
import cn.lorbevio.locker.mvp.widget.MessageDialog.MessageDialogBuilder;
import cn.lorbevio.locker.old.gesture.GestureManager;

public class LongPressGestureHelper {

    private Context context;
    private Lock lock;
    private LockerDeleteOperator.DeleteCallback callback;

    /**
     * 10 × 1000 = 10,000 ms, counted from ACTION_DOWN.
     */
    private long pressDelayMillis = 10 * 1000;

    public LongPressGestureHelper(Context context, Lock lock, LockerDeleteOperator.DeleteCallback callback) {
        this.context = context;
        this.lock = lock;
        this.callback = callback;
    }

    private void cancelPendingPress(final View view, final Runnable runnable) {
        view.removeCallbacks(runnable);
    }

    private void showVerifyDialog() {
        MessageDialogBuilder builder = new MessageDialogBuilder(context);
        builder.setMessage(R.string.gesture_dialog_long_press_delete_message);
        builder.setShowDivider();
        builder.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is cast to Activity here, so a helper built with a non-Activity
                // context throws ClassCastException when the user confirms.
                GestureManager.getInstance().verifyGesture((Activity) context, new GestureVerifyCallback() {
                    @Override
                    public void onVerified() {
                        // The same DeleteCallback is told onStart just before confirmDelete and is
                        // also handed to the operator.
                        LockerDeleteOperator deleteOperator = new LockerDeleteOperator(lock, callback);
                        callback.onStart();
                        deleteOperator.confirmDelete();
                    }
                });
            }
        });
        builder.build().show();
    }

    public void bindLongPress(View view) {
        if (view == null) {
            return;
        }
        // One runnable instance per bound view, so removeCallbacks cancels exactly the one posted
        // on ACTION_DOWN.
        final Runnable showDialogRunnable = new Runnable() {
            @Override
            public void run() {
                showVerifyDialog();
            }
        };
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.postDelayed(showDialogRunnable, pressDelayMillis);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                        cancelPendingPress(view, showDialogRunnable);
                        break;
                }
                // Returning false leaves the event to the view's own onTouchEvent. Later events,
                // including the ACTION_UP that cancels the dialog, reach this listener only if the
                // view consumes ACTION_DOWN, for example by being clickable.
                return false;
            }
        });
    }
}
