/*
 * Sends activity and fragment lifecycle events and custom events to Baidu StatService and
 * LeanCloud AVAnalytics. Each service has its own public static flag, which is off by default; the
 * app must set it before these calls do anything. Fragments are reported to Baidu as objects and
 * to LeanCloud by their class's simple name. onEvent packs the extras and a timestamp into one
 * JSON string, which both services get as the event label.
 */
package cn.lorbevio.base.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import cn.lorbevio.base.BaseApplication;

import com.avos.avoscloud.AVAnalytics;
import com.baidu.mobstat.StatService;

import java.util.HashMap;

import org.json.JSONObject;

public class StatisticUtil {

    /**
     * Plain mutable statics that are read on every call, so changing them takes effect on the next
     * event.
     */
    public static boolean BAIDU_ENABLE = false;
    public static boolean LEANCLOUD_ENABLE = false;

    public static void onResume(Activity activity) {
        if (BAIDU_ENABLE) {
            StatService.onResume(activity);
        }
        if (LEANCLOUD_ENABLE) {
            AVAnalytics.onResume(activity);
        }
    }

    public static void onPause(Activity activity) {
        if (BAIDU_ENABLE) {
            StatService.onPause(activity);
        }
        if (LEANCLOUD_ENABLE) {
            AVAnalytics.onPause(activity);
        }
    }

    public static void onFragmentResume(Fragment fragment) {
        if (BAIDU_ENABLE) {
            StatService.onResume(fragment);
        }
        if (LEANCLOUD_ENABLE) {
            // LeanCloud gets only the simple class name, so two fragment classes with the same
            // simple name are counted as one page.
            AVAnalytics.onFragmentStart(fragment.getClass().getSimpleName());
        }
    }

    public static void onFragmentPause(Fragment fragment) {
        if (BAIDU_ENABLE) {
            StatService.onPause(fragment);
        }
        if (LEANCLOUD_ENABLE) {
            AVAnalytics.onFragmentEnd(fragment.getClass().getSimpleName());
        }
    }

    public static final String EXTRA_STATUS_ID = "id";
    public static final String EXTRA_STATUS_DESC = "desc";

    /**
     * Status codes meant for the "id" extra; the comments mark 02 as an unexpected exception and
     * 03 as an expected failure the business rules forbid.
     */
    public static final String EVENT_STATUS_SUCC = "01";
    public static final String EVENT_STATUS_EXCEPTION = "02"; // 不可预期的异常
    public static final String EVENT_STATUS_FAILED = "03"; // 预期，但业务不允许

    public static void onEvent(String eventId, HashMap<String, String> extras) {
        Context context = BaseApplication.getApplication();

        // Used as the label only if turning the map into JSON throws.
        String label = "<0>";

        if (extras == null) {
            extras = new HashMap<String, String>();
        }
        // Writes into the caller's map itself, replacing any "t" key. For example {"id":"01"} goes
        // out as a label like {"id":"01","t":"<millis>"}, with key order set by the HashMap.
        extras.put("t", "" + System.currentTimeMillis());

        try {
            JSONObject json = new JSONObject(extras);
            label = json.toString();
        } catch (Exception e) {
        }

        if (BAIDU_ENABLE) {
            StatService.onEvent(context, eventId, label);
        }

        if (LEANCLOUD_ENABLE) {
            AVAnalytics.onEvent(context, eventId, label);
        }
    }
}
