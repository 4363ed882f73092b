/*
 * Drives the geofencing SDK end to end under Robolectric: each test calls t.start for a fresh SDK
 * and a local batch server, feeds in what the platform would deliver (GPS fixes through the shadow
 * LocationManager, broadcasts, activity callbacks, BLE scan results), then polls with waitFor
 * until the server, the listener activity, the notifications or the singletons show the effect.
 * The helper t holds the server and the fix counter. tearDown must follow every test, because the
 * SDK's singletons outlive it. The JSON constants SQUARE and DOOR tie region ids in the inputs to
 * the ids the assertions look for.
 */
package com.valdedex.geofence_sdk;

import static com.valdedex.geofence_sdk.GeofenceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.obvizo.v2.activities.GBFragmentActivity;
import com.valdedex.beacon.BeaconManager;
import com.valdedex.beacon.Region;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.geofence_sdk.GeofenceTestSupport.ListenerActivity;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.geofence.R1BeaconManager;
import com.valdedex.geofence_sdk.geofence.R1GeofenceManager;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;
import com.valdedex.geofence_sdk.geofence.R1LocationClient;
import com.valdedex.geofence_sdk.log.R1LogEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The geofencing SDK, each part entered where the program enters it. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceSdkTest {
	/**
	 * JUnit makes a new test instance per test, so each test gets its own helper, fix counter and
	 * server; static SDK state is reset separately by start and stop.
	 */
	private final GeofenceTestSupport t = new GeofenceTestSupport();

	@After
	public void tearDown() throws Exception {
		// Runs even after a failed assertion, so the port is freed and the SDK's singletons,
		// timers and server URL are put back before the next test.
		t.stop();
	}

	/**
	 * A 200 m circle: the fix at 48.8567, 2.3523 lies about 13 m from its centre (0.0001 degrees
	 * of latitude is about 11 m, of longitude about 7 m here), so it is inside; 48.5, 2.5 lies
	 * about 41 km away, so it is outside.
	 */
	static final String SQUARE = "{\"id\":\"gf-square\",\"type\":\"Geofence\",\"name\":\"Main Square\",\"lat\":48.8566,\"lng\":2.3522,\"radius\":200}";
	/**
	 * Region id bc-door is what the scan of DOOR_ADVERT in beaconEnterAndExit is expected to
	 * report.
	 */
	static final String DOOR = "{\"id\":\"bc-door\",\"type\":\"Beacon\",\"name\":\"Front Door\",\"uuid\":\"E2C56DB5-DFFB-48D2-B060-D0F5A71096E0\",\"major\":1,\"minor\":2}";

	private List<android.location.LocationListener> locationUpdates() {
		// The tests read one listener as location updates running and an empty list as updates
		// stopped.
		return shadowOf(t.locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
	}

	/** Init caches the credentials, starts location updates and listens to connectivity. */
	@Test
	public void initStartsTheSdk() throws Exception {
		// Without an app id the server runs but init is left to this test.
		t.start(null, null);
		R1GeofenceSDKManager m = R1GeofenceSDKManager.getInstance();
		// A null app id must leave the SDK uninitialised.
		m.initGeofenceSDK(t.app, null);
		assertFalse(m.isGeofencingSDKInitialized());
		m.initGeofenceSDK(t.app, GeofenceTestSupport.APP_ID);
		assertTrue(m.isGeofencingSDKInitialized());
		assertTrue(shadowOf(t.app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_LOW)));
		// Init copies the push config's identifier into both the manager and R1LocalCache.
		String guuid = R1PushConfig.getInstance(t.app).getIdentifier();
		assertNotNull(guuid);
		assertEquals(guuid, m.getGUUID());
		assertEquals(guuid, R1LocalCache.getInstance().getGuuid());
		assertEquals(GeofenceTestSupport.APP_ID, R1LocalCache.getInstance().getAppId());
		assertEquals(1, locationUpdates().size());
		// a queued event goes out when the network comes back
		R1EventManager.getInstance().addEventToList("Locate", null);
		// The connected Wi-Fi NetworkInfo rides under EXTRA_NETWORK_INFO; exactly one batch at the
		// server shows the queued Locate event was flushed on that broadcast.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		t.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		// waitFor idles the main looper and sleeps 10 ms between checks for up to 5 s, so both the
		// request thread and the main looper make progress.
		assertTrue(waitFor(5000, () -> t.server.getBatches().size() == 1));
	}

	/** Init from boot: R1WakefulReceiver initialises with the app id cached by an earlier run. */
	@Test
	public void bootInitUsesCachedAppId() throws Exception {
		t.start(null, GeofenceTestSupport.APP_ID);
		GeofenceTestSupport.resetSdk(); // a new process: the cache alone is left
		// Only the app id cached by the earlier init is left, so initialising here must read it
		// from R1LocalCache.
		t.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		GeofenceTestSupport.idle();
		assertTrue(R1GeofenceSDKManager.getInstance().isGeofencingSDKInitialized());
		assertEquals(GeofenceTestSupport.APP_ID, R1GeofenceSDKManager.getInstance().getAppId());
		// resetSdk also dropped the policy singleton, so the 100 ms flush time from start is set
		// again or the batch would not go out within the wait.
		R1GeofencePolicy.getInstance().createPolicyForGeofence(new JSONObject("{\"flush_time\":100}"));
		t.fix(48.5, 2.5);
		assertTrue(waitFor(5000, () -> t.server.getBatches().size() == 1)); // accepted: the real app id was sent
	}

	/** A fix -> Locate event -> batch POST -> regions and policies of the reply applied. */
	@Test
	public void locationUpdateIsBatchedAndReplyApplied() throws Exception {
		t.start(null, GeofenceTestSupport.APP_ID);
		// Created so it can be handed to onStart as the R1GeofenceListener.
		final ListenerActivity a = Robolectric.buildActivity(ListenerActivity.class).create().get();
		R1GeofenceSDKManager.getInstance().onStart(a);
		t.fix(48.5, 2.5);
		// gf-station and bc-door come from the server's reply data (dataFile is null in start);
		// waiting on both means the reply was applied, not just the batch sent.
		assertTrue(waitFor(5000, () -> R1GeofenceManager.getInstance().getR1Geofence("bc-door") != null
				&& a.calls.contains("added gf-station")));

		// The first batch is the one this fix produced.
		JSONObject batch = new JSONObject(t.server.getBatches().get(0));
		assertEquals(GeofenceTestSupport.APP_ID, batch.getString("application_id"));
		assertEquals(R1PushConfig.getInstance(t.app).getIdentifier(), batch.getJSONObject("device_info").getString("r1_daid"));
		JSONObject event = batch.getJSONArray("events").getJSONObject(0);
		assertEquals("Locate", event.getString("type"));
		assertEquals(48.5, event.getDouble("lat"), 1e-9);
		assertTrue(a.calls.contains("location 48.5"));
		// circular geofences went to the location client, the beacon region to the beacon scan
		assertTrue(a.calls.toString(), a.calls.contains("added gf-square") && a.calls.contains("added bc-door"));
		assertTrue(BeaconManager.getInstanceForApplication(t.app).getMonitoredRegions()
				.contains(new Region("bc-door", null, null, null)));
		// 2000 replaces the 100 ms that start set, so the reply's policy was applied.
		assertEquals(2000, R1GeofencePolicy.getInstance().getFlushTime());
	}

	/** A fix crossing a circular geofence -> event, callback, notification, batch. */
	@Test
	public void geofenceEnterAndExit() throws Exception {
		t.start(null, GeofenceTestSupport.APP_ID);
		final ListenerActivity a = Robolectric.buildActivity(ListenerActivity.class).create().get();
		R1GeofenceSDKManager.getInstance().onStart(a);
		// Seeding skips the round trip, so the first fix is the one that decides entry.
		GeofenceTestSupport.seedRegions("[" + SQUARE + "]");
		// Inside the circle on the first fix: LocationClient's checkGeofences counts a first fix
		// inside as an entry.
		t.fix(48.8567, 2.3523);
		assertTrue(waitFor(5000, () -> t.sent("Enter", "gf-square")));
		assertTrue(a.calls.contains("enter gf-square"));
		// The notification is tagged with the region id, so the exit later replaces this same
		// notification's text.
		assertEquals("Enter Main Square", t.notificationText("gf-square"));
		// About 41 km away, so this fix leaves the circle.
		t.fix(48.5, 2.5);
		assertTrue(waitFor(5000, () -> a.calls.contains("exit gf-square")));
		assertEquals("Exit Main Square", t.notificationText("gf-square"));
	}

	/** A new process: the regions of the last reply are known again while Play services still watch them. */
	@Test
	public void geofenceEnterInANewProcess() throws Exception {
		t.start(null, GeofenceTestSupport.APP_ID);
		GeofenceTestSupport.seedRegions("[" + SQUARE + "]");
		GeofenceTestSupport.resetSdk(); // a new process: the cache and the watched geofences are left
		// The crossing comes from the geofence watched before resetSdk; the name Main Square in
		// the notification needs the regions the re-initialised SDK gets back from the cache.
		R1GeofenceSDKManager.getInstance().initGeofenceSDK(t.app, GeofenceTestSupport.APP_ID);
		R1GeofencePolicy.getInstance().createPolicyForGeofence(new JSONObject("{\"flush_time\":100}"));
		t.fix(48.8567, 2.3523);
		assertTrue(waitFor(5000, () -> t.sent("Enter", "gf-square")));
		assertEquals("Enter Main Square", t.notificationText("gf-square"));
	}

	/** An iBeacon advert of a monitored region -> the same as a geofence crossing; silence -> exit. */
	@Test
	public void beaconEnterAndExit() throws Exception {
		t.start(null, GeofenceTestSupport.APP_ID);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Enabled before the door is seeded, so a single LE scan callback is registered by the
		// time the advert is injected.
		shadowOf(adapter).setEnabled(true);
		final ListenerActivity a = Robolectric.buildActivity(ListenerActivity.class).create().get();
		R1GeofenceSDKManager.getInstance().onStart(a);
		GeofenceTestSupport.seedRegions("[" + DOOR + "]");
		// The advert goes straight to the scan callback with RSSI -60 and no device.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(null, -60, GeofenceTestSupport.hex(GeofenceTestSupport.DOOR_ADVERT));
		assertTrue(waitFor(5000, () -> t.sent("Enter", "bc-door")));
		assertTrue(a.calls.contains("enter bc-door"));
		assertEquals("Enter Front Door", t.notificationText("bc-door"));
		// Eleven seconds of main-looper time with no further adverts must be enough for the SDK to
		// report the exit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(a.calls.contains("exit bc-door"));
		assertEquals("Exit Front Door", t.notificationText("bc-door"));
	}

	/** onStart takes the listener, asks once for Bluetooth, restarts stale updates; scan mode follows. */
	@Test
	public void activityLifecycle() throws Exception {
		t.start(null, GeofenceTestSupport.APP_ID);
		R1GeofenceSDKManager m = R1GeofenceSDKManager.getInstance();
		shadowOf(t.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ListenerActivity a = Robolectric.buildActivity(ListenerActivity.class).create().get();
		m.onStart(a);
		assertSame(a, m.getR1GeofenceListener());
		// The first onStart shows this dialog; after dismissal a second onStart must not show
		// another, so the latest dialog stays the same instance.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location Accuracy", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();
		m.onStart(a);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		R1LocationClient.getInstance().stopPeriodicUpdates();
		// A fix 60 s old is not stale: onStart must leave the stopped updates stopped.
		R1GeofenceSDKManager.sLast_location_update = System.currentTimeMillis() - 60000;
		m.onStart(a);
		assertTrue(locationUpdates().isEmpty());
		// Eleven minutes is stale, so the staleness limit lies between the 1 and 11 minutes used
		// here; onStart restarts updates and stamps the current time.
		R1GeofenceSDKManager.sLast_location_update = System.currentTimeMillis() - 11 * 60000;
		m.onStart(a);
		assertEquals(1, locationUpdates().size());
		assertTrue(System.currentTimeMillis() - R1GeofenceSDKManager.sLast_location_update < 60000);

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BeaconManager bm = BeaconManager.getInstanceForApplication(t.app);
		m.onStop(a);
		// backgroundMode is private in the beacon library, so it is read by reflection: onStop
		// sets it true, the next onStart false.
		assertEquals(true, GeofenceTestSupport.get(BeaconManager.class, bm, "backgroundMode"));
		m.onStart(a);
		assertEquals(false, GeofenceTestSupport.get(BeaconManager.class, bm, "backgroundMode"));
	}

	/** A 400 reply clears the credentials and stops regions, beacons and location updates. */
	@Test
	public void badRequestDisablesGeofencing() throws Exception {
		// An app id the server refuses, so the first batch is rejected.
		t.start(null, "unknown-app-id");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		GeofenceTestSupport.seedRegions("[" + SQUARE + "," + DOOR + "]");
		// A circle and a beacon are both seeded so the test can check that each kind is torn down.
		assertTrue(R1BeaconManager.getInstance().isBound());
		final R1GeofenceSDKManager m = R1GeofenceSDKManager.getInstance();
		t.fix(48.5, 2.5);
		// isUserAuthorized turning false marks the refusal as handled; the asserts that follow
		// check what it cleared.
		assertTrue(waitFor(5000, () -> !m.isUserAuthorized()));
		assertFalse(m.isGeofencingSDKInitialized());
		assertNull(m.getGUUID());
		assertNull(R1LocalCache.getInstance().getAppId());
		assertNull(R1LocalCache.getInstance().getGuuid());
		assertNull(R1GeofenceManager.getInstance().getR1Geofence("gf-square"));
		assertFalse(R1BeaconManager.getInstance().isBound());
		assertTrue(locationUpdates().isEmpty());
		// The refused batch is not kept by the server.
		assertTrue(t.server.getBatches().isEmpty());
		// back from the background over ten minutes after the last fix: the disabled SDK stays off
		GeofenceTestSupport.set(GBFragmentActivity.class, "sStartedActivities", 0);
		R1GeofenceSDKManager.sLast_location_update = System.currentTimeMillis() - 11 * 60000;
		// Walks a GBFragmentActivity through pause, stop and restart; with a stale last fix this
		// would restart updates on an enabled SDK, but here they must stay off.
		Robolectric.buildActivity(GBFragmentActivity.class).setup().pause().stop().restart();
		assertTrue(locationUpdates().isEmpty());
	}

	/** Demo mode prints transitions and errors; the history goes to a file past 1000 events. */
	@Test
	public void logEvents() throws Exception {
		t.start(null, null);
		R1GeofenceSDKManager m = R1GeofenceSDKManager.getInstance();
		// With mSecretKey unset, demo output is off, so the first transition logs nothing under
		// DEMO.
		ShadowLog.clear();
		m.getLogEventListener().onLogEventReceived(new R1LogEvent("Transition", "Enter Fired:", "a"));
		assertTrue(ShadowLog.getLogsForTag("DEMO").isEmpty());
		java.lang.reflect.Field key = R1GeofenceSDKManager.class.getDeclaredField("mSecretKey");
		key.setAccessible(true);
		// The field is private, so a key is set by reflection to switch demo printing on.
		key.set(m, "DEMO_SECRET_PLACEHOLDER");
		m.getLogEventListener().onLogEventReceived(new R1LogEvent("Transition", "Enter Fired:", "a"));
		m.getLogEventListener().onLogEventReceived(new R1LogEvent("Server", "Send Events", "b"));
		m.getLogEventListener().onLogEventReceived(new R1LogEvent("Error", "Invalid Credentials", null));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DEMO");
		// Three events give two DEMO lines: the transition at DEBUG with its text and a trailing
		// space, then the error at ERROR; the Server event is not printed.
		assertEquals(2, logs.size());
		assertEquals(Log.DEBUG, logs.get(0).type);
		assertEquals("Enter Fired: ", logs.get(0).msg);
		assertEquals(Log.ERROR, logs.get(1).type);

		java.lang.reflect.Field context = R1GeofenceSDKManager.class.getDeclaredField("mApplicationContext");
		context.setAccessible(true);
		// The log file is placed under mApplicationContext's files folder, so that context is
		// pointed at the test app.
		context.set(m, t.app);
		File file = new File(t.app.getFilesDir(), "geofence.txt");
		// A file left from an earlier run would let the contains checks pass without a flush.
		file.delete();
		java.lang.reflect.Field list = R1LogEvent.class.getDeclaredField("eventLog");
		list.setAccessible(true);
		String written;
		// the SDK's own threads wait to log, so the flushes fall after <1000> and <2001>
		synchronized (list.get(null)) {
			R1LogEvent.clearEventList();
			// Indices 0 to 2002 make 2003 events: the two flushes write <0> to <1000> and <1001>
			// to <2001>, leaving <2002> only in memory.
			for (int i = 0; i <= 2002; i++)
				new R1LogEvent("App Events", "<" + i + ">", null);
			// kept in the app's own folder; the second flush adds to the first
			written = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		}
		assertTrue(written.contains("<0>") && written.contains("<1000>") && written.contains("<2001>"));
		// <2002> was never flushed, so its absence shows the file holds exactly the two flushes.
		assertFalse(written.contains("<2002>"));
		file.delete();
	}
}
