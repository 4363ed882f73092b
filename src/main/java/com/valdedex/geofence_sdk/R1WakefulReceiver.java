package com.valdedex.geofence_sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valdedex.geofence_sdk.log.OutputLogger;

/**
 * Wakeful receiver that initializes the geofence sdk in the background
 *
 */
public class R1WakefulReceiver extends WakefulBroadcastReceiver {

	OutputLogger logger = new OutputLogger(getClass().getName());

    /**
     * Lets this receiver initialize all services required for geofence sdk to run independantly.
     * @param context- context of the received broadcast
     * @param intent - received intent
     */
	@Override
	public void onReceive(Context context, Intent intent){
		// the dummy id makes the manager restore the cached app id
		logger.info("Wakeful receiver is called");
		// Passing the dummy id makes init read the cached app id; a repeat call after init only
		// logs.
		R1GeofenceSDKManager.getInstance().initGeofenceSDK(context.getApplicationContext(), R1GeofenceSDKManager.getInstance().DUMMY_ID);
	}
}
