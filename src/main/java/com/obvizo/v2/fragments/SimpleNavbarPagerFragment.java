package com.obvizo.v2.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * A section's screen paging through its subsections: the navbar with the section title and, under it, the
 * category band (the subsections' titles) or the pager indicator (a dot a subsection) of the section's category
 * template. The subclass puts mPager in getContentView(), which starts below mUnderNavbar, then calls
 * initPagerBehaviour.
 */
public abstract class SimpleNavbarPagerFragment extends Fragment {

	protected String mSectionId;
	protected SettingsConstants.CategoryTemplate mCategoryTemplate;
	protected View mNavbar;
	/** The space the navbar and the category views take at the top; the content starts below it */
	protected View mUnderNavbar;
	protected ViewGroup mCircleBand;
	protected ViewGroup mCategoryPagerIndicator;
	protected ViewPager mPager;
	private ViewGroup mContentView;

	public SimpleNavbarPagerFragment() {
		super();
	}

	public SimpleNavbarPagerFragment(String pSectionId, int pSubsectionIndex) {
		super();
		mSectionId = pSectionId;
		// Kept in the arguments so a fragment restored through the empty constructor gets it back.
		Bundle args = new Bundle();
		args.putString("sectionId", pSectionId);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			mSectionId = getArguments().getString("sectionId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.navbar_fragment, container, false);
		mContentView = (ViewGroup) v.findViewById(R.id.navbar_content);
		((RelativeLayout.LayoutParams) mContentView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.under_navbar);
		mNavbar = v.findViewById(R.id.navbar);
		((TextView) mNavbar).setText(Settings.getGbsettingsSectionsTitle(mSectionId));
		mUnderNavbar = v.findViewById(R.id.under_navbar);
		mCircleBand = (ViewGroup) v.findViewById(R.id.category_band);
		mCategoryPagerIndicator = (ViewGroup) v.findViewById(R.id.category_pager_indicator);
		mCategoryTemplate = Settings.getGbsettingsSectionsCategorytemplate(mSectionId);
		return v;
	}

	protected ViewGroup getContentView() {
		return mContentView;
	}

	/** The row of category views of the template: the band's titles or the indicator's dots (null for none). */
	private ViewGroup getCategoryItems() {
		switch (mCategoryTemplate) {
		case CIRCLEBAND:
			return (ViewGroup) mCircleBand.getChildAt(0);
		case PAGER:
			return mCategoryPagerIndicator;
		default:
			return null;
		}
	}

	/**
	 * Fills and shows the category views when the section has more than one subsection (a tap on one shows its
	 * page), and marks the category of the page shown.
	 */
	protected void initPagerBehaviour() {
		int count = Settings.getGbsettingsSectionsSubsectionsCount(mSectionId);
		ViewGroup items = getCategoryItems();
		if (items != null && count > 1) {
			int padding = Math.round(12 * getResources().getDisplayMetrics().density);
			for (int i = 0; i < count; i++) {
				TextView item = new TextView(getActivity());
				item.setText(mCategoryTemplate == SettingsConstants.CategoryTemplate.CIRCLEBAND ? Settings.getGbsettingsSectionsSubsectionsTitle(mSectionId, i) : "\u25CF");
				item.setTextColor(Color.WHITE);
				item.setGravity(Gravity.CENTER);
				item.setPadding(padding, 0, padding, 0);
				final int page = i;
				item.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						mPager.setCurrentItem(page);
					}
				});
				items.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			}
			View categories = mCategoryTemplate == SettingsConstants.CategoryTemplate.CIRCLEBAND ? mCircleBand : mCategoryPagerIndicator;
			categories.setVisibility(View.VISIBLE);
			mUnderNavbar.getLayoutParams().height += categories.getLayoutParams().height;
		}
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setSelection(position);
			}
		});
		setSelection(mPager.getCurrentItem());
	}

	/** Marks the category of the page at position. */
	protected void setSelection(int position) {
		ViewGroup items = getCategoryItems();
		for (int i = 0; items != null && i < items.getChildCount(); i++)
			items.getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
	}
}
