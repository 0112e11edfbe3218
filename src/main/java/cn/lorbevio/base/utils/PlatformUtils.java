package cn.lorbevio.base.utils;

/**
 * Screen starter and platform facts under the name some callers use; see {@link ActivityUtils}.
 */
public class PlatformUtils extends ActivityUtils {
}
