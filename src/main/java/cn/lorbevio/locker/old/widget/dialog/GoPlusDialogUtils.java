/*
 * Builds and shows a GoPlusDialog in one call, and defines the callback its buttons report to.
 */
package cn.lorbevio.locker.old.widget.dialog;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.lorbevio.locker.R;

import com.afollestad.materialdialogs.DialogAction;

public class GoPlusDialogUtils {

    /**
     * Returning false lets the dialog dismiss itself after the click; returning true keeps it open
     * for the handler to manage.
     */
    public interface DialogCallback {
        /**
         * True when the click was handled; otherwise the dialog closes.
         */
        boolean onClick(@NonNull GoPlusDialog dialog, @NonNull DialogAction which);
    }

    /**
     * The short form shows a single confirm button and no callback, so a tap simply closes the
     * dialog, and back can cancel it.
     */
    public static GoPlusDialog showDialog(Context context, String title, String content) {
        return showDialog(context, title, content, context.getString(R.string.alert_dialog_button_confirm), null, null, true);
    }

    public static GoPlusDialog showDialog(Context context, String title, String content, String positive, String negative,
                                          DialogCallback callback, boolean cancelable) {
        GoPlusDialog dialog = new GoPlusDialog(context, title, content, positive, negative, callback);
        // Set before show, cancelable decides whether the back key closes the dialog.
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
