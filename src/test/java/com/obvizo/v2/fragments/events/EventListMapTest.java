/*
 * Drives the events-with-map section against the content server. Each test opens a subsection
 * page, waits until its expandable list shows the events of both pages grouped by day, and reads
 * the groups back as a compact string. The tests check the groups' order and open state, the
 * points the map pane lists, the detail a tapped event starts, and the map/list toggle. They also
 * cover the expandable modes from the section's settings and the refresh requests made with a
 * known location. Settings are changed in place through reflection, so every test that changes
 * them puts the defaults back in finally.
 */
package com.obvizo.v2.fragments.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.ScreenTestBase;
import com.obvizo.v2.activities.EventDetailMapActivity;
import com.obvizo.v2.activities.MainActivity;
import com.obvizo.v2.adapters.GoneFishingAdapter;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.models.GBEvent;
import com.obvizo.v2.views.PullToRefreshLayout;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbemitter.EmitterDBHelper;
import com.valdedex.emitter.dbemitter.R1EmitterDbObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

/** The events-with-map section (subsections France and Abroad, a map pane). */
@RunWith(RobolectricTestRunner.class)
public class EventListMapTest extends ScreenTestBase {

	/**
	 * Set by open to the activity launched last, and read by toggleMap and the tests.
	 */
	private MainActivity mActivity;

	/** Launches the section and waits until the list of page has loaded its events of both pages. */
	private ExpandableListView open(int page, int events) throws Exception {
		mActivity = launch("eventsmap");
		ViewPager pager = (ViewPager) mActivity.findViewById(R.id.multicat_pager);
		// page picks the subsection fragment: 0 shows France, 1 shows Abroad.
		View root = page(pager, page).getView();
		waitSettled(root, events);
		return (ExpandableListView) list(root);
	}

	private static void waitSettled(View root, int events) throws Exception {
		ExpandableListView list = (ExpandableListView) list(root);
		// The spacer adds one piece and each event adds one: "-|+fr1|-fr3,fr2|-fr5" splits into
		// "-", "+fr1", "-fr3", "fr2", "-fr5", 5 pieces for 4 events.
		waitLoaded(root, events + " events", () -> groups(list).split("[,|]").length == events + 1);
	}

	/** The groups as "-|+id|-id,id": + for an open group, - for a closed one, then its events (group 0 is the spacer). */
	private static String groups(ExpandableListView list) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			// No separator goes before group 0, so the string starts with the spacer's sign.
			sb.append(g == 0 ? "" : "|").append(list.isGroupExpanded(g) ? "+" : "-");
			for (int c = 0; c < a.getChildrenCount(g); c++)
				sb.append(c == 0 ? "" : ",").append(((GBEvent) a.getChild(g, c)).getId());
		}
		return sb.toString();
	}

	private static void clickGroup(ExpandableListView list, int group) {
		// The flat position comes from the packed group position, so rows of open groups above the
		// clicked one are counted.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		// the list lays out its new rows before the next tap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString().replace('\n', ' ') + ";";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private void toggleMap() {
		mActivity.findViewById(R.id.map_button).performClick();
		// One second of main looper time lets the pane's slide finish before its scroll or the
		// dots are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void listsDateGroupsPerSubsectionWithTheirPointsOnTheMap() throws Exception {
		ExpandableListView list = open(0, 4);
		// France, page 1 (fr1, fr2, fr3) and page 2 (fr4 finished, fr5): one group a day, first day open
		assertEquals("-|+fr1|-fr3,fr2|-fr5", groups(list));
		// page 2 was the last: reaching the end asks for no more
		list.scrollListBy(2000);
		assertFalse(((PullToRefreshLayout) list.getParent()).isRtlmRefreshed());
		View map = mActivity.findViewById(R.id.map_container);
		assertEquals("Paris, Olympia 48.87020, 2.32820;Lyon, afternoon signing 45.76400, 4.83570;"
				+ "Lyon, Transbordeur 45.78370, 4.86060;Lille, Aéronef 50.63660, 3.07700;", texts(map));
		((ViewPager) mActivity.findViewById(R.id.multicat_pager)).setCurrentItem(1);
		// The map pane follows the page shown, so it is waited for instead of read at once.
		waitFor("the Abroad points", () -> texts(map).equals("Brussels, AB 50.84670, 4.34990;Geneva, Usine 46.20440, 6.14320;"));

		// The click still goes through page 0's list: child 0 of group 1 is fr1, and the detail
		// gets it alone.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		Intent intent = nextStarted(mActivity);
		assertEquals(EventDetailMapActivity.class.getName(), intent.getComponent().getClassName());
		ArrayList<GBEvent> items = intent.getParcelableArrayListExtra("items");
		assertEquals(1, items.size());
		assertEquals("fr1", items.get(0).getId());
		assertEquals("eventsmap", intent.getStringExtra("sectionIndex"));

		// the button slides the map pane in (hiding the subsections' dots) and back out
		View content = mActivity.findViewById(R.id.horizontal_scroll_content);
		ViewGroup top = (ViewGroup) mActivity.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
		View dots = top.getChildAt(top.getChildCount() - 1);
		assertEquals(R.id.category_pager_indicator, dots.getId());
		assertEquals(View.VISIBLE, dots.getVisibility());
		int[] firstRow = new int[2];
		list.getChildAt(0).getLocationOnScreen(firstRow);
		toggleMap();
		// With the map shown the content is scrolled by one screen width; with the list shown, by
		// 0.
		assertEquals(mActivity.getResources().getDisplayMetrics().widthPixels, content.getScrollX());
		assertEquals(View.GONE, dots.getVisibility());
		toggleMap();
		assertEquals(0, content.getScrollX());
		assertEquals(View.VISIBLE, dots.getVisibility());
		int[] back = new int[2];
		list.getChildAt(0).getLocationOnScreen(back);
		assertEquals(firstRow[1], back[1]); // below the dots again
	}

	/** With the map shown first, the map/list button still shows and leads to the list. */
	@Test
	public void mapFirstStillReachesTheList() throws Exception {
		try {
			// The returned object is the one the next launch reads, so this put makes the section
			// start on the map.
			sectionSettings().put("displaylistfirst", false);
			open(0, 4);
			View content = mActivity.findViewById(R.id.horizontal_scroll_content);
			assertEquals(mActivity.getResources().getDisplayMetrics().widthPixels, content.getScrollX());
			assertEquals(View.VISIBLE, mActivity.findViewById(R.id.map_button).getVisibility());
			toggleMap();
			assertEquals(0, content.getScrollX());
		} finally {
			// Restored even on failure, since the settings outlive the test and would start later
			// tests on the map.
			sectionSettings().put("displaylistfirst", true);
		}
	}

	private static JSONObject sectionSettings() throws Exception {
		// Settings.section is private and static, so it is called through reflection with the
		// section id.
		Method section = Settings.class.getDeclaredMethod("section", String.class);
		section.setAccessible(true);
		return (JSONObject) section.invoke(null, "eventsmap");
	}

	private ExpandableListView openWithModes(String mode, String startMode) throws Exception {
		// Both puts land before open relaunches the section, so the new activity builds its groups
		// with these modes.
		sectionSettings().put("expandablemode", mode).put("startexpandablemode", startMode);
		return open(0, 4);
	}

	@Test
	public void groupClicksFollowTheExpandableModeAndGroupsStartAsTheStartModeSays() throws Exception {
		try {
			ExpandableListView list = openWithModes("OPENING_ONE_CLOSE_OTHERS", "FIRST_OPENED");
			clickGroup(list, 2);
			// Opening group 2 closed group 1, which started open; a second click closes group 2,
			// leaving all groups closed.
			assertEquals("-|-fr1|+fr3,fr2|-fr5", groups(list));
			clickGroup(list, 2);
			assertEquals("-|-fr1|-fr3,fr2|-fr5", groups(list));

			list = openWithModes("OPENING_ONE_OPENS_ALL", "NONE_OPENED");
			assertEquals("-|-fr1|-fr3,fr2|-fr5", groups(list));
			clickGroup(list, 2);
			// One click on a closed group opens every group, and one click on an open group closes
			// them all.
			assertEquals("-|+fr1|+fr3,fr2|+fr5", groups(list));
			clickGroup(list, 3);
			assertEquals("-|-fr1|-fr3,fr2|-fr5", groups(list));

			list = openWithModes("OPENING_ONE_OPENS_ONE", "ALL_OPENED");
			assertEquals("-|+fr1|+fr3,fr2|+fr5", groups(list));
			clickGroup(list, 2);
			// In this mode a click toggles only the group clicked.
			assertEquals("-|+fr1|-fr3,fr2|+fr5", groups(list));
			clickGroup(list, 2);
			assertEquals("-|+fr1|+fr3,fr2|+fr5", groups(list));
		} finally {
			// Puts back the modes the other tests expect.
			sectionSettings().put("expandablemode", "OPENING_ONE_CLOSE_OTHERS").put("startexpandablemode", "FIRST_OPENED");
		}
	}

	private static int refreshEvents() {
		Context app = RuntimeEnvironment.getApplication();
		// Reads the analytics rows stored for "Section Refreshed"; only those carrying the "Tour
		// map" label are counted.
		R1EmitterDbObject[] rows = R1EmitterDbObject.getR1EmitterDBObjects(EmitterDBHelper.getEmitterDBHelper(app), "event_name=?", new String[] { "Section Refreshed" });
		int n = 0;
		for (R1EmitterDbObject row : rows)
			n += "Tour map".equals(row.parameters.get("label")) ? 1 : 0;
		return n;
	}

	@Test
	public void refreshAndNextPageAskForTheEventsNearestTheLastLocation() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.76);
		here.setLongitude(4.83);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// A fresh last known GPS fix at 45.76, 4.83, beside the Lyon events, for the section's
		// requests to be built from.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ExpandableListView list = open(0, 4);
		View root = (View) list.getParent();
		// assets/r1connect.properties enables analytics (a test elsewhere may have turned it off)
		R1Emitter.getInstance().setAnalyticsEnabled(true);
		// Counted after the launch, so only the pull below is measured against it.
		int tracked = refreshEvents();

		// nearest first: page 1 is fr3, fr2, fr4 (finished), page 2 fr1, fr5; a [GEOLOC] left out
		// of either request brings fr1 twice or never; the groups are rebuilt with the last one open
		clickGroup(list, 3);
		pull(pullLayout(root));
		waitSettled(root, 4);
		assertEquals("-|+fr1|-fr3,fr2|-fr5", groups(list));
		// A single pull adds exactly one tracked refresh with this section's label.
		assertEquals(tracked + 1, refreshEvents());

		server.setDeactivated(true);
		pull(pullLayout(root));
		waitFor("gone fishing", () -> list.getExpandableListAdapter() instanceof GoneFishingAdapter);
		server.setDeactivated(false);
		pull(pullLayout(root));
		// The adapter is replaced once the server answers again; the wait that follows checks that
		// all four events came back.
		waitFor("the events again", () -> !(list.getExpandableListAdapter() instanceof GoneFishingAdapter));
		waitSettled(root, 4);
	}
}
