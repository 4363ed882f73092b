// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why the player could
// not start, with a plain AlertDialog telling the user.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING;

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		String message = this == SERVICE_MISSING ? "No app on this device can play YouTube videos."
				: "YouTube: " + name();
		return new AlertDialog.Builder(activity).setTitle("YouTube").setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
