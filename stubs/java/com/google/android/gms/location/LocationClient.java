// Stand-in for Google Play services' LocationClient (fused location and geofencing client):
// connects at once, sends the fixes of android.location.LocationManager (and nothing else) to the
// caller's PendingIntent, and watches those fixes itself to report geofence crossings through it.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
	/** Extra of a location update intent that holds the Location (the same key LocationManager uses). */
	public static final String KEY_LOCATION_CHANGED = LocationManager.KEY_LOCATION_CHANGED;

	private static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.ERROR_CODE";
	private static final String EXTRA_TRANSITION = "com.google.android.gms.location.TRANSITION";
	private static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.REQUEST_IDS";
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
			LocationManager.PASSIVE_PROVIDER };

	/** Every geofence added through any client, by request id; also the lock for geofence state. */
	private static final Map<String, Geofence> sGeofences = new HashMap<String, Geofence>();
	/** The listener behind each location update PendingIntent; as with Play services, it outlives the client. */
	private static final Map<PendingIntent, android.location.LocationListener> sUpdates = new HashMap<PendingIntent, android.location.LocationListener>();

	private final Context mContext;
	private final LocationManager mLocationManager;
	private final ConnectionCallbacks mCallbacks;
	private boolean mConnected;
	private final Map<String, Watch> mWatches = new LinkedHashMap<String, Watch>();
	private final List<android.location.LocationListener> mWatchers = new ArrayList<android.location.LocationListener>();

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);
	}

	/** A geofence being watched: where crossings go, when it expires, and whether the last fix was inside (null before the first). */
	private static class Watch {
		final Geofence fence;
		final PendingIntent intent;
		final long expiresAt;
		Boolean inside;

		Watch(Geofence fence, PendingIntent intent) {
			this.fence = fence;
			this.intent = intent;
			expiresAt = fence.expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.expirationDuration;
		}
	}

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mCallbacks = connectionCallbacks;
	}

	/** Connects at once and reports onConnected(null) to the callbacks. */
	public void connect() {
		mConnected = true;
		if (mCallbacks != null)
			mCallbacks.onConnected(null);
	}

	/** PendingIntent updates and geofences stay, as with Play services. */
	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** The newest last known fix of the enabled gps, network and passive providers, or null. */
	public Location getLastLocation() {
		Location best = null;
		for (String provider : enabledProviders()) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		return best;
	}

	/** Fixes, and only fixes, are sent with the Location under KEY_LOCATION_CHANGED. */
	public void requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {
		String provider = providerFor(request);
		if (provider == null)
			return;
		removeLocationUpdates(callbackIntent);
		android.location.LocationListener l = new Fixes() {
			public void onLocationChanged(Location location) {
				try {
					callbackIntent.send(mContext, 0, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
				} catch (PendingIntent.CanceledException ex) {
					removeLocationUpdates(callbackIntent);
				}
			}
		};
		synchronized (sUpdates) {
			sUpdates.put(callbackIntent, l);
		}
		mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, l, Looper.getMainLooper());
	}

	public void removeLocationUpdates(PendingIntent callbackIntent) {
		android.location.LocationListener l;
		synchronized (sUpdates) {
			l = sUpdates.remove(callbackIntent);
		}
		if (l != null)
			mLocationManager.removeUpdates(l);
	}

	/**
	 * Watches the geofences; each crossing sends pendingIntent with extras that hasError,
	 * getGeofenceTransition and getTriggeringGeofences read. A geofence with a known request id
	 * replaces the old one.
	 */
	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {
		String[] ids = new String[geofences.size()];
		synchronized (sGeofences) {
			for (int i = 0; i < ids.length; i++) {
				Geofence fence = geofences.get(i);
				ids[i] = fence.getRequestId();
				sGeofences.put(ids[i], fence);
				mWatches.put(ids[i], new Watch(fence, pendingIntent));
			}
			updateWatchers();
		}
		if (listener != null)
			listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
	}

	public void removeGeofences(List<String> geofenceRequestIds, OnRemoveGeofencesResultListener listener) {
		synchronized (sGeofences) {
			for (String id : geofenceRequestIds) {
				sGeofences.remove(id);
				mWatches.remove(id);
			}
			updateWatchers();
		}
		if (listener != null)
			listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS,
					geofenceRequestIds.toArray(new String[geofenceRequestIds.size()]));
	}

	public static boolean hasError(Intent intent) {
		return intent.hasExtra(EXTRA_ERROR_CODE);
	}

	public static int getErrorCode(Intent intent) {
		return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
	}

	/** Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT, or -1 for an intent that is no geofence event. */
	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	/** The geofences that triggered the event, or null for an intent that is no geofence event. */
	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
		if (ids == null)
			return null;
		List<Geofence> fences = new ArrayList<Geofence>();
		synchronized (sGeofences) {
			for (String id : ids) {
				Geofence fence = sGeofences.get(id);
				fences.add(fence != null ? fence : new Geofence.Builder().setRequestId(id).build());
			}
		}
		return fences;
	}

	private List<String> enabledProviders() {
		List<String> enabled = new ArrayList<String>();
		for (String provider : PROVIDERS)
			if (mLocationManager.isProviderEnabled(provider))
				enabled.add(provider);
		return enabled;
	}

	/** gps first for high accuracy, network first for balanced and low power, passive alone for no power. */
	private String providerFor(LocationRequest request) {
		List<String> enabled = enabledProviders();
		if (request.getPriority() == LocationRequest.PRIORITY_NO_POWER)
			return enabled.contains(LocationManager.PASSIVE_PROVIDER) ? LocationManager.PASSIVE_PROVIDER : null;
		if (request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY && enabled.contains(LocationManager.NETWORK_PROVIDER))
			return LocationManager.NETWORK_PROVIDER;
		return enabled.isEmpty() ? null : enabled.get(0);
	}

	/** Listens on every enabled provider while geofences are watched. Called holding sGeofences. */
	private void updateWatchers() {
		if (mWatches.isEmpty()) {
			for (android.location.LocationListener l : mWatchers)
				mLocationManager.removeUpdates(l);
			mWatchers.clear();
		} else if (mWatchers.isEmpty()) {
			for (String provider : enabledProviders()) {
				android.location.LocationListener l = new Fixes() {
					public void onLocationChanged(Location location) {
						checkGeofences(location);
					}
				};
				mWatchers.add(l);
				mLocationManager.requestLocationUpdates(provider, 0, 0, l, Looper.getMainLooper());
			}
		}
	}

	/**
	 * Compares the fix with each geofence: a change of side, or a first fix inside, is a crossing,
	 * sent when the geofence's transition types include it. Expired geofences are dropped.
	 */
	private void checkGeofences(Location location) {
		Map<PendingIntent, List<String>> entered = new LinkedHashMap<PendingIntent, List<String>>();
		Map<PendingIntent, List<String>> exited = new LinkedHashMap<PendingIntent, List<String>>();
		float[] distance = new float[1];
		synchronized (sGeofences) {
			Iterator<Watch> it = mWatches.values().iterator();
			while (it.hasNext()) {
				Watch w = it.next();
				if (SystemClock.elapsedRealtime() > w.expiresAt) {
					it.remove();
					continue;
				}
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), w.fence.latitude, w.fence.longitude, distance);
				boolean inside = distance[0] <= w.fence.radius;
				if (w.inside == null ? inside : w.inside.booleanValue() != inside) {
					int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
					if ((w.fence.transitionTypes & transition) != 0) {
						Map<PendingIntent, List<String>> byIntent = inside ? entered : exited;
						if (!byIntent.containsKey(w.intent))
							byIntent.put(w.intent, new ArrayList<String>());
						byIntent.get(w.intent).add(w.fence.getRequestId());
					}
				}
				w.inside = Boolean.valueOf(inside);
			}
			updateWatchers();
		}
		send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
		send(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
	}

	/** A listener that takes fixes alone. */
	private abstract static class Fixes implements android.location.LocationListener {
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}

	private void send(Map<PendingIntent, List<String>> byIntent, int transition) {
		for (Map.Entry<PendingIntent, List<String>> e : byIntent.entrySet()) {
			Intent fillIn = new Intent();
			fillIn.putExtra(EXTRA_TRANSITION, transition);
			fillIn.putExtra(EXTRA_REQUEST_IDS, e.getValue().toArray(new String[e.getValue().size()]));
			try {
				e.getKey().send(mContext, 0, fillIn);
			} catch (PendingIntent.CanceledException ex) {
				// A cancelled PendingIntent gets nothing; its geofences stay until removed.
			}
		}
	}
}
