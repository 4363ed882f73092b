package com.obvizo.v2.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

	private static final String TAG = IntentUtils.class.getSimpleName();

	/**
	 * Opens the URL with whatever activity handles an ACTION_VIEW of it (browser, mail, market...).
	 */
	public static void doActionView(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			GBLog.w(TAG, "No activity to view " + url);
		}
	}
}
