package cn.lorbevio.base.utils;

/**
 * Event statistics under the name some callers use; see {@link AnalyticsUtils}.
 */
public class StatUtils extends AnalyticsUtils {
}
