package org.fenvavia.ngn.utils;

public class NgnStringUtils {

	public static String emptyValue() {
		return "";
	}

	/**
	 * A placeholder that stands for a missing value and can still be parsed as a string.
	 */
	public static String nullValue() {
		return "(null)";
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Two nulls are equal; a null and a non-null are not.
	 */
	public static boolean equals(String s1, String s2, boolean ignoreCase) {
		if (s1 == null || s2 == null) {
			return s1 == s2;
		}
		return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
	}

	public static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long parseLong(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
