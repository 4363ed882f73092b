// Stand-in for Google Play services' AdvertisingIdClient: one random advertising id per install,
// kept in SharedPreferences; ad tracking is never limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	private static final String PREFS = "com.google.android.gms.ads.identifier";
	private static final String KEY_ID = "advertising_id";

	/**
	 * Like Play services, refuses to run on the main thread (IllegalStateException).
	 */
	public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
			GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		// Ad tracking is always reported as not limited here, whereas Play services reports the
		// user's setting; the id is a random one kept in this app's preferences.
		return new Info(id, false);
	}

	public static final class Info {
		private final String mId;
		private final boolean mLimitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled) {
			mId = id;
			mLimitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTrackingEnabled;
		}
	}
}
