/*
 * Adds a latitude and a longitude to an item. They are read from JSON with 0 for missing or
 * non-numeric values and kept in the Parcel right after GBItem's fields.
 */
package com.obvizo.v2.models;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * An item that is a point on the map ("latitude", "longitude").
 */
public class GBMaps extends GBItem {

	private double mLatitude;
	private double mLongitude;

	public GBMaps(JSONObject json) {
		super(json);
		mLatitude = json.optDouble("latitude", 0);
		mLongitude = json.optDouble("longitude", 0);
	}

	protected GBMaps(Parcel in) {
		// The superclass reads its fields first, matching writeToParcel, which writes them before
		// the coordinates.
		super(in);
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
	}

	/**
	 * Its own CREATOR, so a GBMaps read back from a Parcel is rebuilt as a GBMaps and not as a
	 * GBItem.
	 */
	public static final Creator<GBMaps> CREATOR = new Creator<GBMaps>() {
		public GBMaps createFromParcel(Parcel in) {
			return new GBMaps(in);
		}

		public GBMaps[] newArray(int size) {
			return new GBMaps[size];
		}
	};
}
