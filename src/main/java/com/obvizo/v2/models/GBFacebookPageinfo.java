/*
 * Holds the Facebook page details parsed from a JSON object and carries them through a Parcel. The
 * JSON constructor falls back to "" for missing strings and to 0 for a missing likes count.
 * writeToParcel and the Parcel constructor must keep the same field order (name, category, about,
 * picture URL, likes), because the Parcel holds no keys.
 */
package com.obvizo.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * What the Facebook list shows of the page above its posts: name, category, about text, picture URL,
 * likes count (the "infos" object of the content server's reply).
 */
public class GBFacebookPageinfo implements Parcelable {

	private String mName;
	private String mCategory;
	private String mAbout;
	private String mPictureUrl;
	private int mLikes;

	public GBFacebookPageinfo(JSONObject json) {
		mName = json.optString("name");
		mCategory = json.optString("category");
		mAbout = json.optString("about");
		// The JSON key is "picture".
		mPictureUrl = json.optString("picture");
		mLikes = json.optInt("likes");
	}

	protected GBFacebookPageinfo(Parcel in) {
		mName = in.readString();
		mCategory = in.readString();
		mAbout = in.readString();
		mPictureUrl = in.readString();
		mLikes = in.readInt();
	}

	public String getName() {
		return mName;
	}

	public String getCategory() {
		return mCategory;
	}

	public String getAbout() {
		return mAbout;
	}

	public String getPictureUrl() {
		return mPictureUrl;
	}

	public int getLikes() {
		return mLikes;
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so there are no content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mCategory);
		dest.writeString(mAbout);
		dest.writeString(mPictureUrl);
		dest.writeInt(mLikes);
	}

	public static final Creator<GBFacebookPageinfo> CREATOR = new Creator<GBFacebookPageinfo>() {
		public GBFacebookPageinfo createFromParcel(Parcel in) {
			return new GBFacebookPageinfo(in);
		}

		public GBFacebookPageinfo[] newArray(int size) {
			return new GBFacebookPageinfo[size];
		}
	};
}
