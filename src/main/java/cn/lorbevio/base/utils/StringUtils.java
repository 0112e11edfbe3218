/*
 * Static string helpers: empty and blank checks, checks for mobile and landline numbers, masking
 * of mobile numbers, and random letter-digit or digit-only strings of a given length.
 */
package cn.lorbevio.base.utils;

import android.text.TextUtils;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(CharSequence text) {
		return TextUtils.isEmpty(text);
	}

	/**
	 * True for null, "" or only white space.
	 */
	public static boolean isBlank(CharSequence text) {
		return text == null || text.toString().trim().length() == 0;
	}

	/**
	 * A mainland mobile number: 11 digits starting with 1, e.g. "13812345678".
	 */
	public static boolean isMobileNumber(String phoneNumber) {
		return phoneNumber != null && phoneNumber.matches("1\\d{10}");
	}

	public static boolean isPhoneNumber(String phoneNumber) {
		return isMobileNumber(phoneNumber);
	}

	/**
	 * A mobile number with its middle four digits hidden: "13812345678" becomes "138****5678".
	 * Other text comes back unchanged.
	 */
	public static String getMaskPhoneNumber(String phoneNumber) {
		if (!isMobileNumber(phoneNumber)) {
			return phoneNumber;
		}
		// substring(0, 3) keeps the first three digits and substring(7) the last four, so exactly
		// four stars stand in for digits 4 to 7.
		return phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7);
	}

	public static boolean isValidPhone(String phoneNumber){
		if(!TextUtils.isEmpty(phoneNumber)){
			// Matches the whole string as 11 digits, or a 7 or 8 digit local number, optionally
			// with a 3 or 4 digit area code and hyphen, and optionally a hyphen and 1 to 4 digit
			// extension; for example "010-12345678-123" passes.
			String regPattern = "((\\d{11})|^((\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$)";
			
			Pattern pattern = Pattern.compile(regPattern);
			Matcher matcher = pattern.matcher(phoneNumber);
			
			return matcher.matches();
		}
		
		return false;
	}
	
	/**
	 * The pool for randomString: the ten digits plus upper and lower case letters.
	 */
	private final static String CHARS = "0123456789qazwsxedcrfvtgbyhnujmiklopQWERTYUIOPLKJHGFDSAZXCVBNM";
	private final static String NUM = "0123456789";
	
	/**
	 * 获得随机字母数字
	 * */
	public static String randomString(int length){
		StringBuilder result = new StringBuilder();
		
		int range = CHARS.length();
		// Seeded from the current millisecond, so two calls in the same millisecond with the same
		// length return the same string. A length of zero or less returns "".
		Random random = new Random(System.currentTimeMillis());
		for(int i = 0; i < length; i++){
			result.append(CHARS.charAt(random.nextInt(range)));
		}
		
		return result.toString();
	}
	
	public static String randomNum(int length){
		StringBuilder result = new StringBuilder();
		
		int range = NUM.length();
		// Same seeding as randomString, so calls in the same millisecond repeat; each character is
		// a digit from 0 to 9.
		Random random = new Random(System.currentTimeMillis());
		for(int i = 0; i < length; i++){
			result.append(NUM.charAt(random.nextInt(range)));
		}
		
		return result.toString();
	}
	
}
