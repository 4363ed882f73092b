// Stand-in for Google Play services' Geofence: a circular region watched by LocationClient, made
// with Geofence.Builder.
package com.google.android.gms.location;

public class Geofence {
	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final long NEVER_EXPIRE = -1;

	final String requestId;
	final double latitude;
	final double longitude;
	final float radius;
	final long expirationDuration;
	final int transitionTypes;

	private Geofence(Builder b) {
		requestId = b.mRequestId;
		latitude = b.mLatitude;
		longitude = b.mLongitude;
		radius = b.mRadius;
		expirationDuration = b.mExpirationDuration;
		transitionTypes = b.mTransitionTypes;
	}

	public String getRequestId() {
		return requestId;
	}

	public static final class Builder {
		private String mRequestId;
		private double mLatitude;
		private double mLongitude;
		private float mRadius;
		private long mExpirationDuration = NEVER_EXPIRE;
		private int mTransitionTypes;

		public Builder setRequestId(String requestId) {
			mRequestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			mLatitude = latitude;
			mLongitude = longitude;
			mRadius = radius;
			return this;
		}

		/** Milliseconds from when the geofence is added; NEVER_EXPIRE (any negative value) for never. */
		public Builder setExpirationDuration(long durationMillis) {
			mExpirationDuration = durationMillis;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			mTransitionTypes = transitionTypes;
			return this;
		}

		/**
		 * Nothing is checked here, whereas Play services' Builder throws IllegalArgumentException
		 * when the request id, region or transition types are unset.
		 */
		public Geofence build() {
			return new Geofence(this);
		}
	}
}
