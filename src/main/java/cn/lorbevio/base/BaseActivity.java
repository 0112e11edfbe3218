/*
 * Wraps every screen in a shared frame. onCreate inflates a SwipeBackLayout holding a toolbar and
 * a content frame and makes it the real window content. From then on each setContentView override
 * swaps the subclass layout into that frame. Boolean hooks, which subclasses override, choose full
 * screen, toolbar colour or visibility, and whether the screen counts as the app's root. One
 * Handler, the current progress dialog and the last message dialog belong to the screen and are
 * torn down together in onDestroy, while finish can open the launcher screen instead of leaving
 * the app.
 */
package cn.lorbevio.base;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.reflect.Field;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cn.lorbevio.base.utils.ContentView;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.ViewInject;
import cn.lorbevio.base.utils.dialog.DialogInfo;
import cn.lorbevio.base.utils.dialog.DialogOptions;
import cn.lorbevio.base.widget.swipeback.SwipeBackLayout;
import cn.lorbevio.base.widget.swipeback.app.SwipeBackActivityBase;

/**
 * Base of the G1 screens: puts the screen's layout under a toolbar (with a progress bar), can be
 * closed by swiping right, and offers the dialogs, toasts and delayed posts the screens use.
 * Extras come in the intent's "extra" bundle (see {@link #getExtra()}).
 */
public class BaseActivity extends AppCompatActivity implements SwipeBackActivityBase {

    /**
     * Intent key under which showActivity and ActivityUtils put the extras bundle and under which
     * getExtra reads it back.
     */
    public static final String EXTRA = "extra";

    /**
     * The screen to start when the last screen of a non-launch activity closes.
     */
    private static ComponentName sLauncherClass;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread; onDestroy empties its
     * queue.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SwipeBackLayout mSwipeBackLayout;
    private Toolbar mToolbar;
    private FrameLayout mContentFrame;
    /**
     * At most one progress dialog exists at a time: showing a new one dismisses this one first.
     */
    private MaterialDialog mProgressDialog;
    /**
     * Holds only the most recent message dialog; one shown earlier is no longer tracked, and
     * hideDialog won't close it.
     */
    private Dialog mDialog;

    /**
     * Static, so it holds for every BaseActivity; until it is set, finish never starts a launcher
     * screen.
     */
    public static void setLauncherClass(ComponentName launcherClass) {
        sLauncherClass = launcherClass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flag goes on before any content is set on the window.
        if (notDisplayStatusbar()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mSwipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this)
                .inflate(R.layout.activity_base_frame, null);
        // super is called on purpose: this class's setContentView targets mContentFrame, which is
        // still null at this point.
        super.setContentView(mSwipeBackLayout);
        mSwipeBackLayout.attachToActivity(this);
        mToolbar = (Toolbar) mSwipeBackLayout.findViewById(R.id.toolbar);
        mContentFrame = (FrameLayout) mSwipeBackLayout.findViewById(R.id.content_frame);

        // Must come before getSupportActionBar below, which only returns the toolbar-backed bar
        // after this call.
        setSupportActionBar(mToolbar);
        if (notDisplayToolbar()) {
            mToolbar.setVisibility(View.GONE);
        } else {
            // Screens that keep their own header colour get the darker bar.
            mToolbar.setBackgroundResource(setToolbarBGToPrimary()
                    ? R.color.base_primary : R.color.base_primary_dark);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A launch screen is the root of the app: no back arrow and no swipe to close.
            actionBar.setDisplayHomeAsUpEnabled(!isLaunchActivity());
        }
        // The swipe gesture follows the same rule as the back arrow, so a launch screen cannot be
        // swiped away.
        setSwipeBackEnable(!isLaunchActivity());

        // A screen may name its layout with @ContentView and its views with @ViewInject.
        ContentView contentView = getClass().getAnnotation(ContentView.class);
        if (contentView != null) {
            // Goes through the override, so the annotated layout lands in the content frame, and
            // the views exist before injectViews looks them up.
            setContentView(contentView.value());
            injectViews();
        }
    }

    private void injectViews() {
        // Walks from the concrete class upward and stops at BaseActivity, so annotated fields in
        // intermediate subclasses are filled too, while the fields of this class and its framework
        // parents are never scanned.
        for (Class<?> cls = getClass(); cls != BaseActivity.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                ViewInject viewInject = field.getAnnotation(ViewInject.class);
                if (viewInject != null) {
                    try {
                        field.setAccessible(true);
                        // findViewById returns null when the id isn't in the layout, so the field
                        // is then set to null without an error.
                        field.set(this, findViewById(viewInject.value()));
                    } catch (IllegalAccessException e) {
                        // Rethrown unchecked, so a failed injection stops onCreate instead of
                        // leaving a field silently unset.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each call replaces the previous content, so the frame never holds two layouts;
        // onContentChanged then notifies the activity, as the platform's own setContentView would.
        mContentFrame.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, mContentFrame, true);
        onContentChanged();
    }

    @Override
    public void setContentView(View view) {
        // Same replacement as the layout-id overload, for a view built in code.
        mContentFrame.removeAllViews();
        mContentFrame.addView(view);
        onContentChanged();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Same replacement again, keeping the caller's layout params for the view.
        mContentFrame.removeAllViews();
        mContentFrame.addView(view, params);
        onContentChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Pending posts are dropped first, so none of them runs against a destroyed screen; the
        // dialogs go next because they cannot outlive their window.
        mHandler.removeCallbacksAndMessages(null);
        hideDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like the back key, including any
            // onBackPressed override.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the last screen of the app closes and it is no launch screen, the launcher screen set
     * by {@link #setLauncherClass(ComponentName)} opens instead of leaving the app.
     */
    @Override
    public void finish() {
        // All the conditions must hold: the subclass wants it, this is no root screen, a launcher
        // is set, and the app's list has at most one live activity, meaning this one. With the
        // list [Detail], finishing Detail starts the launcher; with [Main, Detail], Detail just
        // closes. The last check keeps the launcher from starting itself when it is the screen
        // being closed.
        if (needLaunchMainActivity() && !isLaunchActivity() && sLauncherClass != null
                && AppContext.getApplication() instanceof AppContext
                && AppContext.getApplication().getActivityList().size() <= 1
                && !sLauncherClass.getClassName().equals(getClass().getName())) {
            Intent intent = new Intent();
            intent.setComponent(sLauncherClass);
            startActivity(intent);
        }
        // Runs in every case, so the screen closes whether or not the launcher was started.
        super.finish();
    }

    /* ---- hooks for subclasses ---- */

    protected boolean setToolbarBGToPrimary() {
        // true gives base_primary and false gives base_primary_dark; it is read only in onCreate,
        // so a value that changes later has no effect.
        return true;
    }

    /**
     * true turns off the up arrow and swipe-to-close, and it exempts the screen from the launcher
     * start in finish.
     */
    protected boolean isLaunchActivity() {
        return false;
    }

    protected boolean notDisplayToolbar() {
        // When true, the toolbar is hidden but is still installed as the action bar.
        return false;
    }

    protected boolean notDisplayStatusbar() {
        return false;
    }

    protected boolean needLaunchMainActivity() {
        // false keeps finish from ever starting the launcher screen for this class.
        return true;
    }

    /* ---- toolbar ---- */

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void setToolbarBackgroundColor(int color) {
        // Replaces the colour that onCreate chose from setToolbarBGToPrimary.
        mToolbar.setBackgroundColor(color);
    }

    /* ---- swipe back ---- */

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackLayout.setEnableGesture(enable);
    }

    @Override
    public void scrollToFinishActivity() {
        mSwipeBackLayout.scrollToFinishActivity();
    }

    /* ---- extras and navigation ---- */

    /**
     * The intent's "extra" bundle, created empty when the caller sent none.
     */
    public Bundle getExtra() {
        Bundle extra = getIntent().getBundleExtra(EXTRA);
        if (extra == null) {
            extra = new Bundle();
            // The new bundle is stored back in the intent, so later calls return this same object
            // and values put into it stay until the intent is replaced.
            getIntent().putExtra(EXTRA, extra);
        }
        return extra;
    }

    public void showActivity(Class<?> cls) {
        showActivity(cls, null);
    }

    public void showActivity(Class<?> cls, Bundle extra) {
        Intent intent = new Intent(this, cls);
        // Without extras no "extra" key is sent; the target's getExtra then creates an empty
        // bundle.
        if (extra != null) {
            intent.putExtra(EXTRA, extra);
        }
        startActivity(intent);
    }

    public void showActivityForResult(Class<?> cls, Bundle extra) {
        Intent intent = new Intent(this, cls);
        if (extra != null) {
            intent.putExtra(EXTRA, extra);
        }
        // The request code is always 0, so a screen that starts several others for a result can't
        // tell their replies apart by code.
        startActivityForResult(intent, 0);
    }

    public void backPage() {
        finish();
    }

    /* ---- delayed posts ---- */

    public void postDelayed(Runnable runnable) {
        // Despite the name there is no delay: the runnable goes to the end of the main-thread
        // queue rather than running inline.
        mHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void removeDelayed(Runnable runnable) {
        // Cancels only runnables posted through this screen's handler.
        mHandler.removeCallbacks(runnable);
    }

    /* ---- toasts and dialogs ---- */

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a "please wait" dialog with a spinning progress; one at a time.
     */
    public void showProgressDialogIntederminate(boolean cancelable) {
        // The old dialog is closed first, which keeps a single progress dialog on screen.
        dismissProgressDialog();
        DialogBuilder builder = new DialogBuilder(this);
        builder.content(R.string.base_loading);
        // true with a max of 0 gives an indeterminate spinner that shows no progress number.
        builder.progress(true, 0);
        builder.cancelable(cancelable);
        mProgressDialog = builder.show();
    }

    public void showLoadProgressDialog(boolean cancelable) {
        showProgressDialogIntederminate(cancelable);
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                // dismiss can throw once the window is gone; the error is ignored, and the field
                // is still cleared so the next show starts fresh.
                mProgressDialog.dismiss();
            } catch (Exception e) {
            }
            mProgressDialog = null;
        }
    }

    /**
     * Closes the progress dialog and the last message dialog.
     */
    public void hideDialog() {
        dismissProgressDialog();
        if (mDialog != null) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
            }
            mDialog = null;
        }
    }

    /**
     * A message dialog with one confirm button.
     */
    public Dialog showDialog(String content) {
        return showDialog(null, content, null);
    }

    public Dialog showDialog(String title, String content, String button) {
        // Only the newest dialog is remembered, so earlier dialogs are left to close on their own.
        mDialog = DialogUtils.showInfoDialog(this, content, title, button, null);
        return mDialog;
    }

    public Dialog showGoPlusDialog(String content) {
        return showDialog(content);
    }

    public Dialog showGoPlusDialog(String title, String content, String positive,
            String negative, DialogOptions.DialogButtonCallback callback) {
        // Convenience form that always makes the dialog cancelable.
        return showGoPlusDialog(title, content, positive, negative, callback, true);
    }

    /**
     * A message dialog; an empty title keeps the default one, an empty button text leaves that
     * button out. Each click goes to the callback with the action; without a callback the
     * dialog just closes.
     */
    public Dialog showGoPlusDialog(final String title, final String content, String positive,
            String negative, final DialogOptions.DialogButtonCallback callback,
            boolean cancelable) {
        DialogUtils dialogUtils = new DialogUtils(this);
        dialogUtils.content(content);
        if (!TextUtils.isEmpty(title)) {
            dialogUtils.title(title);
        }
        if (!TextUtils.isEmpty(positive)) {
            dialogUtils.positiveText(positive);
        }
        if (!TextUtils.isEmpty(negative)) {
            dialogUtils.negativeText(negative);
        }
        dialogUtils.setCancelable(cancelable);
        // One wrapper serves both buttons, and the callback's boolean answer is handed back to
        // DialogUtils unchanged.
        if (callback != null) {
            DialogUtils.ButtonCallback buttonCallback = new DialogUtils.ButtonCallback() {
                @Override
                public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                    // DialogInfo carries the dialog together with the title and content it was
                    // built from, either of which may be null or empty.
                    return callback.onButtonClick(new DialogInfo(dialog, title, content), which);
                }
            };
            dialogUtils.onPositive(buttonCallback);
            dialogUtils.onNegative(buttonCallback);
        }
        mDialog = dialogUtils.show();
        return mDialog;
    }

    protected void showErrorDialog(String message) {
        // Error dialogs look like plain message dialogs unless a subclass overrides this method.
        showDialog(message);
    }
}
