/*
 * Formats and parses dates with three pattern strings that start as fixed defaults and are
 * replaced from SysManager properties when the class loads. Each call builds its own
 * SimpleDateFormat, so no formatter is shared between threads. The lenient parser tries date-time,
 * then date, then falls back to now, and the string difference method builds on it.
 */
package com.hg.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	public static String DATE_FORMAT = "yyyy-MM-dd";
	public static String TIME_FORMAT = "HH:mm:ss";
	public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String format2(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	public static String formatDate(Date date) {
		return format2(date, DATE_FORMAT);
	}

	public static String formatTime(Date date) {
		return format2(date, TIME_FORMAT);
	}

	public static String formatDateTime(Date date) {
		return format2(date, DATETIME_FORMAT);
	}

	public static Date parseDate(String input, String format) throws HgException {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			return sdf.parse(input);
		} catch (Exception e) {
			// Any parse failure, including null input, becomes an HgException with a fixed
			// message.
			throw new HgException("日期字符串格式错误");
		}
	}

	public static Date parseDate(String input) throws HgException {
		return parseDate(input, DATE_FORMAT);
	}

	public static Date parseTime(String input) throws HgException {
		return parseDate(input, TIME_FORMAT);
	}

	public static Date parseDateLenient(String input) {
		try {
			return parseDateTime(input);
		} catch (Exception e) {
			try {
				return parseDate(input);
			} catch (Exception e2) {
				// Input matching neither pattern yields the current time instead of an error.
				return new Date();
			}
		}
	}

	public static Date parseDateTime(String input) throws HgException {
		return parseDate(input, DATETIME_FORMAT);
	}

	public static String nowDate() {
		return format2(Calendar.getInstance().getTime(), DATE_FORMAT);
	}

	public static String nowTime() {
		return format2(Calendar.getInstance().getTime(), TIME_FORMAT);
	}

	public static String nowDateTime() {
		return format2(Calendar.getInstance().getTime(), DATETIME_FORMAT);
	}

	public static long diffMillis(Date date1, Date date2) {
		Calendar c = Calendar.getInstance();
		c.setTime(date1);
		long t1 = c.getTimeInMillis();
		c.setTime(date2);
		long t2 = c.getTimeInMillis();
		// The result is positive when date1 is later than date2.
		return t1 - t2;
	}

	public static long diffMillis(String time1, String time2) {
		// An unreadable string counts as now, so the result depends on the clock rather than
		// failing.
		Date d1 = DateUtil.parseDateLenient(time1);
		Date d2 = DateUtil.parseDateLenient(time2);
		return diffMillis(d1, d2);
	}

	static {
		// Runs after the field initializers above, so the defaults passed to getProperty are the
		// literal patterns.
		loadFormats();
	}

	public static void loadFormats() {
		DateUtil.DATE_FORMAT = SysManager.getProperty("sys.dateFormat", DATE_FORMAT);
		DateUtil.TIME_FORMAT = SysManager.getProperty("sys.timeFormat", TIME_FORMAT);
		DateUtil.DATETIME_FORMAT = SysManager.getProperty("sys.datetimeFormat", DATETIME_FORMAT);
	}
}
