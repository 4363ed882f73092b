/*
 * Singleton listener that prints Error, Registration and Transition events to the Android log
 * under the tag DEMO, but only while the SDK is in demo mode. Errors go out at ERROR level and the
 * other two types at DEBUG. Any other type, and every event outside demo mode, is dropped.
 */
package com.valdedex.geofence_sdk.log;

import android.util.Log;

import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

/**
 * Default demo listener to dump certain types of events to console
 */
public class R1EventLogger implements R1EventLogListener
{
	private static R1EventLogger mInstance;
	private static String TAG = "DEMO";


	public static synchronized R1EventLogger getInstance()
	{
		if(mInstance == null)
			mInstance = new R1EventLogger();
		return mInstance;
	}

	@Override
	public void onLogEventReceived(R1LogEvent log) {

		if(R1GeofenceSDKManager.getInstance().getDemoMode() && (
				log.getLogType().equals("Error") || log.getLogType().equals("Registration")  || log.getLogType().equals("Transition")))
		{
			if(log.getLogType().equals("Error"))
			{
				// The printed text is only the event title, from getDemoLogEvent.
				Log.println(Log.ERROR, TAG, log.getDemoLogEvent());
			}
			//Events
			else
				Log.println(Log.DEBUG, TAG, log.getDemoLogEvent());
		}
	}

}
