/*
 * Adds setter-style names over the MaterialDialog methods of the utils DialogBuilder, each
 * returning this subclass so that a chain keeps this type.
 */
package cn.lorbevio.base.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cn.lorbevio.base.utils.DialogUtils;

/**
 * The app's MaterialDialog builder under the name some callers use; see
 * {@link cn.lorbevio.base.utils.DialogBuilder}.
 */
public class DialogBuilder extends cn.lorbevio.base.utils.DialogBuilder {

    public DialogBuilder(Context context) {
        super(context);
    }

    public DialogBuilder setNegativeButtonText(int textResId) {
        negativeText(textResId);
        return this;
    }

    public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener(listener);
        return this;
    }

    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener(listener);
        return this;
    }

    /**
     * One callback for every button; it tells them apart by the action it gets.
     */
    public DialogBuilder setListener(MaterialDialog.SingleButtonCallback callback) {
        // onAny fires for positive, negative and neutral clicks alike.
        onAny(callback);
        return this;
    }

    public DialogBuilder setOnPositiveClick(final DialogUtils.ButtonCallback callback) {
        // Adapts the app's ButtonCallback to MaterialDialog's callback; the callback's boolean
        // result is dropped, so it cannot affect whether the dialog closes.
        onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                callback.onClick(dialog, which);
            }
        });
        return this;
    }
}
