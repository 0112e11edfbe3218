/*
 * Wraps DialogBuilder2 as a yes/no question. The two text setters fill the positive and negative
 * buttons. setListener registers one callback for both buttons, and that callback turns the
 * clicked action into onConfirm or onCancel on a DefaultConfirmListener. Each setter returns this,
 * so calls chain.
 */
package cn.lorbevio.base.utils;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;

/**
 * A question with confirm and cancel buttons; the answer goes to a {@link DefaultConfirmListener}.
 */
public class ConfirmDialog extends DialogBuilder2 {

    public ConfirmDialog(Context context) {
        super(context);
    }

    public ConfirmDialog setConfirmText(int textResId) {
        setPositiveText(textResId);
        return this;
    }

    public ConfirmDialog setCancelText(int textResId) {
        setNegativeText(textResId);
        return this;
    }

    public ConfirmDialog setListener(final DefaultConfirmListener listener) {
        setOnClickListener(new ButtonCallback() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                // Any action other than POSITIVE counts as a cancel. The listener is called
                // without a null check, so one must be given.
                if (which == DialogAction.POSITIVE) {
                    listener.onConfirm();
                } else {
                    listener.onCancel();
                }
                // Returning true closes the dialog after either answer.
                return true;
            }
        });
        return this;
    }
}
