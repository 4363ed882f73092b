/*
 * Receives broadcasts and only writes a fixed debug log line with an empty tag; the context and
 * intent are never read.
 */
package com.valdedex.geofence_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Low Battery receiver for R1 Geofence library
 *
 */
public class R1LowBatteryReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.println(Log.DEBUG, "", "Battery drain something has to be taken care of");
	}

}
