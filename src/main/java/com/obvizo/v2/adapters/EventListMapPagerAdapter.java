package com.obvizo.v2.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;
import com.obvizo.v2.fragments.events.EventListMapExpandable;
import com.obvizo.v2.fragments.events.EventListMapPagerFragment;

/**
 * The pages of EventListMapPagerFragment: an EventListMapExpandable per subsection of the section, or one for the
 * section itself (index -1) when it has none, each reporting its events to the map through the listener.
 */
public class EventListMapPagerAdapter extends FragmentStatePagerAdapter {

	private String mSectionId;
	private EventListMapPagerFragment.MapsListListener mListener;

	public EventListMapPagerAdapter(FragmentManager fm, String sectionId, SettingsConstants.TemplateType templateType, EventListMapPagerFragment.MapsListListener listener) {
		super(fm);
		mSectionId = sectionId;
		mListener = listener;
	}

	@Override
	public Fragment getItem(int position) {
		boolean hasSubsections = Settings.getGbsettingsSectionsSubsectionsCount(mSectionId) > 0;
		return new EventListMapExpandable(mSectionId, hasSubsections ? position : -1, mListener);
	}

	@Override
	public int getCount() {
		return Math.max(1, Settings.getGbsettingsSectionsSubsectionsCount(mSectionId));
	}
}
