package com.valdedex.geofence_sdk;

import static com.valdedex.geofence_sdk.GeofenceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.location.Location;

import com.valdedex.beacon.BeaconManager;
import com.valdedex.geofence_sdk.GeofenceTestSupport.ListenerActivity;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.geofence.R1Geofence;
import com.valdedex.geofence_sdk.geofence.R1GeofenceManager;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules the geofencing SDK rests on: queue and batch limits, reply policies, region removal. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceRulesTest {
	private static final String STATION = "{\"id\":\"gf-station\",\"type\":\"Geofence\",\"name\":\"Central Station\",\"lat\":48.8809,\"lng\":2.3553,\"radius\":300}";

	private final GeofenceTestSupport t = new GeofenceTestSupport();
	private File data;

	@After
	public void tearDown() throws Exception {
		t.stop();
		if (data != null)
			data.delete();
	}

	/** The stand-in server's data file; re-read on every batch. */
	private String writeData(String policies, String regions) throws Exception {
		if (data == null)
			data = File.createTempFile("geofence-data", ".json");
		String json = "{\"application_ids\":[\"" + GeofenceTestSupport.APP_ID + "\"]" + (policies == null ? "" : ",\"policies\":" + policies)
				+ (regions == null ? "" : ",\"regions\":" + regions) + "}";
		Files.write(data.toPath(), json.getBytes("UTF-8"));
		return data.getPath();
	}

	/**
	 * The reply's policies apply (a missing key keeps its value); a full queue drops its oldest
	 * events; a batch holds at most max_batch_size events and the rest follow in later batches.
	 */
	@Test
	public void queueAndBatchLimits() throws Exception {
		t.start(writeData("{\"max_queue_size\":3,\"max_batch_size\":2,\"flush_time\":100}", "[]"), GeofenceTestSupport.APP_ID);
		t.fix(10, 10);
		assertTrue(waitFor(5000, () -> R1GeofencePolicy.getInstance().getMaxBatchSize() == 2));
		assertEquals(3, R1GeofencePolicy.getInstance().getMaxQueueSize());
		assertEquals(100, R1GeofencePolicy.getInstance().getFlushTime());
		assertEquals(600000, R1GeofencePolicy.getInstance().getPollFreq());

		for (int i = 1; i <= 6; i++) {
			Location l = new Location("gps");
			l.setLatitude(i);
			R1EventManager.getInstance().addEventToList("Locate", l);
		}
		R1NetworkManager.getInstance().processRequest();
		boolean allSent = waitFor(5000, () -> lats().contains(6.0));
		Set<Double> lats = lats();
		assertTrue(lats.toString(), allSent);
		assertFalse(lats.toString(), lats.contains(1.0) || lats.contains(2.0));
		assertTrue(lats.toString(), lats.contains(4.0) && lats.contains(5.0));
		for (String body : t.server.getBatches())
			assertTrue(body, new JSONObject(body).getJSONArray("events").length() <= 2);
	}

	private Set<Double> lats() throws Exception {
		Set<Double> lats = new HashSet<Double>();
		for (JSONObject e : t.sentEvents())
			lats.add(e.getDouble("lat"));
		return lats;
	}

	/** A reply that carries no regions, or a region that can't be read, does not stop the events that follow from being sent. */
	@Test
	public void replyWithoutRegionsKeepsBatching() throws Exception {
		t.start(writeData(null, null), GeofenceTestSupport.APP_ID);
		t.fix(10, 10);
		assertTrue(waitFor(5000, () -> t.server.getBatches().size() == 1));
		t.fix(11, 11);
		assertTrue(waitFor(5000, () -> t.server.getBatches().size() == 2));
		writeData(null, "[{\"id\":\"gf-untyped\"}]");
		t.fix(12, 12);
		assertTrue(waitFor(5000, () -> t.server.getBatches().size() == 3));
		t.fix(13, 13);
		assertTrue(waitFor(5000, () -> t.server.getBatches().size() == 4));
	}

	/** Regions missing from a reply are removed (geofences and beacons); the ones kept stay as they were. */
	@Test
	public void regionsMissingFromReplyAreRemoved() throws Exception {
		String policies = "{\"flush_time\":100}";
		t.start(writeData(policies, "[" + GeofenceSdkTest.SQUARE + "," + STATION + "," + GeofenceSdkTest.DOOR + "]"),
				GeofenceTestSupport.APP_ID);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		final ListenerActivity a = Robolectric.buildActivity(ListenerActivity.class).create().get();
		R1GeofenceSDKManager.getInstance().onStart(a);
		final R1GeofenceManager gm = R1GeofenceManager.getInstance();
		t.fix(48.5, 2.5);
		assertTrue(waitFor(5000, () -> gm.getR1Geofence("gf-station") != null && gm.getR1Geofence("bc-door") != null));
		R1Geofence square = gm.getR1Geofence("gf-square");

		writeData(policies, new JSONArray("[" + GeofenceSdkTest.SQUARE + "]").toString());
		t.fix(48.6, 2.6);
		assertTrue(waitFor(5000, () -> gm.getR1Geofence("gf-station") == null));
		assertNull(gm.getR1Geofence("bc-door"));
		assertTrue(gm.getBeaconList().isEmpty());
		assertTrue(BeaconManager.getInstanceForApplication(t.app).getMonitoredRegions().isEmpty());
		assertSame(square, gm.getR1Geofence("gf-square"));

		t.fix(48.8809, 2.3553); // inside the removed station
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(null, -60, GeofenceTestSupport.hex(GeofenceTestSupport.DOOR_ADVERT));
		assertTrue(waitFor(5000, () -> a.calls.contains("location 48.8809")));
		t.fix(48.8566, 2.3522); // inside the kept square
		assertTrue(waitFor(5000, () -> a.calls.contains("enter gf-square")));
		assertFalse(a.calls.toString(), a.calls.contains("enter gf-station") || a.calls.contains("enter bc-door"));
	}

	/** A reply that drops a region while the app is in the background (client disconnected) removes it at once. */
	@Test
	public void regionsDroppedInTheBackgroundAreRemoved() throws Exception {
		t.start(null, GeofenceTestSupport.APP_ID);
		final ListenerActivity a = Robolectric.buildActivity(ListenerActivity.class).create().get();
		R1GeofenceSDKManager.getInstance().onStart(a);
		GeofenceTestSupport.seedRegions("[" + STATION + "]");
		R1GeofenceSDKManager.getInstance().onStop(a);
		GeofenceTestSupport.seedRegions("[]");
		t.fix(48.8809, 2.3553); // inside the dropped station
		assertTrue(waitFor(5000, () -> a.calls.contains("location 48.8809")));
		assertFalse(a.calls.toString(), a.calls.contains("enter null"));
	}
}
