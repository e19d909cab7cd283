package com.norvilio.forrest_s.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间字符串工具。服务器的时间格式为 yyyy-MM-dd HH:mm:ss
 */
public class DateString {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** 把时间字符串拆成 年、月、日、时、分、秒 */
	private static String[] split(String time) {
		String[] parts = new String[] { "", "", "", "", "", "" };
		if (time == null) {
			return parts;
		}
		String[] found = time.trim().split("\\D+");
		int j = 0;
		for (int i = 0; i < found.length && j < parts.length; i++) {
			if (found[i].length() > 0) {
				parts[j++] = found[i];
			}
		}
		return parts;
	}

	/** 年，如 2015 */
	public static String getYearByString(String time) {
		return split(time)[0];
	}

	/** 月，如 03 */
	public static String getMonthByString(String time) {
		return split(time)[1];
	}

	/** 日，如 05 */
	public static String getDayByString(String time) {
		return split(time)[2];
	}

	/** 时:分，如 14:30 */
	public static String getHMByString(String time) {
		String[] p = split(time);
		return p[3] + ":" + p[4];
	}

	/** 月-日 时:分，如 03-05 14:30 */
	public static String getMDHMByString(String time) {
		String[] p = split(time);
		return p[1] + "-" + p[2] + " " + p[3] + ":" + p[4];
	}

	/** 两个年份（或月份）是否一样 */
	public static boolean isAsLongAs(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		try {
			return Integer.parseInt(a.trim()) == Integer.parseInt(b.trim());
		} catch (NumberFormatException e) {
			return a.trim().equals(b.trim());
		}
	}

	/** 时间字符串转毫秒 */
	public static long getDate(String time) throws ParseException {
		return new SimpleDateFormat(FORMAT, Locale.CHINA).parse(time.trim()).getTime();
	}

	/** 毫秒转 yyyy-MM-dd HH:mm:ss */
	public static String getYMDHMSbyMillis(long millis) {
		return new SimpleDateFormat(FORMAT, Locale.CHINA).format(new Date(millis));
	}

	/** 一段时长（毫秒）转 X天X小时X分X秒，前面为零的单位不显示 */
	public static String getDHMSFbyMillis2(long millis) {
		long seconds = Math.max(0, millis) / 1000;
		long day = seconds / 86400;
		long hour = seconds % 86400 / 3600;
		long minute = seconds % 3600 / 60;
		long second = seconds % 60;
		StringBuilder sb = new StringBuilder();
		if (day > 0) {
			sb.append(day).append("天");
		}
		if (sb.length() > 0 || hour > 0) {
			sb.append(hour).append("小时");
		}
		if (sb.length() > 0 || minute > 0) {
			sb.append(minute).append("分");
		}
		sb.append(second).append("秒");
		return sb.toString();
	}
}
