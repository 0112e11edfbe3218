// Stand-in for blankj utilcode's ActivityUtils (com.blankj:utilcode 1.30.7 is built on AndroidX, which is not on the class path here): the running activities, read from the app's ActivityThread.
package com.blankj.utilcode.util;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    /** The activities of this process that are not finishing. */
    public static List<Activity> getActivityList() {
        List<Activity> list = new ArrayList<>();
        for (Object record : activityRecords()) {
            Activity activity = (Activity) read(record, "activity");
            if (activity != null && !activity.isFinishing()) {
                list.add(activity);
            }
        }
        return list;
    }

    /** The resumed activity, else the last live one, else null. */
    public static Activity getTopActivity() {
        Activity last = null;
        for (Object record : activityRecords()) {
            Activity activity = (Activity) read(record, "activity");
            if (activity == null || activity.isFinishing()) {
                continue;
            }
            if (Boolean.FALSE.equals(read(record, "paused"))) {
                return activity;
            }
            last = activity;
        }
        return last;
    }

    public static void finishAllActivities() {
        for (Activity activity : getActivityList()) {
            activity.finish();
        }
    }

    public static void finishActivity(Class<? extends Activity> cls) {
        for (Activity activity : getActivityList()) {
            if (activity.getClass().equals(cls)) {
                activity.finish();
            }
        }
    }

    public static void startActivity(Activity activity, Class<? extends Activity> cls) {
        activity.startActivity(new Intent(activity, cls));
    }

    private static Iterable<?> activityRecords() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field field = threadClass.getDeclaredField("mActivities");
            field.setAccessible(true);
            Map<?, ?> records = (Map<?, ?>) field.get(thread);
            // The records come back in the map's own order, not the order the activities opened,
            // so the live activity that getTopActivity falls back to is only the last in that
            // order.
            return records == null ? new ArrayList<>() : new ArrayList<>(records.values());
        } catch (Exception e) {
            // Any reflection failure yields an empty list here, so getActivityList is empty and
            // getTopActivity gives null.
            return new ArrayList<>();
        }
    }

    private static Object read(Object record, String name) {
        try {
            Field field = record.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(record);
        } catch (Exception e) {
            return null;
        }
    }
}
