package com.obvizo.v2.utils;

import android.util.Log;

/**
 * The app's logging, on android.util.Log.
 */
public class GBLog {

	/** Longest piece Log prints in one line. */
	private static final int CHUNK = 4000;

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	/** Logs a text longer than one log line allows, in pieces. */
	public static void bigString(String tag, StringBuilder sb) {
		for (int i = 0; i < sb.length(); i += CHUNK)
			Log.d(tag, sb.substring(i, Math.min(sb.length(), i + CHUNK)));
	}
}
