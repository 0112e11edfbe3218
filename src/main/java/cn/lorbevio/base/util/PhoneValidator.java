package cn.lorbevio.base.util;

/**
 * Phone number and text checks under the name some callers use; see
 * {@link cn.lorbevio.base.utils.PhoneValidator}.
 */
public class PhoneValidator extends cn.lorbevio.base.utils.PhoneValidator {
}
