package com.valdedex.geofence_sdk;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Internal utility class for all common cross class usage
 *
 */
public class R1Utils {

	/**
	 * A new formatter on each call, because SimpleDateFormat is not thread-safe.
	 */
	public static String getFormattedLogTime() {
		SimpleDateFormat dateFormat = 
		new SimpleDateFormat("HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * The time includes the zone offset, e.g. "2000-01-01 12:00:00 +0000" in format shape.
	 */
	public static String getFormattedTime() {
		SimpleDateFormat dateFormat = 
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	/**
	 * Verify Google Play services is available before proceeding with request
	 * @param context- context for activity or service
	 */
	public static int isLocationServicesConnected(Context context) {
		// Check that Google Play services is available
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}
