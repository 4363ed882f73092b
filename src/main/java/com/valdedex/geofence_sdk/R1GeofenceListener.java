package com.valdedex.geofence_sdk;

import android.location.Location;

import com.valdedex.geofence_sdk.geofence.R1Geofence;

import java.util.ArrayList;

/**
 * Geofence Listener interface for geofence related call backs 
 * Its upto the application to use which callbacks they need to listen
 *
 */
public interface R1GeofenceListener {
	/**
	 * Called with the geofences that were added.
	 */
	void onR1GeofencesAdded(ArrayList<R1Geofence> r1_geofences_array);
	void onR1GeofenceEntry(R1Geofence r1_geofence);
	void onR1GeofenceExit(R1Geofence r1_geofence);
	/**
	 * Called with each new location fix.
	 */
	void onR1LocationUpdate(Location location);
}
