package cn.lorbevio.base.util;

/**
 * The app's settings store under the name some callers use; see
 * {@link cn.lorbevio.base.utils.PreferenceUtils}.
 */
public class Preferences extends cn.lorbevio.base.utils.PreferenceUtils {
}
