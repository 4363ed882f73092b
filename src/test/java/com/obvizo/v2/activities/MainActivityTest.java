package com.obvizo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.ScreenTestBase;
import com.obvizo.v2.fragments.events.EventListClassic;
import com.obvizo.v2.fragments.events.EventListMapPagerFragment;
import com.obvizo.v2.fragments.facebook.FacebookListClassic;
import com.valdedex.emitter.location.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 18: the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScreenTestBase {

	/** Launches the section and returns its fragment once its (first) list shows items; checks the navbar's title. */
	private static Fragment show(String sectionId, String title) throws Exception {
		MainActivity activity = launch(sectionId);
		ListView list = list(activity.getWindow().getDecorView());
		// the header and footer rows are always there
		waitFor(title, () -> list.getCount() > 2);
		assertEquals(title, ((TextView) activity.findViewById(R.id.navbar)).getText().toString());
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	@Test
	public void showsTheFirstOrTheNamedSectionWithTheFragmentOfItsTemplateAndStartsTheSdk() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		assertTrue(show(null, "Concerts") instanceof EventListClassic);
		// the push SDK's onStart starts the location updates
		boolean located = false;
		for (Intent service : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
			located |= LocationService.class.getName().equals(service.getComponent().getClassName());
		assertTrue(located);

		assertTrue(show("eventsmap", "Tour map") instanceof EventListMapPagerFragment);
		assertTrue(show("facebook", "Our page") instanceof FacebookListClassic);
	}
}
