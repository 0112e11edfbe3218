package cn.lorbevio.base.utils;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;

/**
 * Touch feedback for views: a ripple of the given colour over the view's own background.
 */
public class ViewUtils {

    /**
     * Returns the view, so that adapters can write {@code view = applyRippleEffect(view, c)}.
     */
    public static View applyRippleEffect(View view, int rippleColor) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return view;
        }
        Drawable background = view.getBackground();
        if (background instanceof RippleDrawable) {
            ((RippleDrawable) background).setColor(ColorStateList.valueOf(rippleColor));
            return view;
        }
        // The mask keeps the ripple inside the view even when it has no background.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), background,
                background == null ? new ColorDrawable(0xFFFFFFFF) : null));
        return view;
    }

    public static View setRippleColor(View view, int rippleColor) {
        return applyRippleEffect(view, rippleColor);
    }

    public static View applyRipple(View view, int rippleColor) {
        return applyRippleEffect(view, rippleColor);
    }

    public static View setRipple(View view, int rippleColor) {
        return applyRippleEffect(view, rippleColor);
    }

    public static View tint(View view, int rippleColor) {
        return applyRippleEffect(view, rippleColor);
    }
}
