package cn.lorbevio.locker.widget.WheelViewWidget;

import android.content.Context;

/**
 * The settings popup of the F2 home and the F2 add-member screen.
 */
public class SettingPopup extends CustomPopupWindow {

    public SettingPopup(Context context) {
        super(context);
    }
}
