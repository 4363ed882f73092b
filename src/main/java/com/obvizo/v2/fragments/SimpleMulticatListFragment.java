package com.obvizo.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list that is a section's screen of its own, or one page (a subsection) of a SimpleNavbarPagerFragment whose
 * navbar then stands above it in place of its own.
 */
public abstract class SimpleMulticatListFragment extends SimpleNavbarListFragment {

	/** URL of the next page, null on the last one */
	protected String mNextPage;

	public SimpleMulticatListFragment() {
		super();
	}

	public SimpleMulticatListFragment(String pSectionId, int pSubsectionIndex) {
		super(pSectionId, pSubsectionIndex);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (getParentFragment() instanceof SimpleNavbarPagerFragment) {
			mNavbar.setVisibility(View.GONE);
			mUnderNavbar.getLayoutParams().height = 0;
		}
		return v;
	}

	@Override
	protected String getNextPage() {
		return mNextPage;
	}
}
