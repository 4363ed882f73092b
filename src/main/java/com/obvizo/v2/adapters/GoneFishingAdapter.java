/*
 * Every plain-list and group query is answered with one fixed item, and every child query with
 * nothing, so the same object can be set on a ListView or an ExpandableListView. The row is a
 * centred text built new on each call, ignoring convertView, and it cannot be tapped.
 */
package com.obvizo.v2.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.goodbarbe.goodlookingloser.R;

/**
 * The one row a list shows in place of its items while the app is deactivated. It serves plain lists and, as one
 * group without children, expandable ones.
 */
public class GoneFishingAdapter extends BaseAdapter implements ExpandableListAdapter {

	private Context mContext;

	public GoneFishingAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		return 1;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = new TextView(mContext);
		// The padding is 24 dp in pixels: at density 1.5 it is 36 px.
		int padding = Math.round(24 * mContext.getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setGravity(Gravity.CENTER);
		text.setText(R.string.gone_fishing);
		return text;
	}

	@Override
	public boolean isEnabled(int position) {
		// A disabled row takes neither taps nor selection.
		return false;
	}

	public int getGroupCount() {
		return 1;
	}

	public int getChildrenCount(int groupPosition) {
		// With no children, expanding the one group adds no rows.
		return 0;
	}

	public Object getGroup(int groupPosition) {
		return null;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// The group row is the same message view as the plain row.
		return getView(groupPosition, convertView, parent);
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return null;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	public void onGroupExpanded(int groupPosition) {
	}

	public void onGroupCollapsed(int groupPosition) {
	}

	/**
	 * Ids pass through unchanged; with one group and no children they cannot collide.
	 */
	public long getCombinedChildId(long groupId, long childId) {
		return childId;
	}

	public long getCombinedGroupId(long groupId) {
		return groupId;
	}
}
