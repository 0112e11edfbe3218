package cn.lorbevio.base.utils;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * Screen starter and platform facts under the name some callers use; see {@link ActivityUtils}.
 */
public class PlatformUtils extends ActivityUtils {

    /**
     * Gives every view of the given classes in the tree a light ripple.
     */
    public static void applyRippleEffect(View view, Class<?>[] classes) {
        for (Class<?> cls : classes) {
            if (cls.isInstance(view)) {
                ViewUtils.applyRippleEffect(view, Color.argb(16, 0, 0, 0));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyRippleEffect(group.getChildAt(i), classes);
            }
        }
    }
}
