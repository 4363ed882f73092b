// Stand-in for Google Play services' GooglePlayServicesUtil: this device is taken to have Play
// services, and error dialogs are plain AlertDialogs.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Returns null for SUCCESS, otherwise a dialog telling what is wrong with Play services.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String message;
		switch (errorCode) {
		case ConnectionResult.SUCCESS:
			return null;
		case ConnectionResult.SERVICE_MISSING:
			message = "This app needs Google Play services, which is missing from your device.";
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			message = "This app needs a newer version of Google Play services.";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			message = "This app needs Google Play services, which is disabled.";
			break;
		default:
			message = "Google Play services error " + errorCode + ".";
		}
		return new AlertDialog.Builder(activity).setTitle("Google Play services").setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
