/*
 * Handles the internal opened-notification broadcast: it records the open on R1Push and, when the
 * push manager has an app receiver class, rebroadcasts an explicit OPENED intent to that class
 * with the original extras and a true opened flag. Any exception is swallowed.
 */
package com.valdedex.emitter.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class R1PushBroadcastReceiver
		extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();

			if ("com.valdedex.r1push.OPENED_INTERNAL".equals(action) && context != null) {
				// getInstance also runs R1Push's one-time setup if it has not run yet.
				Context applicationContext = R1Push.getInstance(context).getApplicationContext();
				if (applicationContext != null) {
					R1Push.getInstance(context).notificationOpenedEvent(intent);
					// Forward the opened notification to the app's receiver, if one is set
					if (R1PushManager.getInstance().getIntentReceiver() != null) {
						Intent messageIntent = new Intent("com.valdedex.r1push.OPENED");
						messageIntent.setClass(applicationContext,
								R1PushManager.getInstance().getIntentReceiver());
						if (intent.getExtras() != null) {
							messageIntent.putExtras(intent.getExtras());
						}
						messageIntent.putExtra("com.valdedex.r1push.opened",
								true);
						applicationContext.sendBroadcast(messageIntent);
					}
				}
			}
		} catch (Exception e) {

		}
	}
}
