/*
 * Click handler for the region field. Once the activity reports loaded, it builds a popup from the
 * activity, shows it at the bottom centre of rootView, and hides the soft keyboard for the clicked
 * view's window.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

/**
 * Opens the three region wheels at the bottom of the screen and hides the keyboard.
 */
class RegionCodeClickListener implements View.OnClickListener {
    private final LockerSetAddressActivity activity;

    RegionCodeClickListener(LockerSetAddressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Before loaded is true the click does nothing at all, not even hiding the keyboard.
        if (!activity.loaded) {
            return;
        }
        PopupWindow window = activity.createPopupWindow(activity);
        window.showAtLocation(activity.rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, and hiding is skipped when the input method is not
        // active.
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
