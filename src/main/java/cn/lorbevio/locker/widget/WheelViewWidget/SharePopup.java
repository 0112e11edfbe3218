package cn.lorbevio.locker.widget.WheelViewWidget;

import android.content.Context;

/**
 * The share sheet of the settings hub: a {@link CustomPopupWindow}.
 */
public class SharePopup extends CustomPopupWindow {

    public SharePopup(Context context) {
        super(context);
    }
}
