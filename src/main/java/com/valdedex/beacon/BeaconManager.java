package com.valdedex.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Scans for iBeacon adverts with the Bluetooth LE scan while a consumer is bound and tells the
 * monitor notifier when a monitored region is entered or left. All state is kept on the main
 * looper: adverts arriving on the scan thread are posted there.
 */
public class BeaconManager {
	private static final String TAG = "BeaconManager";
	/** A region is left when none of its beacons has been seen for this long. */
	static final long EXIT_TIMEOUT_MILLIS = 10000;
	static final long FOREGROUND_CHECK_MILLIS = 1000;
	static final long BACKGROUND_CHECK_MILLIS = 10000;

	private static BeaconManager client;

	private Context context;
	private final ArrayList<BeaconConsumer> consumers = new ArrayList<BeaconConsumer>();
	private final ArrayList<Region> monitoredRegions = new ArrayList<Region>();
	/** Regions currently entered, with the time their last beacon was seen. */
	private final HashMap<Region, Long> lastSeen = new HashMap<Region, Long>();
	private MonitorNotifier monitorNotifier;
	private boolean backgroundMode;
	private boolean scanning;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Beacon beacon = parseBeacon(scanRecord, rssi);
					if (beacon != null) {
						onBeaconSeen(beacon);
					}
				}
			});
		}
	};

	private final Runnable checkExits = new Runnable() {
		@Override
		public void run() {
			startScan();
			long now = SystemClock.elapsedRealtime();
			for (Region region : new ArrayList<Region>(lastSeen.keySet())) {
				if (!monitoredRegions.contains(region)) {
					lastSeen.remove(region);
				} else if (now - lastSeen.get(region) >= EXIT_TIMEOUT_MILLIS) {
					lastSeen.remove(region);
					if (monitorNotifier != null) {
						monitorNotifier.didExitRegion(region);
						monitorNotifier.didDetermineStateForRegion(0, region);
					}
				}
			}
			handler.postDelayed(this, backgroundMode ? BACKGROUND_CHECK_MILLIS : FOREGROUND_CHECK_MILLIS);
		}
	};

	public static synchronized BeaconManager getInstanceForApplication(Context context) {
		if (client == null) {
			client = new BeaconManager(context.getApplicationContext());
		}
		return client;
	}

	private BeaconManager(Context context) {
		this.context = context;
	}

	/**
	 * Starts the scan for the first consumer and tells a newly bound consumer it is connected.
	 */
	public void bind(BeaconConsumer consumer) {
		if (consumers.contains(consumer)) {
			return;
		}
		consumers.add(consumer);
		if (consumers.size() == 1) {
			handler.removeCallbacks(checkExits);
			checkExits.run();
		}
		consumer.onIBeaconServiceConnect();
	}

	public boolean isBound(BeaconConsumer consumer) {
		return consumers.contains(consumer);
	}

	/**
	 * Stops the scan when the last consumer leaves; monitored regions are kept.
	 */
	public void unBind(BeaconConsumer consumer) {
		if (consumers.remove(consumer) && consumers.isEmpty()) {
			handler.removeCallbacks(checkExits);
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (scanning && adapter != null) {
				adapter.stopLeScan(leScanCallback);
			}
			scanning = false;
		}
	}

	/**
	 * @return whether Bluetooth is on
	 */
	public boolean checkAvailability() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public boolean isDeviceSupported() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * In background mode exits are checked less often.
	 */
	public void setBackgroundMode(BeaconConsumer consumer, boolean backgroundMode) {
		this.backgroundMode = backgroundMode;
	}

	public void setMonitorNotifier(MonitorNotifier notifier) {
		monitorNotifier = notifier;
	}

	public Collection<Region> getMonitoredRegions() {
		return new ArrayList<Region>(monitoredRegions);
	}

	public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		if (!monitoredRegions.contains(region)) {
			monitoredRegions.add(region);
		}
	}

	public void removeAllMonitoredRegions() throws RemoteException {
		// A region monitored again before the next check keeps its state: no second enter.
		monitoredRegions.clear();
	}

	/**
	 * Starts the LE scan if it is not running; retried on every check, so a scan refused while
	 * Bluetooth was off starts once it is on.
	 */
	private void startScan() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!scanning && adapter != null) {
			scanning = adapter.startLeScan(leScanCallback);
		}
	}

	private void onBeaconSeen(Beacon beacon) {
		long now = SystemClock.elapsedRealtime();
		for (Region region : new ArrayList<Region>(monitoredRegions)) {
			if (region.matchesBeacon(beacon)) {
				boolean entered = lastSeen.put(region, now) == null;
				if (entered && monitorNotifier != null) {
					monitorNotifier.didEnterRegion(region);
					monitorNotifier.didDetermineStateForRegion(1, region);
				}
			}
		}
	}

	/**
	 * Finds the iBeacon manufacturer data (0x4C 0x00 0x02 0x15, then a 16-byte proximity uuid,
	 * 2-byte major, 2-byte minor and 1-byte tx power) in a scan record.
	 * @return the beacon, or null when the record holds no iBeacon advert
	 */
	static Beacon parseBeacon(byte[] scanRecord, int rssi) {
		if (scanRecord == null) {
			return null;
		}
		for (int i = 0; i + 25 <= scanRecord.length; i++) {
			if ((scanRecord[i] & 0xff) == 0x4c && scanRecord[i + 1] == 0x00 && scanRecord[i + 2] == 0x02
					&& scanRecord[i + 3] == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for (int j = 0; j < 16; j++) {
					if (j == 4 || j == 6 || j == 8 || j == 10) {
						uuid.append('-');
					}
					uuid.append(String.format("%02x", scanRecord[i + 4 + j] & 0xff));
				}
				int major = ((scanRecord[i + 20] & 0xff) << 8) | (scanRecord[i + 21] & 0xff);
				int minor = ((scanRecord[i + 22] & 0xff) << 8) | (scanRecord[i + 23] & 0xff);
				Beacon beacon = new Beacon(uuid.toString(), major, minor);
				Log.d(TAG, "Beacon seen " + beacon);
				return beacon;
			}
		}
		return null;
	}
}
