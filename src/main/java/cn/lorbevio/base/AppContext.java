package cn.lorbevio.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The application object of the app (GoPlusApplication extends it). Gives the app Context to code
 * that has none, under the names the callers use, and keeps the list of live activities so that
 * logout and restart can close them all.
 */
public class AppContext extends BaseApplication {

    private final ArrayList<Activity> activityList = new ArrayList<Activity>();
    private final ArrayList<Activity> startedList = new ArrayList<Activity>();

    public static AppContext getApplication() {
        return (AppContext) BaseApplication.getApplication();
    }

    public static AppContext getInstance() {
        return getApplication();
    }

    public static AppContext get() {
        return getApplication();
    }

    public static Context getContext() {
        return getApplication();
    }

    public static Context getAppContext() {
        return getApplication();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityList.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedList.remove(activity);
                startedList.add(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedList.remove(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityList.remove(activity);
                startedList.remove(activity);
            }
        });
    }

    /**
     * The live activities, oldest first.
     */
    public ArrayList<Activity> getActivityList() {
        return activityList;
    }

    /**
     * The activity the user sees (the last one started and not yet stopped), or null when the app
     * runs in the background.
     */
    public Activity getForegroundActivity() {
        return startedList.isEmpty() ? null : startedList.get(startedList.size() - 1);
    }

    /**
     * Finishes every live activity.
     */
    public void exitActivitys() {
        for (Activity activity : new ArrayList<Activity>(activityList)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Closes every screen so that the caller can start the app again from its first screen.
     */
    public void restart() {
        exitActivitys();
    }
}
