/*
 * The day groups are built at construction and again on each refreshDateGroups call, and every
 * group and child query is answered from that list, not from the fragment. After the fragment
 * changes its items it must call refreshDateGroups, or positions here index the old groups. A
 * header shows the full date of its first event. Child rows reuse the classic bindEvent with a
 * time-only format, since the header already gives the day.
 */
package com.obvizo.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.fragments.events.EventListMapExpandable;
import com.obvizo.v2.models.GBEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The groups of EventListMapExpandable: group 0 is an empty spacer, each other group is one day of the fragment's
 * (sorted) events, its children the events starting that day.
 */
public class EventsListMapExpandableAdapter extends BaseExpandableListAdapter {

	private EventListMapExpandable mFragment;
	private Context mContext;
	private List<List<GBEvent>> mGroups = new ArrayList<List<GBEvent>>();

	public EventsListMapExpandableAdapter(EventListMapExpandable fragment, Context context, String sectionId) {
		mFragment = fragment;
		mContext = context;
		refreshDateGroups();
	}

	/** Groups the fragment's events by the day they start, in their list order, after the spacer group 0. */
	public void refreshDateGroups() {
		mGroups.clear();
		// The spacer keeps group 0 empty, so day groups start at index 1, and getGroupView relies
		// on this to return the zero-height view.
		mGroups.add(new ArrayList<GBEvent>(0));
		// A yyyyMMdd key with a fixed locale lets days be compared as plain strings.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		String lastDay = null;
		for (GBEvent event : mFragment.getmListItems()) {
			String day = dayFormat.format(event.getDateObject(event.getDate()));
			// A new group opens each time the key changes, so only events next to each other share
			// one. For days A, A, B, A the groups are [A, A], [B], [A], so the list must be sorted
			// by start to get one group per day.
			if (!day.equals(lastDay))
				mGroups.add(new ArrayList<GBEvent>());
			mGroups.get(mGroups.size() - 1).add(event);
			lastDay = day;
		}
		// Without this the expandable list keeps drawing the previous groups.
		notifyDataSetChanged();
	}

	public GBEvent getGbeventWithGroupAndChildPositions(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).get(childPosition);
	}

	public int getGroupCount() {
		return mGroups.size();
	}

	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return getGbeventWithGroupAndChildPositions(groupPosition, childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (groupPosition == 0) {
			View spacer = new View(mContext);
			// Full width and zero height keep group 0 in the list but out of sight.
			spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
			return spacer;
		}
		// convertView is reused only when it is a header TextView; the plain spacer View fails the
		// check.
		TextView day = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		// The padding is 8 dp in pixels: at density 2.0 it is 16 px.
		int padding = Math.round(8 * mContext.getResources().getDisplayMetrics().density);
		day.setPadding(padding, padding, padding, padding);
		day.setBackgroundColor(0xffeeeeee);
		// Every group past 0 holds at least one event, because a group is added just before an
		// event goes into it.
		GBEvent first = mGroups.get(groupPosition).get(0);
		day.setText(DateFormat.getDateInstance(DateFormat.FULL).format(first.getDateObject(first.getDate())));
		return day;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell, parent, false);
		EventsListClassicAdapter.bindEvent(convertView, getGbeventWithGroupAndChildPositions(groupPosition, childPosition), DateFormat.getTimeInstance(DateFormat.SHORT));
		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
