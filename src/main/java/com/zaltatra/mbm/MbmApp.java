/*
 * Captures the application context in onCreate into a static field; getContext returns null before
 * that runs.
 */
package com.zaltatra.mbm;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for Settings and Util, which have no context of their own.
 */
public class MbmApp extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
