package com.norvilio.forrest_s.utils;

/**
 * 推送消息用的小工具
 */
public class ExampleUtil {

	/** 为null、空或只有空白时为true */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
