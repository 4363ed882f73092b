/*
 * Rows are read straight from the fragment's list on every call, and no copy is kept, so after
 * notifyDataSetChanged the list shows whatever the fragment holds. Each row is a list_cell view,
 * reused when the list view hands one back. The shared static bindEvent fills it, and the
 * expandable adapter calls bindEvent too, with its own date format.
 */
package com.obvizo.v2.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.data.DataManager;
import com.obvizo.v2.fragments.events.EventListClassic;
import com.obvizo.v2.models.GBEvent;

import java.text.DateFormat;

/**
 * The rows of EventListClassic: an event's first image, title and dates, in the order of the fragment's list.
 */
public class EventsListClassicAdapter extends BaseAdapter {

	private EventListClassic mFragment;
	private Context mContext;

	public EventsListClassicAdapter(EventListClassic fragment, Context context, String sectionId) {
		mFragment = fragment;
		mContext = context;
	}

	public int getCount() {
		return mFragment.getmListItems().size();
	}

	public Object getItem(int position) {
		return mFragment.getmListItems().get(position);
	}

	public long getItemId(int position) {
		// Positions double as ids, so an id names a place in the list and not an event.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell, parent, false);
		// A medium-date, short-time formatter is built for each row, so the start and the end both
		// show a day and a time, joined by " - ".
		bindEvent(convertView, (GBEvent) getItem(position), DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT));
		return convertView;
	}

	/** Fills a list_cell row with the event's title, its start and end formatted by format, and its first image. */
	static void bindEvent(View cell, GBEvent event, DateFormat format) {
		((TextView) cell.findViewById(R.id.cell_title)).setText(event.getTitle());
		((TextView) cell.findViewById(R.id.cell_subtitle)).setText(format.format(event.getDateObject(event.getDate())) + " - " + format.format(event.getDateObject(event.getEndDate())));
		ImageView image = (ImageView) cell.findViewById(R.id.cell_image);
		// Visibility is set on every bind because a reused row may still carry the shown or hidden
		// image of another event.
		image.setVisibility(event.getImages().isEmpty() ? View.GONE : View.VISIBLE);
		if (!event.getImages().isEmpty())
			DataManager.instance().loadItemImage(event.getImages().get(0).getUrl(), image, new ColorDrawable(0xffdddddd));
	}
}
