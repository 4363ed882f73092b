/*
 * Keeps one process-wide location tracker. It asks the platform LocationManager for GPS and/or
 * network updates and filters each fix through checkNewLocation, so only a newer or more accurate
 * fix replaces lastLocation. Accepted fixes go to the callback given to getLocation.
 * updateLocation wires that callback to setLastLocation, which saves the fix as the "location" row
 * of the parameters table. init disables location when neither coarse nor fine permission is
 * granted. locationUpdateStarted gates both startUpdates and the delayed network request, and
 * stopUpdates clears it.
 */
package com.valdedex.emitter.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.push.R1Push;

public class LocationHelper {
    private static LocationHelper locationHelper = new LocationHelper();
    private Context applicationContext;
    private boolean locationUpdateStarted;

    /**
     * interface for reporting location results
     * 
     * @see LocationResult#gotLocation(Location)
     */
    public static interface LocationResult {
        /**
         * Callback for reporting updated location
         */
        void gotLocation(Location location);
    }

    private Location lastLocation;
    private boolean inited;
    private boolean locationDisabled;
    private LocationResult resultCallback;

    /**
     * 120,000 ms. Fixes further apart in time than this are judged by age alone, and accuracy is
     * not compared.
     */
    private static final long TWO_MINUTES = 1000 * 60 * 2;

    private LocationManager lm;

    /**
     * gpsEnabled and networkEnabled are shared by isLocationAvailable and getLocation, and each
     * call overwrites them. A provider check that throws keeps the previous value.
     */
    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    private long lastLocationUpdate;

    private final String PERMISSION_COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    private final String PERMISSION_FINE = "android.permission.ACCESS_FINE_LOCATION";

    private LocationHelper() {
    }

    /**
     * Each non-null context replaces the stored application context, and init runs on every call
     * until isInited returns true.
     */
    public static LocationHelper getLocationHelper(Context context) {
        if (context != null && locationHelper != null) {
            locationHelper.applicationContext = context.getApplicationContext();
        }
        if (locationHelper != null && !locationHelper.isInited()) {
            locationHelper.init(locationHelper.applicationContext);
        }
        return locationHelper;
    }

    public boolean isLocationAvailable(Context context) {
        boolean result = false;
        // Once init has found no location permission, this returns false without querying any
        // provider. Otherwise either enabled provider makes it true.
        if (!locationDisabled) {
            // lm is created on first use and reused by every later call and by stopUpdates.
            if (lm == null)
                lm = (LocationManager)
                        context.getSystemService(Context.LOCATION_SERVICE);
            try {
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {}
            try {
                networkEnabled = lm
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {}
            result = gpsEnabled || networkEnabled;
        }
        return result;
    }

    public void stopUpdates() {
        // removeUpdates is called for both listeners whether or not each was registered. While lm
        // is still null, nothing is removed and only the flag is cleared.
        if (lm != null) {
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);
        }
        locationUpdateStarted = false;
    }

    public boolean getLocation(final Context context, LocationResult result) {
        boolean res = true;
        // The callback is replaced before any check, even on a call that ends up requesting
        // nothing. res starts true, so the method returns true when location is unavailable and
        // false only when neither provider passes the checks below.
        resultCallback = result;
        if (isLocationAvailable(context)) {
            if (lm == null)
                lm = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
            // GPS is asked only when the preference allows it and fine location is granted;
            // otherwise only the network provider, which coarse location covers, is used.
            if (LocationPreferences.getLocationPreferences(context).isEnableGPSLocation()
                    && context.checkCallingOrSelfPermission(PERMISSION_FINE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {}
            } else {
                gpsEnabled = false;
            }
            try {
                networkEnabled = lm
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {}
            if (!gpsEnabled && !networkEnabled) {
                res = false;
            } else {
                int delay = 0;
                if (gpsEnabled) {
                    // The timeout preference is in seconds, so the default of 600 asks for a
                    // minimum interval of 600,000 ms with a minimum distance of 100.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            LocationPreferences.getLocationPreferences(context)
                                    .getUpdateLocationTimeout() * 1000L, LocationPreferences
                                    .getLocationPreferences(context)
                                    .getUpdateLocationDistance(),
                            locationListenerGps);
                    // When GPS was requested, the network request waits 10,000 ms; with only the
                    // network provider it is scheduled with delay 0.
                    delay = 10000;
                }
                if (networkEnabled) {
                    R1Push.getInstance(context).delay(new Runnable() {

                        @Override
                        public void run() {
                            // Skipped when stopUpdates ran during the delay.
                            if (locationUpdateStarted)
                                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                        LocationPreferences
                                                .getLocationPreferences(context)
                                                .getUpdateLocationTimeout() * 1000L,
                                        LocationPreferences.getLocationPreferences(
                                                context).getUpdateLocationDistance(),
                                        locationListenerNetwork);
                        }
                    }, delay);
                }
            }
        }
        return res;
    }

    private boolean checkNewLocation(Location loc) {
        boolean result;
        // Once lastLocation is set, loc must be non-null, since its time and accuracy are read
        // directly.
        if (lastLocation == null) {
            if (loc != null) {
                lastLocation = loc;
                result = true;
            } else {
                result = false;
            }
        } else {
            boolean isSignificantlyNewer = loc.getTime() - lastLocation.getTime() > TWO_MINUTES;
            boolean isSignificantlyOlder = loc.getTime() - lastLocation.getTime() < -TWO_MINUTES;
            boolean isNewer = loc.getTime() - lastLocation.getTime() > 0;

            // Worked example with a last fix at time 0 and accuracy 20: a fix 60 s later with
            // accuracy 150 has a delta of 130, which is newer and within 200, so it is kept. The
            // same fix with accuracy 300 has a delta of 280 and is rejected. A fix 3 minutes older
            // is rejected outright.
            if (isSignificantlyNewer) {
                lastLocation = loc;
                result = true;
            } else if (isSignificantlyOlder) {
                result = false;
            } else {
                // The float difference is truncated to int, so a difference below 1, such as 0.5,
                // counts as neither more nor less accurate.
                int accuracyDelta = (int) (loc.getAccuracy() - lastLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                // A more accurate fix is kept even if it is older. A newer fix is kept unless it
                // is more than 200 less accurate. A fix with equal time and equal accuracy is
                // rejected.
                if (isMoreAccurate) {
                    lastLocation = loc;
                    result = true;
                } else if (isNewer && !isLessAccurate) {
                    lastLocation = loc;
                    result = true;
                } else if (isNewer && !isSignificantlyLessAccurate) {
                    lastLocation = loc;
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * The first context is kept. locationDisabled is only ever set to true here, so a later init
     * does not re-enable location. inited becomes true even when location is disabled.
     */
    public void init(Context context) {
        if (applicationContext == null)
            applicationContext = context.getApplicationContext();
        int coarsePermissionStatus = context.checkCallingOrSelfPermission(PERMISSION_COARSE);
        int finePermissionStatus = context.checkCallingOrSelfPermission(PERMISSION_FINE);
        if (coarsePermissionStatus != PackageManager.PERMISSION_GRANTED
                && finePermissionStatus != PackageManager.PERMISSION_GRANTED) {
            locationDisabled = true;
        }
        inited = true;
    }

    /**
     * The fix is stored directly without passing through checkNewLocation. The existing "location"
     * row is looked up first so that it is updated instead of duplicated. The value is
     * "longitude,latitude", and marking it changed lets the parameter listeners fire when they are
     * enabled.
     */
    public synchronized void setLastLocation(Location loc) {
        lastLocation = loc;
        R1PushDBParameter param = R1PushDBParameter
                .getMobileConnectDBParameter(
                        R1PushDBHelper.getDBHelper(applicationContext),
                        "parameter_name=?", new String[]{"location"}, 0);
        if (param == null)
            param = new R1PushDBParameter();
        param.setParameterName("location");
        param.setParameterValue(loc.getLongitude() + ","
                + loc.getLatitude());
        param.setChanged(true);
        param.insertOrUpdate(R1PushDBHelper
                .getDBHelper(applicationContext));
    }

    /**
     * Both listeners share checkNewLocation and lastLocation, so GPS and network fixes compete
     * under the same age and accuracy rules.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (checkNewLocation(location)) {
                lastLocationUpdate = System.currentTimeMillis();
                if (resultCallback != null && location != null)
                    resultCallback.gotLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            if (LocationManager.GPS_PROVIDER.equals(provider) && status != LocationProvider.AVAILABLE) {
            }
        }
    };

    private final LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (checkNewLocation(location)) {
                lastLocationUpdate = System.currentTimeMillis();
                if (resultCallback != null && location != null)
                    resultCallback.gotLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {

        }
    };

    /**
     * This is the callback used by updateLocation; it forwards each non-null accepted fix to
     * setLastLocation, so the fix ends up in the parameters table.
     */
    private LocationResult locationResult = new LocationResult() {

        @Override
        public void gotLocation(Location location) {
            if (location != null) {
                try {
                    setLastLocation(location);
                } catch (Exception ex) {

                }
            }
        }
    };

    public void updateLocation() {
        // Uses the stored application context, so getLocationHelper or init must have stored one
        // before this runs.
        getLocation(applicationContext, locationResult);
    }

    public void startUpdates(Context ctx) {
        // Does nothing after LocationPreferences.stopAll, or while updates are marked started. The
        // flag is set after R1Push is asked to start and stays set until stopUpdates or
        // resetUpdateStarted clears it.
        if (LocationPreferences.getLocationPreferences(ctx).isSDKLocationOn()) {
            if (ctx != null && !locationUpdateStarted) {
                if (!isInited()) {
                    init(ctx);
                }
                R1Push.getInstance(ctx).startUpdateLocations(ctx);
                locationUpdateStarted = true;
            }
        }
    }

    public void resetUpdateStarted() {
        locationUpdateStarted = false;
    }

    public boolean isInited() {
        return inited;
    }

    public boolean isLocationUpdateStarted() {
        return locationUpdateStarted;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
