package com.valdedex.geofence_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.valdedex.beacon.BeaconManager;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.geofence.R1BeaconManager;
import com.valdedex.geofence_sdk.geofence.R1Geofence;
import com.valdedex.geofence_sdk.geofence.R1GeofenceManager;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;
import com.valdedex.geofence_sdk.geofence.R1LocationClient;
import com.valdedex.geofence_sdk.log.R1LogEvent;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubserver.GeofenceServer;

/**
 * Not a test. Gives each geofencing test a fresh SDK bound to the current test's application (the
 * SDK's singletons outlive a test), a stand-in batch server, and a few waits and fixes.
 */
public class GeofenceTestSupport {
	public static final String APP_ID = "sample-app-id";
	public static final String DOOR_ADVERT = "0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5";

	public final Application app = RuntimeEnvironment.getApplication();
	public GeofenceServer server;
	private String oldUrl;
	private boolean wasInitialised;
	private int fixes;

	/** Fresh SDK, server on a free port (dataFile null: the shipped one), flush after 100 ms, GPS on, SDK initialised. */
	public void start(String dataFile, String appId) throws Exception {
		R1PushConfig config = R1PushConfig.getInstance(app);
		wasInitialised = R1GeofenceSDKManager.getInstance().isGeofencingSDKInitialized();
		oldUrl = config.getGeofencingServerUrl();
		resetSdk();
		server = GeofenceServer.start(0, dataFile);
		config.setGeofencingServerUrl("http://127.0.0.1:" + server.getPort() + "/");
		R1GeofencePolicy.getInstance().createPolicyForGeofence(new JSONObject("{\"flush_time\":100}"));
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		if (appId != null)
			R1GeofenceSDKManager.getInstance().initGeofenceSDK(app, appId);
	}

	/** Stops the server and leaves the SDK as it was found (initialised or not), with nothing running. */
	public void stop() throws Exception {
		if (server != null)
			server.stop();
		resetSdk();
		if (oldUrl != null)
			R1PushConfig.getInstance(app).setGeofencingServerUrl(oldUrl);
		if (wasInitialised)
			R1GeofenceSDKManager.getInstance().initGeofenceSDK(app, APP_ID);
	}

	/** Stops the timers, scans, requests and queues of the SDK's singletons, then drops them. */
	public static void resetSdk() throws Exception {
		R1NetworkManager nm = (R1NetworkManager) get(R1NetworkManager.class, null, "sInstance");
		if (nm != null) {
			nm.cleanup();
			RequestQueue q = (RequestQueue) get(R1NetworkManager.class, nm, "mRequestQueue");
			if (q != null)
				q.stop();
		}
		R1LocationClient lc = (R1LocationClient) get(R1LocationClient.class, null, "sInstance");
		if (lc != null)
			lc.stopPeriodicUpdates();
		R1BeaconManager rbm = (R1BeaconManager) get(R1BeaconManager.class, null, "mInstance");
		if (rbm != null)
			rbm.cleanup();
		BeaconManager bm = (BeaconManager) get(BeaconManager.class, null, "client");
		if (bm != null)
			((Handler) get(BeaconManager.class, bm, "handler")).removeCallbacksAndMessages(null);
		set(R1GeofenceSDKManager.class, "sInstance", null);
		set(R1GeofenceSDKManager.class, "isInitCalled", false);
		R1GeofenceSDKManager.sLast_location_update = 0;
		set(R1NetworkManager.class, "sInstance", null);
		Class<?> connectivity = Class.forName("com.valdedex.geofence_sdk.network.R1Connectivity");
		set(connectivity, "instance", null);
		set(connectivity, "mListening", false);
		set(R1LocationClient.class, "sInstance", null);
		set(R1GeofenceManager.class, "sInstance", null);
		set(R1BeaconManager.class, "mInstance", null);
		set(BeaconManager.class, "client", null);
		set(R1EventManager.class, "sInstance", null);
		set(R1GeofencePolicy.class, "sInstance", null);
		R1LogEvent.clearEventList();
	}

	public static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	public static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	public LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Delivers a fix; fixes are an hour apart, since location updates are asked for once an hour. */
	public void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		fixes++;
		l.setTime(1700000000000L + fixes * 3600000L);
		l.setElapsedRealtimeNanos(TimeUnit.HOURS.toNanos(fixes));
		shadowOf(locationManager()).simulateLocation(l);
	}

	/** Regions as a batch reply would carry them, applied on the main looper. */
	public static void seedRegions(String regionsJson) throws Exception {
		R1GeofenceManager.getInstance().updateGeofencesFromResponse(new JSONArray(regionsJson));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds or timeoutMs pass; returns the condition. */
	public static boolean waitFor(long timeoutMs, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < deadline) {
			idle();
			if (condition.call())
				return true;
			Thread.sleep(10);
		}
		idle();
		return condition.call();
	}

	/** All events of the batches the server accepted, oldest first. */
	public List<JSONObject> sentEvents() throws Exception {
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (String body : server.getBatches()) {
			JSONArray a = new JSONObject(body).getJSONArray("events");
			for (int i = 0; i < a.length(); i++)
				events.add(a.getJSONObject(i));
		}
		return events;
	}

	public boolean sent(String type, String regionId) throws Exception {
		for (JSONObject e : sentEvents())
			if (type.equals(e.optString("type")) && regionId.equals(e.optString("region_id")))
				return true;
		return false;
	}

	/** Text of the region's local notification, or null. */
	public String notificationText(String regionId) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(regionId, 0);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	public static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** An activity that records the geofence callbacks it gets. */
	public static class ListenerActivity extends Activity implements R1GeofenceListener {
		public final List<String> calls = new ArrayList<String>();

		public void onR1GeofencesAdded(ArrayList<R1Geofence> added) {
			for (R1Geofence g : added)
				calls.add("added " + g.getId());
		}

		public void onR1GeofenceEntry(R1Geofence g) {
			calls.add("enter " + (g == null ? null : g.getId()));
		}

		public void onR1GeofenceExit(R1Geofence g) {
			calls.add("exit " + (g == null ? null : g.getId()));
		}

		public void onR1LocationUpdate(Location location) {
			calls.add("location " + location.getLatitude());
		}
	}
}
