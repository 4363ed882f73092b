package com.valdedex.beacon;

import android.content.Context;
import android.content.ServiceConnection;

/**
 * What binds to the BeaconManager; it is told when scanning is ready.
 */
public interface BeaconConsumer {
	void onIBeaconServiceConnect();

	Context getApplicationContext();

	void unbindService(ServiceConnection serviceConnection);
}
