package com.obvizo.v2.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;
import com.obvizo.v2.fragments.events.EventListClassic;
import com.obvizo.v2.fragments.events.EventListMapPagerFragment;
import com.obvizo.v2.fragments.facebook.FacebookListClassic;

/**
 * The launcher: shows the section whose id is the "sectionIndex" extra (else the settings' first
 * section) with the fragment of its template.
 */
public class MainActivity extends GBFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// After a recreation the fragment manager restores the section fragment itself.
		if (savedInstanceState == null) {
			String sectionId = getIntent().getStringExtra("sectionIndex");
			if (sectionId == null)
				sectionId = Settings.getGbsettingsSectionsIds().get(0);
			getSupportFragmentManager().beginTransaction().add(R.id.main_container, createSectionFragment(sectionId)).commit();
		}
	}

	/** The fragment of the section's template; -1: the section itself, no subsection. */
	private Fragment createSectionFragment(String sectionId) {
		SettingsConstants.TemplateType template = Settings.getGbsettingsSectionsTemplate(sectionId);
		switch (template) {
		case EVENTS_MAP:
			return new EventListMapPagerFragment(sectionId, -1, template);
		case FACEBOOK_CLASSIC:
			return new FacebookListClassic(sectionId, -1);
		default:
			return new EventListClassic(sectionId, -1);
		}
	}
}
