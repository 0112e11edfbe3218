package cn.lorbevio.base.util;

import cn.lorbevio.base.utils.ViewUtils;

/**
 * Touch feedback under the name some callers use; see {@link ViewUtils}.
 */
public class ViewTinter extends ViewUtils {
}
