package com.obvizo.v2;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationClient;
import com.valdedex.geofence_sdk.GeofenceTestSupport;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.GeofenceServer;

/**
 * The geofencing SDK's start and batches in a process that Android starts for a location update: nothing but the application starts the SDKs.
 * Another instrumentation set-up gives this class a sandbox of its own, so the SDKs' singletons start empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obvizo.v2")
public class NewProcessTest {

	@Test
	public void aLocationUpdateIsBatched() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GeofenceServer server = GeofenceServer.start(18082, null); // geofencing.server_url of r1connect.properties
		try {
			R1GeofencePolicy.getInstance().createPolicyForGeofence(new JSONObject("{\"flush_time\":100}"));
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(48.5);
			fix.setLongitude(2.5);
			app.sendBroadcast(new Intent("com.valdedex.geofence_sdk.geofence.ACTION_RECEIVE_LOCATION")
					.putExtra(LocationClient.KEY_LOCATION_CHANGED, fix));
			assertTrue(GeofenceTestSupport.waitFor(5000, () -> server.getBatches().toString().contains("\"lat\":48.5")));
		} finally {
			server.stop();
		}
	}
}
