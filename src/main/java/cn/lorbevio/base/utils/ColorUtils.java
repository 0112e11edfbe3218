package cn.lorbevio.base.utils;

/**
 * Resource lookups under the name some callers use; see {@link ResourceUtils}.
 */
public class ColorUtils extends ResourceUtils {
}
