package cn.lorbevio.locker.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.lorbevio.base.utils.LogUtils;

/**
 * Short toasts from anywhere, with the application context given once at start.
 */
public class ToastUtils {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** Callers on the BLE worker threads are served on the main thread. */
    public static void show(final String message) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(message);
                }
            });
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        if (context != null) {
            show(context.getString(resId));
        }
    }

    public static void log(String message) {
        LogUtils.d(message);
    }

    /**
     * A failed lock operation goes to the G1 error log (utils/ErrorLog).
     */
    public static void reportError(String message) {
        ErrorLog.record(message);
    }
}
