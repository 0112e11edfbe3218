package cn.lorbevio.base.utils;

import java.util.HashMap;

/**
 * Event statistics under the names callers use; each call is {@link StatisticUtil#onEvent}.
 */
public class AnalyticsUtils extends StatisticUtil {

    public static void track(String eventId, HashMap<String, String> extras) {
        onEvent(eventId, extras);
    }

    public static void trackEvent(String eventId, HashMap<String, String> extras) {
        onEvent(eventId, extras);
    }

    public static void logEvent(String eventId, HashMap<String, String> extras) {
        onEvent(eventId, extras);
    }

    public static void report(String eventId, HashMap<String, String> extras) {
        onEvent(eventId, extras);
    }
}
