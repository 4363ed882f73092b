package com.obvizo.v2.activities;

import android.support.v4.app.FragmentActivity;

import com.valdedex.emitter.push.R1Push;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

/**
 * The app's activities: each start and stop is told to the push SDK and, once it is initialized, to
 * the geofencing SDK.
 */
public class GBFragmentActivity extends FragmentActivity {

	@Override
	protected void onStart() {
		super.onStart();
		R1Push.getInstance(this).onStart();
		if (R1GeofenceSDKManager.getInstance().isGeofencingSDKInitialized())
			R1GeofenceSDKManager.getInstance().onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		R1Push.getInstance(this).onStop();
		if (R1GeofenceSDKManager.getInstance().isGeofencingSDKInitialized())
			R1GeofenceSDKManager.getInstance().onStop(this);
	}
}
