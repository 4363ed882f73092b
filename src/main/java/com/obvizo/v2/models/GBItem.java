/*
 * Builds an item from one entry of the content server's JSON reply and moves it between components
 * as a Parcel. Missing strings become "", and a missing images array leaves the photo list empty.
 * Subclasses such as GBMaps append their own fields after this class's fields in the Parcel, so
 * the order written by writeToParcel and read back by the Parcel constructor has to stay in step.
 */
package com.obvizo.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of a section's content: id, type, title, HTML content and photos.
 */
public class GBItem implements Parcelable {

	private String mId;
	private String mType;
	private String mTitle;
	private String mContent;
	private ArrayList<GBItemPhoto> mImages = new ArrayList<GBItemPhoto>();

	/** Reads an item of the content server's reply ("id", "type", "title", "content", "images": [{"id", "url"}]). */
	public GBItem(JSONObject json) {
		mId = json.optString("id");
		mType = json.optString("type");
		mTitle = json.optString("title");
		mContent = json.optString("content");
		JSONArray images = json.optJSONArray("images");
		for (int i = 0; images != null && i < images.length(); i++)
			mImages.add(new GBItemPhoto(images.optJSONObject(i)));
	}

	protected GBItem(Parcel in) {
		mId = in.readString();
		mType = in.readString();
		mTitle = in.readString();
		mContent = in.readString();
		// Fills the list made by the field initializer, which has already run before this
		// constructor body.
		in.readTypedList(mImages, GBItemPhoto.CREATOR);
	}

	public String getId() {
		return mId;
	}

	public String getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getContent() {
		return mContent;
	}

	public List<GBItemPhoto> getImages() {
		// Returns the item's own list, not a copy.
		return mImages;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mType);
		dest.writeString(mTitle);
		dest.writeString(mContent);
		dest.writeTypedList(mImages);
	}

	public static final Creator<GBItem> CREATOR = new Creator<GBItem>() {
		public GBItem createFromParcel(Parcel in) {
			return new GBItem(in);
		}

		public GBItem[] newArray(int size) {
			return new GBItem[size];
		}
	};
}
