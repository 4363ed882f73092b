/*
 * Callback through which the SDK hands each R1LogEvent to a listener.
 */
package com.valdedex.geofence_sdk.log;

public interface R1EventLogListener {
	
	public void onLogEventReceived(R1LogEvent log);

}
