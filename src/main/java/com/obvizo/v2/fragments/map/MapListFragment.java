package com.obvizo.v2.fragments.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvizo.v2.models.GBEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The map pane of a section: a plain view listing each point shown (its title and position); no map tiles.
 */
public class MapListFragment extends Fragment {

	private List<GBEvent> mPoints = new ArrayList<GBEvent>(0);
	private LinearLayout mPointsView;

	/**
	 * Empty constructor for lazy restoring at re-begin after its destruction
	 */
	public MapListFragment() {
		super();
	}

	public MapListFragment(String pSectionId) {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getActivity());
		mPointsView = new LinearLayout(getActivity());
		mPointsView.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(mPointsView);
		showPoints();
		return scroll;
	}

	/** Shows the points of the subsection at index (-1: the section itself); null clears the pane. */
	public void refreshEventPoints(List<GBEvent> points, int index) {
		mPoints = points != null ? new ArrayList<GBEvent>(points) : new ArrayList<GBEvent>(0);
		showPoints();
	}

	private void showPoints() {
		if (mPointsView == null)
			return;
		mPointsView.removeAllViews();
		int padding = Math.round(8 * getResources().getDisplayMetrics().density);
		for (GBEvent point : mPoints) {
			TextView row = new TextView(getActivity());
			row.setPadding(padding, padding, padding, padding);
			row.setText(point.getTitle() + "\n" + String.format(Locale.US, "%.5f, %.5f", point.getLatitude(), point.getLongitude()));
			mPointsView.addView(row);
		}
	}
}
