package cn.lorbevio.base.utils;

/**
 * The app's debug log under the name some callers use; see {@link LogUtils}.
 */
public class LogUtil extends LogUtils {
}
