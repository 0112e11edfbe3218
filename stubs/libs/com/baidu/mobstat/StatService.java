// Stand-in for Baidu Mobile Statistics (com.baidu.mobstat, not on Maven Central): StatService records page and event calls.
package com.baidu.mobstat;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatService {

    private static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    public static void onResume(Activity activity) {
        RECORDED.add("resume " + activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        RECORDED.add("pause " + activity.getClass().getName());
    }

    public static void onResume(Fragment fragment) {
        RECORDED.add("resume " + fragment.getClass().getName());
    }

    public static void onPause(Fragment fragment) {
        RECORDED.add("pause " + fragment.getClass().getName());
    }

    public static void onEvent(Context context, String eventId, String label) {
        RECORDED.add("event " + eventId + " " + label);
    }

    /** Each call as "resume|pause CLASS" or "event ID LABEL". */
    public static List<String> getRecorded() {
        return new ArrayList<String>(RECORDED);
    }
}
