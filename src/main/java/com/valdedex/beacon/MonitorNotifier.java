package com.valdedex.beacon;

/**
 * Told when a monitored region's beacons are first seen and when none has been seen for a while.
 */
public interface MonitorNotifier {
	void didEnterRegion(Region region);

	void didExitRegion(Region region);

	/**
	 * @param state 1 when inside the region, 0 when outside
	 */
	void didDetermineStateForRegion(int state, Region region);
}
