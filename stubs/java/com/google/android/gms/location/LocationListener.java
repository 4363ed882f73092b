// Stand-in for Google Play services' location LocationListener: receives location fixes from
// LocationClient.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
