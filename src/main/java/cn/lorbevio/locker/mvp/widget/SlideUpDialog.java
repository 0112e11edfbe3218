/*
 * Bottom-anchored, full-width dialog that hosts a caller-supplied layout inside a container and
 * animates that container: slide_up after show, and slide_down before the real dismissal. The
 * dismissing flag links the two: dismiss sets it so repeated calls during the exit animation
 * return early, and show clears it.
 */
package cn.lorbevio.locker.mvp.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import cn.lorbevio.locker.R;

public class SlideUpDialog extends Dialog {

    private FrameLayout container;
    private Context context;
    private boolean dismissing;
    public SlideUpDialog(Context context, int contentView) {
        super(context, R.style.SlideUpDialogTheme);
        this.context = context;
        setContentView(R.layout.layout_slide_up);
        container = findViewById(R.id.dialog_container);
        // The layout resource passed in is inflated into the container with attachToRoot false and
        // then added, keeping its own layout params.
        container.addView(LayoutInflater.from(context).inflate(contentView, container, false));
        Window window = getWindow();

        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            window.getDecorView().setPadding(0, 0, 0, 0);
            // 宽度填充满屏幕
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void dismiss() {
        if (dismissing)
            return;

        Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The real dismissal happens only when the exit animation ends.
                SlideUpDialog.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        // Without a container the dialog closes at once, with no animation.
        if (container != null) {
            container.startAnimation(anim);
        } else
            super.dismiss();

        dismissing = true;
    }

    @Override
    public void show() {
        dismissing = false;
        super.show();
        // A failure starting the entry animation is printed and the dialog stays shown.
        try {
            container.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_up));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
