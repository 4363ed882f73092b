/*
 * Holds process-wide location settings in one eagerly created instance. These are the update
 * interval in seconds (default 600), the minimum distance (default 100), whether GPS may be used,
 * and a permanent stop flag. stopAll sets that flag and sends the stop action to LocationService.
 * No method here clears the flag, so isSDKLocationOn stays false afterwards.
 */
package com.valdedex.emitter.location;

import android.content.Context;

public class LocationPreferences {

	private static LocationPreferences locationPreferences = new LocationPreferences();
	private int updateLocationTimeout = 600;
	private int updateLocationDistance = 100;
	private boolean backgroundEnabled;
	private boolean enableGPS;
	private long stopLocationUpdatesDelay = 60 * 1000;
	private boolean permanentStop = false;
	private static Context applicationContext;

	public static LocationPreferences getLocationPreferences(Context context) {
		if (context != null)
			applicationContext = context.getApplicationContext();
		return locationPreferences;
	}

	/**
	 * The value is in seconds; LocationHelper multiplies it by 1000L to get the milliseconds that
	 * the location manager expects.
	 */
	public long getUpdateLocationTimeout() {
		return updateLocationTimeout;
	}

	public void setUpdateLocationTimeout(int updateLocationTimeout) {
		this.updateLocationTimeout = updateLocationTimeout;
	}

	public boolean isBackgroundEnabled() {
		return backgroundEnabled;
	}

	public void setBackgroundEnabled(boolean backgroundEnabled) {
		this.backgroundEnabled = backgroundEnabled;
	}

	public void setEnableGPSLocation(boolean gpsEnabled) {
		this.enableGPS = gpsEnabled;
	}

	public boolean isEnableGPSLocation() {
		return enableGPS;
	}

	public void setUpdateLocationDistance(int updateLocationDistance) {
		this.updateLocationDistance = updateLocationDistance;
	}

	public int getUpdateLocationDistance() {
		return updateLocationDistance;
	}

	public void stopAll(Context applicationContext) {
		// The flag is set before the stop intent is sent, so a START_UPDATES handled afterwards is
		// ignored by LocationService and startUpdates.
		permanentStop = true;
		LocationService.stopService(applicationContext);
	}
	
	public boolean isSDKLocationOn(){
		return !permanentStop;
	}

}
