/*
 * Extends DialogBuilder2 with a platform-style negative listener and an option that hides the
 * button area after the dialog is built.
 */
package cn.lorbevio.base.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;

import cn.lorbevio.base.R;

/**
 * {@link DialogBuilder2} with a listener of the platform's kind and a switch that hides the button
 * row, for progress dialogs.
 */
public class Builder extends DialogBuilder2 {

    /**
     * Read only in build, so it must be set before build is called.
     */
    private boolean mButtonsHidden;

    public Builder(Context context) {
        super(context);
    }

    public Builder setButtonsHidden(boolean hidden) {
        mButtonsHidden = hidden;
        return this;
    }

    public Builder setNegativeListener(final DialogInterface.OnClickListener listener) {
        onNegative(new ButtonCallback() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                // The listener receives the standard BUTTON_NEGATIVE value, as it would from an
                // AlertDialog.
                listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                return true;
            }
        });
        return this;
    }

    @Override
    public Dialog build() {
        Dialog dialog = super.build();
        if (mButtonsHidden) {
            // Done after super.build because the button area only exists once the dialog's layout
            // is built.
            dialog.findViewById(R.id.btn_area).setVisibility(View.GONE);
        }
        return dialog;
    }
}
