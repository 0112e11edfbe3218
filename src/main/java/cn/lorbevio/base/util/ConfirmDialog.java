/*
 * Turns DialogBuilder2's button callback into a yes-or-no listener that can be chained while
 * building.
 */
package cn.lorbevio.base.util;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;

import cn.lorbevio.base.utils.DialogBuilder2;

/**
 * A question with two buttons; the listener learns whether the positive one was pressed.
 */
public class ConfirmDialog extends DialogBuilder2 {

    public interface OnDialogClickListener {
        void onDialogClick(boolean isSure);
    }

    public ConfirmDialog(Context context) {
        super(context);
    }

    public ConfirmDialog setOnDialogClickListener(final OnDialogClickListener listener) {
        setOnClickListener(new ButtonCallback() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                // Any action other than POSITIVE, whether the negative or the neutral button,
                // reports false.
                listener.onDialogClick(which == DialogAction.POSITIVE);
                return true;
            }
        });
        // Returns this dialog so calls can be chained.
        return this;
    }
}
