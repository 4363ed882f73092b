package com.valdedex.geofence_sdk.geofence;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

/**
 * Posts a local notification for a region transition; tapping it opens the app.
 */
public class R1LocalNotification {

	private static R1LocalNotification sInstance;

	public static synchronized R1LocalNotification getInstance() {
		if (sInstance == null)
			sInstance = new R1LocalNotification();
		return sInstance;
	}

	private R1LocalNotification() {
	}

	/**
	 * One notification per region: a later transition of the same region replaces the earlier one.
	 * @param regionId - id of the region
	 * @param transition - "Enter" or "Exit"
	 * @param name - name of the region
	 */
	public void sendNotification(String regionId, String transition, String name) {
		Context context = R1GeofenceSDKManager.getInstance().getApplicationContext();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.ic_dialog_map)
				.setContentTitle(name)
				.setContentText(transition + " " + name)
				.setAutoCancel(true);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(regionId, 0, builder.build());
	}
}
