/*
 * A started, unbound service that acts on two intent actions. STOP_SERVICE stops location updates
 * and then the service itself. START_UPDATES starts updates only when the push preferences allow
 * location and the SDK location has not been stopped for good. The static startService and
 * stopService helpers build these intents. Returning START_NOT_STICKY means the system does not
 * recreate a killed service with a null intent.
 */
package com.valdedex.emitter.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valdedex.emitter.push.R1PushPreferences;

public class LocationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valdedex.mobileconnect.STOP_SERVICE".equals(action)) {
				try {
					// Any exception from stopping updates is swallowed so that stopSelf still
					// runs.
					LocationHelper.getLocationHelper(this).stopUpdates();
				} catch (Exception ex) {
				}
				stopSelf();
			} else if ("com.valdedex.mobileconnect.START_UPDATES".equals(action)) {
				if (R1PushPreferences.getInstance(this).isLocationEnable()){
					if(LocationPreferences.getLocationPreferences(this).isSDKLocationOn())
						LocationHelper.getLocationHelper(this).startUpdates(this);
				}
			}
		}
		return Service.START_NOT_STICKY;
	}

	public static void startService(Context applicationContext) {
		if (applicationContext != null) {
			LocationHelper locationHelper = LocationHelper.getLocationHelper(applicationContext);
			// No start intent is sent while updates are already marked started, so repeated calls
			// do not reach startUpdates again.
			if (locationHelper != null && !locationHelper.isLocationUpdateStarted()) {
				Intent startIntent = new Intent(applicationContext,
						LocationService.class);
				startIntent.setAction("com.valdedex.mobileconnect.START_UPDATES");
				applicationContext.startService(startIntent);
			}
		}
	}

	public static void stopService(Context applicationContext) {
		if (applicationContext != null) {
			Intent stopIntent = new Intent(applicationContext,
					LocationService.class);
			stopIntent.setAction("com.valdedex.mobileconnect.STOP_SERVICE");
			applicationContext.startService(stopIntent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
