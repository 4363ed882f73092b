package com.obvizo.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvizo.v2.activities.MainActivity;

/**
 * The app's receiver of the push SDK's OPENED broadcast: a tapped push opens the launcher.
 */
public class GBPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent launch = new Intent(context, MainActivity.class);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launch);
	}
}
