/*
 * A dialog that sits at the bottom of the screen at full width, using the dialog_bottom style. The
 * constructor casts the context to Activity, so it must be given an Activity. show and dismiss
 * only act while that activity is not finishing. A back key-down is always consumed and reported
 * to an optional listener.
 */
package cn.lorbevio.locker.mvp.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import cn.lorbevio.locker.R;

/**
 * 从底部弹出的dialog
 */

public class BottomDialog extends Dialog {

    public interface OnBackListener {
        void onBack();
    }

    Activity activity;
    private OnBackListener backListener;

    public BottomDialog(Context context) {
        super(context, R.style.dialog_bottom);
        // A non-Activity context makes this cast throw ClassCastException. The activity is kept so
        // that show and dismiss can check isFinishing.
        this.activity = (Activity) context;

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            // Clearing the decor padding, together with the MATCH_PARENT width, stops the theme
            // from insetting the content from the screen edges.
            window.getDecorView().setPadding(0, 0, 0, 0);
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
    }

    @Override
    public void dismiss() {
        // Once the activity is finishing, a call here does nothing.
        if (activity != null && !activity.isFinishing()) {
            super.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any other key returns false and is left unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.startTracking();
            if (backListener != null) {
                backListener.onBack();
            }
            return true;
        }
        return false;
    }

    @Override
    public void show() {
        if (activity != null && !activity.isFinishing()) {
            super.show();
        }
    }
}
