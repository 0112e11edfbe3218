package cn.lorbevio.locker.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * @Description :根据键盘显示，滚动界面
 */

public class KeyboardScrollHelper {

    /**
     * Returns the listener to hand to detachKeyboardListener. Returns null, with nothing
     * registered, for an unusable activity or a null target.
     */
    public static ViewTreeObserver.OnGlobalLayoutListener attachKeyboardListener(Activity activity,View target){
        if(activity == null || activity.isFinishing() || activity.isDestroyed() || target == null){
            return null;
        }
        final FrameLayout content = (FrameLayout)activity.findViewById(android.R.id.content);
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Scrolling back to 0 first keeps the measured target position independent of any
                // earlier scroll.
                content.scrollTo(0,0);

                //界面可见区域
                Rect rect = new Rect();
                content.getWindowVisibleDisplayFrame(rect);

                //获取target 的底部位置
                int[] location = new int[2];
                target.getLocationInWindow(location);
                int bottom = location[1] + target.getHeight();

                // For example, a target bottom of 1500 and a visible bottom of 1200 give a scroll
                // of 310, including the 10 px margin. An offset of 0 or less leaves the content at
                // 0.
                int offset = bottom - rect.bottom;
                if(offset > 0){
                    content.scrollTo(0,offset + 10);
                }
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        return listener;
    }

    public static void detachKeyboardListener(Activity activity, ViewTreeObserver.OnGlobalLayoutListener listener){
        // For a finishing or destroyed activity the listener is not removed.
        if(activity == null || activity.isFinishing() || activity.isDestroyed() || listener == null){
            return ;
        }
        FrameLayout content = (FrameLayout)activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
