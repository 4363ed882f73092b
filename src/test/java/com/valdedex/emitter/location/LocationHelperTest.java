package com.valdedex.emitter.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.valdedex.emitter.push.PushTestBase;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** Location updates to user.loc and the best-fix rule of LocationHelper. */
@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest extends PushTestBase {

	private static Location fix(long time, float accuracy) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLongitude(2.35);
		loc.setLatitude(48.85);
		loc.setAccuracy(accuracy);
		loc.setTime(time);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return loc;
	}

	/** Three minutes after the fix that earlier tests left, so the next fix counts as new. */
	private static long nextTime(LocationHelper helper) {
		Location last = helper.getLastLocation();
		return (last == null ? System.currentTimeMillis() : Math.max(last.getTime(), System.currentTimeMillis())) + 180000;
	}

	/** Connects the SDK and readies the helper, both providers on; the updates are not started. */
	private LocationHelper connectedHelper() throws Exception {
		R1Push push = R1Push.getInstance(app);
		push.connect(app);
		waitFor("SDK looper", () -> {
			try {
				return field(push, "handler") != null;
			} catch (Exception e) {
				return false;
			}
		});
		LocationHelper helper = LocationHelper.getLocationHelper(app);
		setField(helper, "locationDisabled", false); // as in a process that had the permissions from the start
		setField(helper, "lm", null); // this test's LocationManager
		R1PushPreferences.getInstance(app).setLocationEnable(true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// a new SDK looper refreshes the location 3 s after it starts; that refresh is over before the test's own start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		shadowOf(((Handler) field(push, "handler")).getLooper()).idle();
		helper.stopUpdates();
		return helper;
	}

	/** Starts the updates through LocationService and lets the SDK's looper ask for them (1 s later). */
	private void startUpdates() throws Exception {
		LocationService.startService(app);
		run(started("com.valdedex.mobileconnect.START_UPDATES"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private List<LocationListener> listeners(String provider) {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(provider);
	}

	@Test
	public void gpsFixIsStoredAndSentAsUserLoc() throws Exception {
		LocationHelper helper = connectedHelper();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		try {
			startUpdates();
			assertTrue(helper.isLocationUpdateStarted());
			// the helper's own listener: geofencing's location client may listen to GPS too
			waitFor("GPS listener", () -> listeners(LocationManager.GPS_PROVIDER).contains(helper.locationListenerGps));

			shadowOf(app).clearStartedServices();
			shadowOf(lm).simulateLocation(fix(nextTime(helper), 10));
			waitFor("stored fix", () -> "2.35,48.85".equals(param("location").getParameterValue()));
			run(started(SEND_PARAMETERS));
			waitFor("user.loc", () -> {
				JSONObject user = device() == null ? null : device().optJSONObject("user");
				return user != null && "[2.35,48.85]".equals(String.valueOf(user.optJSONArray("loc")));
			});
		} finally {
			helper.stopUpdates();
		}
	}

	/** A stop within the network request's 10 s delay cancels it; with coarse location only, only the network is asked. */
	@Test
	public void stopWithinTheDelayAndCoarseOnly() throws Exception {
		LocationHelper helper = connectedHelper();
		Object network = field(helper, "locationListenerNetwork");
		try {
			startUpdates();
			waitFor("GPS listener", () -> listeners(LocationManager.GPS_PROVIDER).contains(helper.locationListenerGps));
			helper.stopUpdates();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
			Thread.sleep(300);
			assertFalse(listeners(LocationManager.NETWORK_PROVIDER).contains(network));

			shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			startUpdates();
			waitFor("network listener", () -> listeners(LocationManager.NETWORK_PROVIDER).contains(network));
			assertFalse(listeners(LocationManager.GPS_PROVIDER).contains(helper.locationListenerGps));
		} finally {
			helper.stopUpdates();
		}
	}

	private static boolean offer(LocationHelper helper, Location loc) {
		helper.locationListenerGps.onLocationChanged(loc);
		return helper.getLastLocation() == loc;
	}

	@Test
	public void bestFixRule() {
		LocationHelper helper = LocationHelper.getLocationHelper(app);
		long t = nextTime(helper);
		assertTrue(offer(helper, fix(t, 50))); // over two minutes newer
		assertFalse(offer(helper, fix(t - 180000, 5))); // more accurate, but over two minutes older
		assertTrue(offer(helper, fix(t + 30000, 250))); // newer and at most 200 m less accurate
		assertFalse(offer(helper, fix(t + 60000, 451))); // newer but 201 m less accurate
		assertTrue(offer(helper, fix(t + 10000, 100))); // older but more accurate
		assertFalse(offer(helper, fix(t + 10000, 100))); // no newer, no more accurate
		assertTrue(offer(helper, fix(t + 400000, 5000))); // over two minutes newer, however inaccurate
	}
}
