package com.obvizo.v2.models;

import android.os.Parcel;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An event: a map point with a start "date" and an "endDate", both strings in DATE_FORMAT
 * (e.g. "2090-06-01T20:00:00+0000"). Events sort by start date.
 */
public class GBEvent extends GBMaps implements Comparable<GBEvent> {

	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	private String mDate;
	private String mEndDate;

	public GBEvent(JSONObject json) {
		super(json);
		mDate = json.optString("date");
		mEndDate = json.optString("endDate");
	}

	protected GBEvent(Parcel in) {
		super(in);
		mDate = in.readString();
		mEndDate = in.readString();
	}

	public String getDate() {
		return mDate;
	}

	public String getEndDate() {
		return mEndDate;
	}

	/** The given date string as a Date; one that does not parse gives the epoch. */
	public Date getDateObject(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return new Date(0);
		}
	}

	@Override
	public int compareTo(GBEvent another) {
		return getDateObject(mDate).compareTo(another.getDateObject(another.getDate()));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mDate);
		dest.writeString(mEndDate);
	}

	public static final Creator<GBEvent> CREATOR = new Creator<GBEvent>() {
		public GBEvent createFromParcel(Parcel in) {
			return new GBEvent(in);
		}

		public GBEvent[] newArray(int size) {
			return new GBEvent[size];
		}
	};
}
