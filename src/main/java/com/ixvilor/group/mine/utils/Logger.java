/*
 * Wraps android.util.Log so that messages are dropped unless the static flag NeedLog is true.
 * One-argument methods log under the fixed TAG, two-argument methods under a tag the caller
 * passes, and s prints to standard output instead.
 */
package com.ixvilor.group.mine.utils;

import android.util.Log;

public class Logger {
	public static final String TAG = "com.ixvilor.group";
	/**
	 * Starts as false, so nothing is logged until some code sets it; being static, one switch
	 * covers every caller.
	 */
	public static boolean NeedLog = false;

	public static void d(String string) {
		if (NeedLog) {
			Log.d(TAG, string);
		}
	}

	public static void e(String string) {
		if (NeedLog) {
			Log.e(TAG, string);
		}
	}

	public static void i(String string) {
		if (NeedLog) {
			Log.i(TAG, string);
		}
	}

	public static void v(String string) {
		if (NeedLog) {
			Log.v(TAG, string);
		}
	}

	public static void w(String string) {
		if (NeedLog) {
			Log.w(TAG, string);
		}
	}

	public static void s(Object obj) {
		if (NeedLog) {
			System.out.println(obj);
		}
	}

	public static void d(String tagName, Object obj) {
		if (NeedLog) {
			// Concatenating with "" turns a null obj into the text "null".
			Log.d(tagName, "" + obj);
		}
	}

	public static void e(String tagName, Object obj) {
		if (NeedLog) {
			Log.e(tagName, "" + obj);
		}
	}

	public static void i(String tagName, Object obj) {
		if (NeedLog) {
			Log.i(tagName, "" + obj);
		}
	}

	public static void v(String tagName, Object obj) {
		if (NeedLog) {
			Log.v(tagName, "" + obj);
		}
	}

	public static void w(String tagName, Object obj) {
		if (NeedLog) {
			Log.w(tagName, "" + obj);
		}
	}
}
