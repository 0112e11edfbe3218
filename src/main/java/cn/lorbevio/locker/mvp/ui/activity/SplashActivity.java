/*
 * Launch screen that decides where to go after a fixed 2.5-second delay. A copy opened from the
 * launcher over an existing task finishes at once. Otherwise it starts CommonService, clears the
 * current lock, hides system UI and schedules jumpRunnable; a missing token marks login as needed,
 * and a present one is checked with the server, where an error code starting with "CM" also marks
 * it. jumpRunnable then opens LoginActivity or asks for the gesture before MainActivity, and
 * onDestroy cancels a jump that has not yet run.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import cn.lorbevio.locker.interfaces.GestureVerifyCallback;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.old.gesture.GestureManager;
import cn.lorbevio.locker.service.CommonService;
import cn.lorbevio.locker.utils.AccountUtils;

public class SplashActivity extends BaseActivity {

    /**
     * Created in the instance initializer when the activity is constructed, so it uses the looper
     * of the constructing thread.
     */
    private Handler handler;
    /**
     * Read only when jumpRunnable fires, so a token check that answers after the 2.5 s delay no
     * longer changes the route.
     */
    private boolean needLogin;
    {
        handler = new Handler();
    }

    @Override
    public void initViews() {
        // Not being the task root while holding a launcher MAIN intent means the app's task
        // already exists; finishing here skips CommonService and never schedules a jump.
        if (!isTaskRoot()){
            Intent intent = getIntent();
            if (intent!=null){
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)&& Intent.ACTION_MAIN.equals(action)){
                    finish();
                    return;
                }
            }
        }
        // The token poll runs from the app's start on; it follows LoginChangeEvent.
        CommonService.start(this);
        LockManager.setCurrentLock(null);

        AccountUtils.hideSystemUi(this);

        handler.postDelayed(jumpRunnable, 2500);
        if (TextUtils.isEmpty(LockManager.getToken())) {
            needLogin = true;
            return;
        }
        UserRequest.checkToken(new DefaultHttpRequest<Object>(null, null) {
            @Override
            public void onSuccess(Object response) {

            }

            @Override
            public void onError(String code, String errorMsg) {
                // Only codes beginning with "CM" force login; other errors leave needLogin false
                // and the gesture path is taken.
                if (code.startsWith("CM")) {
                    needLogin = true;
                }
            }
        });
    }

    Runnable jumpRunnable = new Runnable() {
        @Override
        public void run() {
            if (needLogin) {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            } else {
                GestureManager.getInstance().verifyGesture(SplashActivity.this, "GestureActivity.MODE_LOGIN", new GestureVerifyCallback() {
                    @Override
                    public void onVerified() {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    }
                });
            }
            // The splash finishes right after starting login or the gesture check, without waiting
            // for onVerified.
            finish();
        }
    };

    @Override
    public void initParams(Bundle params) {
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending jump stops a destroyed splash from opening the next screen; if no
        // jump was posted this does nothing.
        if (null != handler && jumpRunnable != null) {
            handler.removeCallbacks(jumpRunnable);
        }
    }
}
