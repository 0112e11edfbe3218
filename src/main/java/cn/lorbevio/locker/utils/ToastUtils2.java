package cn.lorbevio.locker.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import cn.lorbevio.base.AppContext;

/**
 * Toast工具类
 */
public class ToastUtils2 {

    // 用于控制Toast的全局变量
    private static Toast toast;

    /**
     * 私有方法：显示Toast
     *
     * @param context  上下文
     * @param message  提示信息
     * @param gravity  提示位置
     * @param xOffset  x偏移量
     * @param yOffset  y偏移量
     * @param duration 显示时间
     */
    private synchronized static void showToastAtPosition(Context context, String message, int gravity, int xOffset, int yOffset, int duration) {
        // Null or empty messages are ignored and leave any current toast showing. Otherwise the
        // previous toast is cancelled so messages replace each other instead of queueing.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // 取消之前的Toast显示
        if (toast != null) {
            toast.cancel();
        }

        // 创建新的Toast对象
        toast = Toast.makeText(context, message, duration);

        // 设置Toast位置和偏移量
        toast.setGravity(gravity, xOffset, yOffset);

        // 显示Toast
        toast.show();
    }

    /**
     * 显示短提示信息
     *
     * @param id 资源ID
     */
    public static void showShortResId(int id) {
        // Resolves the id outside the safe wrapper, so an unknown id throws
        // Resources.NotFoundException to the caller.
        String msg = AppContext.getInstance().getString(id);
        showShortToast(msg);
    }

    /**
     * 带有防崩溃功能的显示Toast
     *
     * @param context  上下文
     * @param message  提示信息
     * @param gravity  提示位置
     * @param xOffset  x偏移量
     * @param yOffset  y偏移量
     * @param duration 显示时间
     */
    public static void showToastSafely(Context context, String message, int gravity, int xOffset, int yOffset, int duration) {
        // Toast.makeText throws on a thread without a Looper; the exception is caught here and
        // only printed.
        try {
            showToastAtPosition(context, message, gravity, xOffset, yOffset, duration);
        } catch (Exception e) {
            // 捕获异常，避免应用崩溃
            e.printStackTrace();
        }
    }

    /**
     * 短提示
     *
     * @param msg 提示信息
     */
    public static void showShortToast(String msg) {
        // Public helpers always use the application context and centre the toast with zero
        // offsets.
        showToast(AppContext.getInstance(), msg, Toast.LENGTH_SHORT);
    }

    /**
     * 显示Toast
     *
     * @param context  上下文
     * @param msg      提示信息
     * @param duration 显示时间
     */
    private static void showToast(Context context, String msg, int duration) {
        showToastSafely(context, msg, Gravity.CENTER, 0, 0, duration);
    }

    /**
     * 长提示
     *
     * @param message 提示信息
     */
    public static void showLongToast(String message) {
        showToast(AppContext.getInstance(), message, Toast.LENGTH_LONG);
    }
}
