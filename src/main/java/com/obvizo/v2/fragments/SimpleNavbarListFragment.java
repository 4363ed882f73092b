package com.obvizo.v2.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.adapters.GoneFishingAdapter;
import com.obvizo.v2.data.DataManager;
import com.obvizo.v2.data.IDataManager;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;
import com.obvizo.v2.views.PullToRefreshLayout;

/**
 * A section's list screen: the navbar with the section title over getContentView(), where the subclass puts its
 * list, which scrolls under the navbar. The subclass answers DataManager's replies; a pull reloads the section and
 * a load-more asks for the next page.
 */
public abstract class SimpleNavbarListFragment extends Fragment implements IDataManager.ItemsListener, PullToRefreshLayout.OnRefreshListener {

	protected String mSectionId;
	/** -1: the section itself, else the index of one of its subsections */
	protected int mSubsectionIndex = -1;
	protected SettingsConstants.CategoryTemplate mCategoryTemplate;
	protected View mNavbar;
	/** The space the navbar covers at the top */
	protected View mUnderNavbar;
	/** The list's first cell, as high as mUnderNavbar, so the first row starts below the navbar */
	protected View mFirstCell;
	/** URL of the next page, null on the last one */
	protected String nextPage;
	private ViewGroup mContentView;

	public SimpleNavbarListFragment() {
		super();
	}

	public SimpleNavbarListFragment(String pSectionId, int pSubsectionIndex) {
		super();
		mSectionId = pSectionId;
		mSubsectionIndex = pSubsectionIndex;
		// Kept in the arguments so a fragment restored through the empty constructor gets them back.
		Bundle args = new Bundle();
		args.putString("sectionId", pSectionId);
		args.putInt("subsectionIndex", pSubsectionIndex);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mSectionId = getArguments().getString("sectionId");
			mSubsectionIndex = getArguments().getInt("subsectionIndex", -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.navbar_fragment, container, false);
		mContentView = (ViewGroup) v.findViewById(R.id.navbar_content);
		mNavbar = v.findViewById(R.id.navbar);
		((TextView) mNavbar).setText(Settings.getGbsettingsSectionsTitle(mSectionId));
		mUnderNavbar = v.findViewById(R.id.under_navbar);
		mFirstCell = new View(getActivity());
		mCategoryTemplate = Settings.getGbsettingsSectionsCategorytemplate(mSectionId);
		return v;
	}

	protected ViewGroup getContentView() {
		return mContentView;
	}

	protected String getNextPage() {
		return nextPage;
	}

	/** The app is deactivated: the list shows one row saying so in place of its items. */
	protected void processGoneFishing(ListView list) {
		GoneFishingAdapter goneFishing = new GoneFishingAdapter(getActivity());
		if (list instanceof ExpandableListView)
			((ExpandableListView) list).setAdapter((ExpandableListAdapter) goneFishing);
		else
			list.setAdapter(goneFishing);
	}

	/** Gives the list its own adapter back if it shows the gone-fishing row. */
	protected void unlockFromGoneFishing(ListView list, BaseAdapter adapter) {
		if (list.getAdapter() instanceof GoneFishingAdapter)
			list.setAdapter(adapter);
	}

	public void onRefreshPTR() {
		DataManager.instance().getItems(this, mSectionId, mSubsectionIndex, true);
	}

	public void onRefreshRTLM() {
		DataManager.instance().getItems(this, getNextPage(), mSectionId, mSubsectionIndex, false, true, true);
	}
}
