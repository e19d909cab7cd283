/*
 * Stores the Application instance in a static field during onCreate, so getInstance can hand out a
 * context anywhere; it returns null before onCreate runs.
 */
package com.norvilio.forrest_s.base;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口，保存全局Context
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getInstance() {
		return instance;
	}
}
