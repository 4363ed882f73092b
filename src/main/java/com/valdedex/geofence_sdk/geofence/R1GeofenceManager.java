package com.valdedex.geofence_sdk.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.R1LocalCache;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the regions of the last batch reply, also in the SDK's shared preferences for a new process.
 * Circular geofences are registered with the location client (connecting it when it is not), beacon
 * regions are monitored through R1BeaconManager, and regions missing from a reply are removed.
 * Changes are applied on the main looper, where the transition callbacks run too.
 */
public class R1GeofenceManager implements LocationClient.OnAddGeofencesResultListener, LocationClient.OnRemoveGeofencesResultListener {

	private static R1GeofenceManager sInstance;
	private static OutputLogger logger = new OutputLogger(R1GeofenceManager.class.getName());
	private static final String KEY_REGIONS = "com.valdedex.geofence_sdk.KEY_REGIONS";
	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private HashMap<String, R1Geofence> mGeofences = new HashMap<String, R1Geofence>();
	private ArrayList<R1Geofence> mBeaconList = new ArrayList<R1Geofence>();
	/** Circular geofences not yet handed to the location client, and ids still to remove from it. */
	private ArrayList<R1Geofence> mGeofencesToAdd = new ArrayList<R1Geofence>();
	private ArrayList<String> mIdsToRemove = new ArrayList<String>();

	public static synchronized R1GeofenceManager getInstance() {
		if (sInstance == null)
			sInstance = new R1GeofenceManager();
		return sInstance;
	}

	private R1GeofenceManager() {
	}

	/**
	 * Applies the regions of the last reply at once, so that a transition of a region that the
	 * location client still watches finds it in a new process.
	 */
	public void initGeofenceManager(Context context) {
		mContext = context;
		String regions = R1LocalCache.getInstance().getSharedPrefInstance().getString(KEY_REGIONS, null);
		try {
			if (regions != null)
				applyGeofences(parse(new JSONArray(regions)));
		} catch (JSONException e) {
			logger.error("Stored regions unreadable " + e);
		}
	}

	/**
	 * @param regions - the "regions" array of a batch reply: objects with "id", "type" ("Beacon" or
	 * any other for a circular geofence), "name", "lat", "lng", "radius" and for beacons "uuid",
	 * "major", "minor"
	 */
	public void updateGeofencesFromResponse(JSONArray regions) throws RemoteException, JSONException {
		final ArrayList<R1Geofence> received = parse(regions);
		if (R1LocalCache.getInstance().getSharedPrefInstance() != null)
			R1LocalCache.getInstance().getSharedPrefInstance().edit().putString(KEY_REGIONS, regions.toString()).commit();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				applyGeofences(received);
			}
		});
	}

	private static ArrayList<R1Geofence> parse(JSONArray regions) throws JSONException {
		ArrayList<R1Geofence> received = new ArrayList<R1Geofence>();
		for (int i = 0; i < regions.length(); i++) {
			JSONObject r = regions.getJSONObject(i);
			received.add(new R1Geofence(r.getString("id"), r.optDouble("lat"), r.optDouble("lng"), (float) r.optDouble("radius"),
					r.getString("type"), r.optString("uuid", null), r.optString("minor", null), r.optString("major", null), r.optString("name", null)));
		}
		return received;
	}

	private synchronized void applyGeofences(ArrayList<R1Geofence> received) {
		for (R1Geofence geofence : mGeofences.values())
			geofence.setDirty(true);
		for (R1Geofence geofence : received) {
			R1Geofence known = mGeofences.get(geofence.getId());
			if (known != null)
				known.setDirty(false);
			else {
				mGeofences.put(geofence.getId(), geofence);
				if ("Beacon".equals(geofence.getType()))
					mBeaconList.add(geofence);
				else
					mGeofencesToAdd.add(geofence);
			}
		}
		boolean beaconRemoved = false;
		Iterator<R1Geofence> iter = mGeofences.values().iterator();
		while (iter.hasNext()) {
			R1Geofence geofence = iter.next();
			if (geofence.isDirty()) {
				iter.remove();
				if (mBeaconList.remove(geofence))
					beaconRemoved = true;
				else if (!mGeofencesToAdd.remove(geofence))
					mIdsToRemove.add(geofence.getId());
			}
		}
		if (beaconRemoved) {
			// Monitoring has no per-region stop: start again with the regions that are left
			R1BeaconManager.getInstance().removeAllDevicesFromMonitor();
			for (R1Geofence beacon : mBeaconList)
				beacon.getRegion().setMonitored(false);
		}
		syncLocationClient();
		if (!mBeaconList.isEmpty()) {
			if (R1BeaconManager.getInstance().isBound())
				R1BeaconManager.getInstance().monitorBeaconList(getBeaconList());
			else
				R1BeaconManager.getInstance().bindConsumer();
		}
	}

	/**
	 * Hands pending additions and removals to the location client. A disconnected client is
	 * connected first; once connected it calls this again.
	 */
	synchronized void syncLocationClient() {
		if (!R1LocationClient.getInstance().isLocationClientConnected()) {
			if (!mIdsToRemove.isEmpty() || !mGeofencesToAdd.isEmpty())
				R1LocationClient.getInstance().startPeriodicUpdates();
			return;
		}
		LocationClient client = R1LocationClient.getInstance().getLocationClient();
		if (!mIdsToRemove.isEmpty()) {
			client.removeGeofences(new ArrayList<String>(mIdsToRemove), this);
			mIdsToRemove.clear();
		}
		if (!mGeofencesToAdd.isEmpty()) {
			ArrayList<Geofence> geofences = new ArrayList<Geofence>();
			for (R1Geofence geofence : mGeofencesToAdd)
				geofences.add(geofence.toGeofence());
			mGeofencesToAdd.clear();
			Intent intent = new Intent("com.valdedex.geofence_sdk.geofence.ACTION_RECEIVE_GEOFENCE");
			client.addGeofences(geofences, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), this);
		}
	}

	/**
	 * @return a copy of the beacon regions
	 */
	public synchronized ArrayList<R1Geofence> getBeaconList() {
		return new ArrayList<R1Geofence>(mBeaconList);
	}

	public synchronized R1Geofence getR1Geofence(String id) {
		return mGeofences.get(id);
	}

	/**
	 * Forgets every region, also the stored ones, and removes the circular geofences from the
	 * location client.
	 */
	public synchronized void cleanup() {
		if (R1LocalCache.getInstance().getSharedPrefInstance() != null)
			R1LocalCache.getInstance().getSharedPrefInstance().edit().remove(KEY_REGIONS).commit();
		for (R1Geofence geofence : mGeofences.values())
			if (!mBeaconList.contains(geofence) && !mGeofencesToAdd.contains(geofence))
				mIdsToRemove.add(geofence.getId());
		mGeofences.clear();
		mBeaconList.clear();
		mGeofencesToAdd.clear();
		syncLocationClient();
	}

	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Registration", "Geofences Added " + statusCode, Arrays.toString(geofenceRequestIds)));
		ArrayList<R1Geofence> added = new ArrayList<R1Geofence>();
		for (String id : geofenceRequestIds)
			if (getR1Geofence(id) != null)
				added.add(getR1Geofence(id));
		if (statusCode == LocationStatusCodes.SUCCESS && R1GeofenceSDKManager.getInstance().getR1GeofenceListener() != null)
			R1GeofenceSDKManager.getInstance().getR1GeofenceListener().onR1GeofencesAdded(added);
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
		logger.info("Geofences removed " + statusCode + " " + Arrays.toString(geofenceRequestIds));
	}
}
