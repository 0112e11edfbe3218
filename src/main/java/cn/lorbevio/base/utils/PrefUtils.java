package cn.lorbevio.base.utils;

/**
 * The app's settings store under the name some callers use; see {@link PreferenceUtils}.
 */
public class PrefUtils extends PreferenceUtils {
}
