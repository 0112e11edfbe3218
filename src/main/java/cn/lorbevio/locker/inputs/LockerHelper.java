package cn.lorbevio.locker.inputs;

import android.app.Activity;
import android.content.Context;

import cn.lorbevio.locker.utils.UpdateManager;

/**
 * The app-update check under the name the screens use: mode 1 is the quiet check at start (an
 * ignorable dialog only when a newer version exists), mode 2 the check the user asked for (also
 * says when the app is up to date).
 */
public class LockerHelper extends UpdateManager {

    public interface OnCheckListener {
        void onCheckFinished();
    }

    private int mode = 1;

    public LockerHelper(Context context) {
        super(context);
    }

    public static LockerHelper getInstance(Context context) {
        return new LockerHelper(context);
    }

    /**
     * The quiet check of a lock home.
     */
    public static void init(Activity activity) {
        getInstance(activity).checkUpdate(1);
    }

    public static void attach(Activity activity) {
        init(activity);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Runs the check in the set mode; the listener hears when it has ended.
     */
    public void check(final OnCheckListener listener) {
        setCallBack(new CallBack() {
            @Override
            public void post() {
                if (listener != null) {
                    listener.onCheckFinished();
                }
            }
        });
        checkUpdate(mode);
    }
}
