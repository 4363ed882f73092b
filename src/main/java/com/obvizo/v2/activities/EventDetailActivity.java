/*
 * Both extras are read once here, and the pager adapter builds the page for each position only
 * when the pager asks for it. After the adapter is set, the pager moves to the chosen page, which
 * is the first page when no index was given.
 */
package com.obvizo.v2.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.fragments.map.MapsDetailGridFragment;
import com.obvizo.v2.models.GBMaps;

import java.util.ArrayList;

/**
 * Pages through the "items" extra (map points or events of the section "sectionIndex"), one
 * MapsDetailGridFragment each, opened at "selectedItem".
 */
public class EventDetailActivity extends GBFragmentActivity {

	private ArrayList<GBMaps> mItems;
	private String mSectionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_detail_activity);
		// The adapter below reads mItems and mSectionId lazily, so both must be set before
		// setAdapter is called.
		mItems = getIntent().getParcelableArrayListExtra("items");
		mSectionId = getIntent().getStringExtra("sectionIndex");

		ViewPager pager = (ViewPager) findViewById(R.id.detail_pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// Each call builds a new fragment, because the state pager adapter drops pages
				// that move away and asks for them again when they come back.
				return new MapsDetailGridFragment(mSectionId, mItems.get(position), false);
			}

			@Override
			public int getCount() {
				return mItems.size();
			}
		});
		// This is done after setAdapter, since the pager can only move to a page once it has its
		// adapter.
		pager.setCurrentItem(getIntent().getIntExtra("selectedItem", 0));
	}
}
