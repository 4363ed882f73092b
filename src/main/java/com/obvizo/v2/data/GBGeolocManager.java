package com.obvizo.v2.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obvizo.v2.GBApplication;

/**
 * The device's last known location.
 */
public class GBGeolocManager {

	private static GBGeolocManager sInstance;

	public static synchronized GBGeolocManager getInstance() {
		if (sInstance == null)
			sInstance = new GBGeolocManager();
		return sInstance;
	}

	/** The newest last-known fix among the LocationManager's providers, or null when there is none. */
	public Location getLastLocation() {
		LocationManager lm = (LocationManager) GBApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : lm.getAllProviders()) {
			Location loc = lm.getLastKnownLocation(provider);
			if (loc != null && (newest == null || loc.getTime() > newest.getTime()))
				newest = loc;
		}
		return newest;
	}
}
