// Stand-in for blankj utilcode's ToastUtils (com.blankj:utilcode 1.30.7 needs AndroidX's NotificationManagerCompat, not on the class path here): a short toast on the main thread.
package com.blankj.utilcode.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showShort(int resId) {
        showShort(Utils.getApp().getString(resId));
    }

    public static void showShort(final CharSequence text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
