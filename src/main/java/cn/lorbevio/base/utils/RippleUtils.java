package cn.lorbevio.base.utils;

/**
 * Touch feedback under the name some callers use; see {@link ViewUtils}.
 */
public class RippleUtils extends ViewUtils {
}
