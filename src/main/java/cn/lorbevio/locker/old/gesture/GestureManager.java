package cn.lorbevio.locker.old.gesture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.lorbevio.locker.event.GestureResultEvent;
import cn.lorbevio.locker.interfaces.GestureVerifyCallback;
import cn.lorbevio.locker.mvp.ui.activity.TransparentActivity;
import cn.lorbevio.locker.setting.GestureVerifier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Asks for the gesture password before a guarded step. With no gesture set the step runs at once;
 * otherwise TransparentActivity opens the gesture screen and its GestureResultEvent runs the step.
 */
public class GestureManager {

    private static GestureManager instance;
    private GestureVerifyCallback pendingCallback;

    public static synchronized GestureManager getInstance() {
        if (instance == null) {
            instance = new GestureManager();
        }
        return instance;
    }

    public void verifyGesture(Activity activity, GestureVerifyCallback callback) {
        verifyGesture(activity, "GestureActivity.MODE_VERIFY", callback);
    }

    /**
     * The gesture screen reports a verified gesture back (result 260) only in verify mode, so the
     * check always runs in that mode; the caller's mode names why it is asked.
     */
    public void verifyGesture(Activity activity, String mode, GestureVerifyCallback callback) {
        if (!GestureVerifier.isEnabled()) {
            callback.onVerified();
            return;
        }
        pendingCallback = callback;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Bundle bundle = new Bundle();
        bundle.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_VERIFY");
        activity.startActivity(new Intent(activity, TransparentActivity.class).putExtra("extra", bundle));
    }

    @Subscribe
    public void onEvent(GestureResultEvent event) {
        GestureVerifyCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            callback.onVerified();
        }
    }
}
