package cn.lorbevio.locker.widget.WheelViewWidget;

import android.content.Context;

/**
 * The confirmation popup of the F2 settings (delete and quit the lock).
 */
public class ConfirmPopup extends CustomPopupWindow {

    public ConfirmPopup(Context context) {
        super(context);
    }
}
