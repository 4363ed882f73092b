package com.obvizo.v2.activities;

import android.support.v4.app.FragmentActivity;

import com.valdedex.emitter.push.R1Push;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

/**
 * The app's activities: each start and stop is told to the push SDK. The geofencing SDK, once its init has been
 * attempted and until it is disabled, hears of the app's first started activity starting and of its last one stopping.
 */
public class GBFragmentActivity extends FragmentActivity {

	/** Started activities of the app; Android starts the next one before it stops the one before. */
	private static int sStartedActivities;

	@Override
	protected void onStart() {
		super.onStart();
		R1Push.getInstance(this).onStart();
		if (sStartedActivities++ == 0 && geofencingListens())
			R1GeofenceSDKManager.getInstance().onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		R1Push.getInstance(this).onStop();
		if (--sStartedActivities == 0 && geofencingListens())
			R1GeofenceSDKManager.getInstance().onStop(this);
	}

	/** Whether geofencing's init has been attempted and geofencing has not been disabled since. */
	private static boolean geofencingListens() {
		R1GeofenceSDKManager geofencing = R1GeofenceSDKManager.getInstance();
		return geofencing.getApplicationContext() != null && geofencing.isUserAuthorized();
	}
}
