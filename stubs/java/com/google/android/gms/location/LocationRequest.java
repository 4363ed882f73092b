// Stand-in for Google Play services' LocationRequest: priority and interval of location updates,
// with Play services' defaults (balanced power, one hour).
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_NO_POWER = 105;

	private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
	private final long mInterval = 60 * 60 * 1000;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public int getPriority() {
		return mPriority;
	}

	public long getInterval() {
		return mInterval;
	}
}
