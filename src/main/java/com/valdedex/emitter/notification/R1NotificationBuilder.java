package com.valdedex.emitter.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * Builds the notification shown for a received push.
 */
public interface R1NotificationBuilder {

	/**
	 * @return the notification for the push extras in intent, or null to show nothing
	 */
	public Notification createNotification(Context context, Intent intent);

	/**
	 * @return the id of the last notification built, used as its notify id
	 */
	public int getLastNotificationId();
}
