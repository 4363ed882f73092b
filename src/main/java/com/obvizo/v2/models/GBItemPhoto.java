package com.obvizo.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A photo of an item: its id (the id of its img tag in the content) and its URL.
 */
public class GBItemPhoto implements Parcelable {

	private String mId;
	private String mUrl;

	public GBItemPhoto(JSONObject json) {
		mId = json.optString("id");
		mUrl = json.optString("url");
	}

	protected GBItemPhoto(Parcel in) {
		mId = in.readString();
		mUrl = in.readString();
	}

	public String getId() {
		return mId;
	}

	public String getUrl() {
		return mUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mUrl);
	}

	public static final Creator<GBItemPhoto> CREATOR = new Creator<GBItemPhoto>() {
		public GBItemPhoto createFromParcel(Parcel in) {
			return new GBItemPhoto(in);
		}

		public GBItemPhoto[] newArray(int size) {
			return new GBItemPhoto[size];
		}
	};
}
