// Stand-in for the LeanCloud SDK (com.avos.avoscloud, not on Maven Central): AVAnalytics records page and event calls.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AVAnalytics {

    private static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    public static void onResume(Activity activity) {
        RECORDED.add("resume " + activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        RECORDED.add("pause " + activity.getClass().getName());
    }

    public static void onFragmentStart(String pageName) {
        RECORDED.add("fragmentStart " + pageName);
    }

    public static void onFragmentEnd(String pageName) {
        RECORDED.add("fragmentEnd " + pageName);
    }

    public static void onEvent(Context context, String eventId, String label) {
        RECORDED.add("event " + eventId + " " + label);
    }

    /** Each call as "resume|pause CLASS", "fragmentStart|fragmentEnd PAGE" or "event ID LABEL". */
    public static List<String> getRecorded() {
        return new ArrayList<String>(RECORDED);
    }
}
