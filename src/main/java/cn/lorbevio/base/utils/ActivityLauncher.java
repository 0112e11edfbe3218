package cn.lorbevio.base.utils;

/**
 * Screen starter under the name some callers use; see {@link ActivityUtils}.
 */
public class ActivityLauncher extends ActivityUtils {
}
