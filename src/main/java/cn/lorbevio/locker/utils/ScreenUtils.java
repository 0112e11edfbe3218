/*
 * Reads the display height in pixels and infers keyboard visibility from a view's layout height.
 * The keyboard listener keeps the tallest height seen at the current width as the keyboard-hidden
 * height and resets it when the width changes. It reports show or hidden only when the height
 * differs from the last layout.
 */
package cn.lorbevio.locker.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.blankj.utilcode.util.Utils;

public class ScreenUtils {
    public static int getScreenHeight() {
        WindowManager windowManager = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // From API 17 the real metrics include system decorations such as the navigation bar;
        // older versions fall back to metrics that exclude them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(outMetrics);
        } else {
            display.getMetrics(outMetrics);
        }
        return outMetrics.heightPixels;
    }

    /**
     * 监听键盘是否弹起，弹起时会调用 show 否则调用 onKeyboardHidden 方法
     */
    public static void addKeyboardListener(final View view, final KeyboardListener listener) {
        // Null arguments register nothing.
        if(view == null || listener == null) {
            return;
        }
        // 键盘的显示和隐藏
        view.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Last height handled; further layouts at the same height are ignored, so each
                    // change is reported once.
                    int heightPre;
                    // Tallest height seen at the current width, taken as the keyboard-hidden height.
                    int heightMax;
                    // Width at which heightMax was collected; a different width, such as after
                    // rotation, starts a new maximum.
                    int widthPre;

                    @Override
                    public void onGlobalLayout() {
                        //检测布局变化
                        int heightNow = view.getHeight();
                        if(heightPre != heightNow) {
                            heightPre = heightNow;
                            if (view.getWidth() != widthPre) {
                                widthPre = view.getWidth();
                                heightMax = 0;
                            }
                            heightMax = Math.max(heightMax, heightNow);
                            //键盘弹出时根布局高度减小
                            if (heightNow == heightMax) {
                                listener.onKeyboardHidden();
                            } else {
                                listener.show();
                            }
                        }
                    }
                });
    }

    /**
     * Callbacks for addKeyboardListener, both invoked from the global layout pass that detected
     * the change.
     */
    public interface KeyboardListener {
        void show();

        void onKeyboardHidden();
    }

}
