package cn.lorbevio.base.utils.dialog;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;

/**
 * Options of the app's message dialogs (see BaseActivity.showGoPlusDialog).
 */
public class DialogOptions {

    /**
     * A button click on a message dialog; return true to close it. Override
     * {@link #onButtonClick} or {@link #onClick} for every button, or {@link #onPositive} for the
     * positive one only (the others then just close the dialog).
     */
    public abstract static class DialogButtonCallback {

        public boolean onButtonClick(@NonNull DialogInfo dialogInfo, @NonNull DialogAction which) {
            return onClick(dialogInfo, which);
        }

        public boolean onClick(@NonNull DialogInfo dialogInfo, @NonNull DialogAction which) {
            if (which == DialogAction.POSITIVE) {
                return onPositive(dialogInfo, which);
            }
            return true;
        }

        public boolean onPositive(@NonNull DialogInfo dialogInfo, @NonNull DialogAction which) {
            return true;
        }
    }
}
