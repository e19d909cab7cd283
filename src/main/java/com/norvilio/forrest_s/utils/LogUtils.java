package com.norvilio.forrest_s.utils;

import android.util.Log;

import com.norvilio.forrest_s.BuildConfig;

public class LogUtils {

	public static void d(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d("forrest_s", msg);
		}
	}
}
