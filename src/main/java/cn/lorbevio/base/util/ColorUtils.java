package cn.lorbevio.base.util;

import cn.lorbevio.base.utils.ResourceUtils;

/**
 * Resource lookups under the name some callers use; see {@link ResourceUtils}.
 */
public class ColorUtils extends ResourceUtils {
}
