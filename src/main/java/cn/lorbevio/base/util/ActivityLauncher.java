package cn.lorbevio.base.util;

import cn.lorbevio.base.utils.ActivityUtils;

/**
 * Screen starter under the name some callers use; see {@link ActivityUtils}.
 */
public class ActivityLauncher extends ActivityUtils {
}
