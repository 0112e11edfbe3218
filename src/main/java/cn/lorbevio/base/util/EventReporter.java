package cn.lorbevio.base.util;

import cn.lorbevio.base.utils.AnalyticsUtils;

/**
 * Event statistics under the name some callers use; see {@link AnalyticsUtils}.
 */
public class EventReporter extends AnalyticsUtils {
}
