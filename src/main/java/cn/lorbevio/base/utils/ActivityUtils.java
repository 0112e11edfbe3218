/*
 * Static helpers for screen navigation and device facts. Every start method funnels into
 * buildIntent, which puts the extras bundle under BaseActivity.EXTRA and adds a new-task flag when
 * the context is not an activity; the many alias names differ only in the defaults they fill in.
 * Closing and foreground checks read the activity lists kept by AppContext, so they work only when
 * the application object is an AppContext. The font helpers walk a view tree recursively, and id()
 * yields a phone id, falling back to a random one saved in preferences.
 */
package cn.lorbevio.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.BaseApplication;

/**
 * Starting and closing screens, plus the screen, font and version facts the screens ask for.
 * Extras travel in the intent's "extra" bundle (read by {@link BaseActivity#getExtra()}).
 * PlatformUtils is the same helper under another name.
 */
public class ActivityUtils {

    /**
     * Preference key for the fallback id, read and written only by id().
     */
    private static final String KEY_PHONE_SN = "phone_sn";

    /* ---- starting screens ---- */

    public static Intent buildIntent(Context context, Class<?> cls, String action, Bundle extra) {
        // An explicit intent: cls alone picks the target, and the action only adds data the target
        // may read.
        Intent intent = new Intent(context, cls);
        if (action != null) {
            intent.setAction(action);
        }
        if (extra != null) {
            intent.putExtra(BaseActivity.EXTRA, extra);
        }
        // Started from the application or a service there is no task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void startActivity(Context context, Class<?> cls, String action, Bundle extra) {
        context.startActivity(buildIntent(context, cls, action, extra));
    }

    public static void startActivity(Context context, Class<?> cls, Bundle extra) {
        startActivity(context, cls, null, extra);
    }

    public static void startActivity(Context context, Class<?> cls) {
        startActivity(context, cls, null, null);
    }

    /**
     * Starts the screen from the application context.
     */
    public static void startActivity(Class<?> cls) {
        // The application is not an Activity, so buildIntent adds FLAG_ACTIVITY_NEW_TASK.
        startActivity(BaseApplication.getApplication(), cls, null, null);
    }

    public static void start(Context context, Class<?> cls) {
        startActivity(context, cls, null, null);
    }

    public static void start(Context context, Class<?> cls, Bundle extra) {
        startActivity(context, cls, null, extra);
    }

    public static void launch(Context context, Class<?> cls) {
        startActivity(context, cls, null, null);
    }

    public static void launch(Context context, Class<?> cls, Bundle extra) {
        startActivity(context, cls, null, extra);
    }

    public static void launch(Activity activity, Class<?> cls, Bundle extra, int requestCode) {
        startActivityForResult(activity, cls, extra, requestCode);
    }

    public static void openActivity(Class<?> cls) {
        startActivity(cls);
    }

    public static void openActivity(Context context, Class<?> cls) {
        startActivity(context, cls, null, null);
    }

    public static void openActivity(Context context, Class<?> cls, Bundle extra) {
        startActivity(context, cls, null, extra);
    }

    public static void startActivityWithBundle(Context context, Class<?> cls, Bundle extra) {
        startActivity(context, cls, null, extra);
    }

    public static void startActivityWithExtra(Context context, Class<?> cls, Bundle extra) {
        startActivity(context, cls, null, extra);
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, Bundle extra,
            int requestCode) {
        // The activity itself is the context, so no new-task flag is added and the result comes
        // back to it.
        activity.startActivityForResult(buildIntent(activity, cls, null, extra), requestCode);
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, int requestCode) {
        startActivityForResult(activity, cls, null, requestCode);
    }

    public static void startActivityForResult(Activity activity, Class<?> cls) {
        // Uses request code 0 by default, like BaseActivity.showActivityForResult.
        startActivityForResult(activity, cls, null, 0);
    }

    public static void startForResult(Activity activity, Class<?> cls, Bundle extra,
            int requestCode) {
        startActivityForResult(activity, cls, extra, requestCode);
    }

    public static void launchForResult(Activity activity, Class<?> cls, Bundle extra,
            int requestCode) {
        startActivityForResult(activity, cls, extra, requestCode);
    }

    /* ---- closing screens ---- */

    private static ArrayList<Activity> activities() {
        // Any other application class yields an empty list, so the closing helpers then do
        // nothing.
        BaseApplication application = BaseApplication.getApplication();
        if (application instanceof AppContext) {
            return ((AppContext) application).getActivityList();
        }
        return new ArrayList<Activity>();
    }

    /**
     * Finishes every live screen of the given class.
     */
    public static void finishActivity(Class<?> cls) {
        // Iterates over a copy because the live list shrinks in onActivityDestroyed as screens
        // close.
        for (Activity activity : new ArrayList<Activity>(activities())) {
            // Only an exact class match counts, so subclasses of cls stay open.
            if (activity.getClass() == cls && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Finishes the screens opened after the newest screen of the given class, so that it is on
     * top again.
     */
    public static void backTo(Class<?> cls) {
        ArrayList<Activity> list = new ArrayList<Activity>(activities());
        // Checked first, because when cls isn't open the loop below would finish every screen.
        if (!hasLiveActivity(list, cls)) {
            return;
        }
        // Walks from newest to oldest. With [Main, List, Detail, Edit] and cls List, Edit and
        // Detail are finished and the walk stops at List, so Main stays.
        for (int i = list.size() - 1; i >= 0; i--) {
            Activity activity = list.get(i);
            // A screen of cls that is already finishing is no stopping point and is passed over
            // like the others.
            if (activity.getClass() == cls && !activity.isFinishing()) {
                return;
            }
            activity.finish();
        }
    }

    private static boolean hasLiveActivity(ArrayList<Activity> list, Class<?> cls) {
        for (Activity activity : list) {
            if (activity.getClass() == cls && !activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }

    public static void finishWithBackAnimation(Activity activity) {
        activity.finish();
        // Called after finish so that this slide animation replaces the default closing
        // transition.
        activity.overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    /* ---- foreground ---- */

    /**
     * True when the given screen is the one the user sees.
     */
    public static boolean isTopActivity(Context context, Class<?> cls) {
        BaseApplication application = BaseApplication.getApplication();
        if (!(application instanceof AppContext)) {
            return false;
        }
        // AppContext tracks started screens, so this reflects what is visible, not merely what
        // exists.
        Activity top = ((AppContext) application).getForegroundActivity();
        return top != null && top.getClass() == cls;
    }

    public static boolean isAppForeground(Context context) {
        BaseApplication application = BaseApplication.getApplication();
        // The app is in the foreground when at least one screen is started and not yet stopped.
        return application instanceof AppContext
                && ((AppContext) application).getForegroundActivity() != null;
    }

    /**
     * True when no screen of the app is shown.
     */
    public static boolean isRunOnBackground(Context context) {
        return !isAppForeground(context);
    }

    /**
     * True when the given screen is not the one the user sees.
     */
    public static boolean isRunOnBackground(Context context, Class<?> cls) {
        // Also true when the whole app is in the background, since then no screen is on top.
        return !isTopActivity(context, cls);
    }

    /* ---- screen, fonts, version ---- */

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels from the current display metrics, which follow the screen orientation.
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * The app's text typeface (the system font: the app ships none of its own).
     */
    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getFont(Context context) {
        return getTypeface(context);
    }

    /**
     * Sets the app's typeface on every text view in the view tree.
     */
    public static void applyFonts(Context context, View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            // Keeps each view's bold or italic style, and uses 0 (normal) when the view has no
            // typeface.
            textView.setTypeface(getTypeface(context), current != null ? current.getStyle() : 0);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into child groups, so nested text views are reached at any depth.
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFonts(context, group.getChildAt(i));
            }
        }
    }

    /**
     * Lets the view keep clear of the status bar and other system bars.
     */
    public static void adjustInsets(Activity activity, View view) {
        view.setFitsSystemWindows(true);
        // Requests a new pass of the system insets so that the flag applies to a view that is
        // already laid out.
        view.requestFitSystemWindows();
    }

    public static void setupView(Context context, View view) {
        applyFonts(context, view);
    }

    public static void applyLayout(Context context, View view) {
        applyFonts(context, view);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Returns an empty name and a code of 0 when the package can't be looked up.
        return info != null ? info.versionName : "";
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 request only the basic package fields, which are enough for the version name
            // and code.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The phone's id sent to the server as phone_sn: the Android id, or a random id kept in the
     * settings when the phone has none.
     */
    public static String id(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The stored fallback is used only when the system id is missing.
        if (TextUtils.isEmpty(id)) {
            id = PreferenceUtils.getString(KEY_PHONE_SN, null);
            if (TextUtils.isEmpty(id)) {
                // 32 hex characters: the UUID's 36-character string minus its four hyphens.
                id = UUID.randomUUID().toString().replace("-", "");
                // Saved so that the next call finds it in the lookup above.
                PreferenceUtils.putString(KEY_PHONE_SN, id);
            }
        }
        return id;
    }
}
