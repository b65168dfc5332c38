package org.fenvavia.ngn.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NgnDateTimeUtils {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The current local date and time, for example "2024-03-01 14:05:09".
	 */
	public static String now() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}
}
