package com.obvizo.v2.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

	/**
	 * Opens the URL with whatever activity handles an ACTION_VIEW of it (browser, mail, market...).
	 */
	public static void doActionView(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
