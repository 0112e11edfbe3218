/*
 * Shows a centered, themed dialog holding one message and two buttons, and reports the choice to
 * an optional OnConfirmListener: cancel passes false, OK passes true. Either button calls the
 * listener first and then dismisses, so the listener runs while the dialog is still showing.
 */
package cn.lorbevio.locker.mvp.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.lorbevio.locker.R;

public class ConfirmDialog extends Dialog{

    /**
     * The listener may be null; the buttons then just close the dialog.
     */
    public ConfirmDialog(Context context, @NonNull String message, final OnConfirmListener listener) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.layout_dialog_confirm);
        Window window = getWindow();
        // getWindow can return null, and the centering is then skipped.
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
        TextView messageView = findViewById(R.id.message);
        messageView.setText(message);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResult(false);
                }
                dismiss();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResult(true);
                }
                dismiss();
            }
        });
    }

    public interface OnConfirmListener {
        void onResult(boolean yesOrNo);
    }
}
