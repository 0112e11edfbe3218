package cn.lorbevio.base.utils;

/**
 * Phone number and text checks under the name some callers use; see {@link StringUtils}.
 */
public class PhoneValidator extends StringUtils {

	public static boolean isValid(String phoneNumber) {
		return isMobileNumber(phoneNumber);
	}
}
