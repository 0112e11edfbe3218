package cn.lorbevio.base.util;

import cn.lorbevio.base.utils.LogUtils;

/**
 * The app's debug log under the name some callers use; see {@link LogUtils}.
 */
public class Logger extends LogUtils {
}
