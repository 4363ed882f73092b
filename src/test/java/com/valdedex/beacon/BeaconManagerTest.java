/*
 * Feeds LE scan adverts, given as hex, to the BeaconManager's scan callback and records, in order,
 * the bind callback and the enter and exit events that the monitor notifier receives. Regions are
 * registered before bind, and adverts can only be sent between bind and unBind, because advert
 * uses the single scan callback that is registered in that window. Exits are driven by moving the
 * main looper's clock forward with later.
 */
package com.valdedex.beacon;

import static com.valdedex.geofence_sdk.GeofenceTestSupport.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Looper;

import com.valdedex.geofence_sdk.GeofenceTestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BeaconManager: iBeacon adverts from the LE scan against the monitored regions, enter and exit. */
@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {
	private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

	private final GeofenceTestSupport t = new GeofenceTestSupport();
	/**
	 * Every callback in the order it arrived: "connected", then "enter <id>" and "exit <id>".
	 */
	private final List<String> calls = new ArrayList<String>();
	private BeaconManager bm;
	private BluetoothAdapter adapter;
	/**
	 * The consumer records only the connect event. unbindService does nothing here.
	 */
	private final BeaconConsumer consumer = new BeaconConsumer() {
		public void onIBeaconServiceConnect() {
			calls.add("connected");
		}

		public Context getApplicationContext() {
			return t.app;
		}

		public void unbindService(ServiceConnection connection) {
		}
	};

	@Before
	public void setUp() throws Exception {
		t.start(null, null);
		adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is turned on before the manager is taken and bound.
		shadowOf(adapter).setEnabled(true);
		bm = BeaconManager.getInstanceForApplication(t.app);
		bm.setMonitorNotifier(new MonitorNotifier() {
			public void didEnterRegion(Region region) {
				calls.add("enter " + region.getUniqueId());
			}

			public void didExitRegion(Region region) {
				calls.add("exit " + region.getUniqueId());
			}

			public void didDetermineStateForRegion(int state, Region region) {
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		bm.unBind(consumer);
		t.stop();
	}

	private void advert(String hex) {
		// getSingleLeScanCallback expects exactly one registered callback, so this fails outside
		// bind and unBind. A null hex sends a null scan record, with the signal strength fixed at
		// -60.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(null, -60, hex == null ? null : hex(hex));
		GeofenceTestSupport.idle();
	}

	private void later(int seconds) {
		// Moves the main looper's clock forward by that many seconds, running any delayed tasks
		// that fall due, such as exit timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Enter once per matching region (uuid in any case, null fields match all); exit 10 s after the last advert. */
	@Test
	public void enterOnceThenExitAfterSilence() throws Exception {
		// The door advert must match door (1, 2) and any, and must miss minor3, major2 and other,
		// which has a different last UUID digit.
		bm.startMonitoringBeaconsInRegion(new Region("door", UUID, 1, 2));
		bm.startMonitoringBeaconsInRegion(new Region("any", null, null, null));
		bm.startMonitoringBeaconsInRegion(new Region("minor3", UUID, 1, 3));
		bm.startMonitoringBeaconsInRegion(new Region("major2", UUID, 2, null));
		bm.startMonitoringBeaconsInRegion(new Region("other", "e2c56db5-dffb-48d2-b060-d0f5a71096e1", null, null));
		bm.bind(consumer);
		// bind reports the connection once, before any advert is sent.
		assertEquals(Arrays.asList("connected"), calls);
		calls.clear();
		advert(GeofenceTestSupport.DOOR_ADVERT);
		assertEquals(Arrays.asList("enter door", "enter any"), calls);
		later(6);
		// Timeline: enter at 0 s, seen again at 6 s, and at 12 s only 6 s have passed since the
		// last advert, so there is no exit. At 17 s, 11 s have passed, which is more than 10, so
		// both regions exit.
		advert(GeofenceTestSupport.DOOR_ADVERT);
		later(6);
		assertEquals(2, calls.size()); // seen again: still inside
		later(5);
		assertEquals(Arrays.asList("enter door", "enter any", "exit door", "exit any"), calls);
		advert(GeofenceTestSupport.DOOR_ADVERT);
		// Two new enter events, for door and any, bring the count to 6.
		assertEquals(6, calls.size()); // entered again
		// monitoring started again (a reply dropped another region): no second enter for "door"
		bm.removeAllMonitoredRegions();
		bm.startMonitoringBeaconsInRegion(new Region("door", UUID, 1, 2));
		advert(GeofenceTestSupport.DOOR_ADVERT);
		later(2);
		// The count stays at 6, so within these 2 s there is neither a new enter for door nor an
		// exit for the dropped any region.
		assertEquals(6, calls.size());

		bm.unBind(consumer);
		// unBind removes the scan callback.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	/** The iBeacon data is found after other AD structures; major and minor are unsigned; other adverts are ignored. */
	@Test
	public void advertParsing() throws Exception {
		// Major 65534 and minor 32769 are both above 32767, so they would only match if the two
		// fields are read as unsigned values.
		bm.startMonitoringBeaconsInRegion(new Region("big", "01020304-0506-0708-090a-0b0c0d0e0f10", 65534, 32769));
		bm.bind(consumer);
		calls.clear();
		String body = "0102030405060708090A0B0C0D0E0F10FFFE8001C5";
		advert(null);
		advert("0201061AFF4C000210" + body); // not an iBeacon
		advert("0201061AFF4C000215" + body.substring(0, body.length() - 2)); // cut short
		// Neither a null record, nor an advert of the wrong kind, nor one that is cut short
		// produces an event.
		assertTrue(calls.isEmpty());
		advert("020106051234567890" + "1AFF4C000215" + body);
		assertEquals(Arrays.asList("enter big"), calls);
	}
}
