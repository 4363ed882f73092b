/*
 * When the fragment holds page infos, they become an extra first row and every post position
 * shifts by one; all of this mapping goes through getInfosRows. Both kinds of row fill the same
 * list_cell layout. The infos row joins the category, the likes and the about text, and post rows
 * show their content with the HTML removed. An image is loaded through the data manager, with a
 * grey placeholder, only when a URL was found.
 */
package com.obvizo.v2.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.data.DataManager;
import com.obvizo.v2.fragments.facebook.FacebookListClassic;
import com.obvizo.v2.models.GBFacebookPageinfo;
import com.obvizo.v2.models.GBItem;

/**
 * The rows of FacebookListClassic: the page infos on top (when the reply had some), then the posts. Each item type
 * gets its own view type (the fragment's getItemsTypes() numbers them from 1; 0 is the page infos row).
 */
public class FacebookListClassicAdapter extends BaseAdapter {

	/** View types a list can hold; types numbered beyond it share the last one. */
	private static final int VIEW_TYPE_COUNT = 16;

	private FacebookListClassic mFragment;
	private Context mContext;

	public FacebookListClassicAdapter(FacebookListClassic fragment, Context context, String sectionId) {
		mFragment = fragment;
		mContext = context;
	}

	private int getInfosRows() {
		// This is read again on every call, so when page infos arrive the positions shift at the
		// next refresh.
		return mFragment.getmPageInfos() != null ? 1 : 0;
	}

	public int getCount() {
		return getInfosRows() + mFragment.getmListItems().size();
	}

	public Object getItem(int position) {
		// With infos set, position 0 is the infos and position 3 is the post at index 2.
		return position < getInfosRows() ? mFragment.getmPageInfos() : mFragment.getmListItems().get(position - getInfosRows());
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		if (position < getInfosRows())
			return 0;
		Integer type = mFragment.getItemsTypes().get(((GBItem) getItem(position)).getType());
		// Unknown types, and types of 15 and above, all map to 15. Type 20 becomes 15, which keeps
		// each view type below getViewTypeCount, as ListView requires.
		return type == null ? VIEW_TYPE_COUNT - 1 : Math.min(type, VIEW_TYPE_COUNT - 1);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Every view type inflates the same layout, so a recycled row of any type can be filled
		// again here.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell, parent, false);
		TextView title = (TextView) convertView.findViewById(R.id.cell_title);
		TextView text = (TextView) convertView.findViewById(R.id.cell_subtitle);
		String imageUrl;
		if (position < getInfosRows()) {
			GBFacebookPageinfo infos = mFragment.getmPageInfos();
			title.setText(infos.getName());
			text.setText(infos.getCategory() + " - " + infos.getLikes() + " likes\n" + infos.getAbout());
			imageUrl = infos.getPictureUrl();
		}
		else {
			GBItem item = (GBItem) getItem(position);
			title.setText(item.getTitle());
			// Html.fromHtml removes the markup, and trim drops whitespace left at the ends, such
			// as trailing paragraph breaks.
			text.setText(Html.fromHtml(item.getContent()).toString().trim());
			// An empty string means there is no image, so the infos row and the posts share the
			// check below.
			imageUrl = item.getImages().isEmpty() ? "" : item.getImages().get(0).getUrl();
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.cell_image);
		// Visibility is set on every row, since a recycled row may come from one with the other
		// state.
		image.setVisibility(imageUrl.length() == 0 ? View.GONE : View.VISIBLE);
		if (imageUrl.length() != 0)
			DataManager.instance().loadItemImage(imageUrl, image, new ColorDrawable(0xffdddddd));
		return convertView;
	}
}
