/*
 * Drives the launcher's classic events list against the content server that the base class starts.
 * Each test waits until both pages of events have loaded, then checks their order and the intent a
 * tapped row starts. It also checks that pull-to-refresh replaces the list, switching to the
 * GoneFishingAdapter while the server is deactivated and back to the same events once it is not.
 */
package com.obvizo.v2.fragments.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.obvizo.v2.ScreenTestBase;
import com.obvizo.v2.activities.EventDetailActivity;
import com.obvizo.v2.activities.MainActivity;
import com.obvizo.v2.adapters.EventsListClassicAdapter;
import com.obvizo.v2.adapters.GoneFishingAdapter;
import com.obvizo.v2.models.GBEvent;
import com.obvizo.v2.views.PullToRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The classic events list of the launcher's first section. */
@RunWith(RobolectricTestRunner.class)
public class EventListClassicTest extends ScreenTestBase {

	/**
	 * Joins the ids with single spaces, so three events give "ev3 ev4 ev2" and an empty list gives
	 * an empty string.
	 */
	private static String ids(List<? extends GBEvent> events) {
		StringBuilder sb = new StringBuilder();
		for (GBEvent e : events)
			sb.append(e.getId()).append(' ');
		return sb.toString().trim();
	}

	/**
	 * Reads the events through the adapter in its own order, so the string shows the order the
	 * rows are built from, not the order the server sent.
	 */
	private static String shown(ListView list) {
		List<GBEvent> events = new ArrayList<GBEvent>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			events.add((GBEvent) list.getAdapter().getItem(i));
		return ids(events);
	}

	private static void waitSettled(View root) throws InterruptedException {
		ListView list = list(root);
		// Done only when the classic adapter holds all three current events of both pages;
		// waitLoaded keeps scrolling to the end meanwhile so the second page gets asked for.
		waitLoaded(root, "the events of both pages", () -> list.getAdapter() instanceof EventsListClassicAdapter && list.getAdapter().getCount() == 3);
	}

	@Test
	public void listsCurrentEventsSortedAndOpensTheDetailAtTheTappedOne() throws Exception {
		MainActivity activity = launch(null);
		View root = activity.getWindow().getDecorView();
		ListView list = list(root);
		waitSettled(root);
		// page 1 (ev1 finished, ev2, ev3 under way) then page 2 (ev4, ev5 finished), in date order
		assertEquals("ev3 ev4 ev2", shown(list));
		// page 2 was the last: reaching the end asks for no more
		list.scrollListBy(2000);
		assertFalse(pullLayout(root).isRtlmRefreshed());

		// row 0 is the pull header: row 3 is the third event
		list.performItemClick(null, 3, 3);
		Intent intent = nextStarted(activity);
		assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
		ArrayList<GBEvent> items = intent.getParcelableArrayListExtra("items");
		assertEquals("ev3 ev4 ev2", ids(items));
		// Row 3, less the header row, gives index 2, the third event; the tap on row 1 below
		// likewise gives 0.
		assertEquals(2, intent.getIntExtra("selectedItem", -1));
		assertEquals("events", intent.getStringExtra("sectionIndex"));
		list.performItemClick(null, 1, 1);
		assertEquals(0, nextStarted(activity).getIntExtra("selectedItem", -1));
	}

	@Test
	public void pullRefreshReplacesTheEventsAndGoneFishingComesAndGoes() throws Exception {
		View root = launch("events").getWindow().getDecorView();
		PullToRefreshLayout layout = pullLayout(root);
		ListView list = list(root);
		waitSettled(root);

		pull(layout);
		// The release starts the refresh at once, before any looper idle, so the flag can be read
		// straight away.
		assertTrue(layout.isPtrRefreshed());
		waitSettled(root);
		assertEquals("ev3 ev4 ev2", shown(list));

		server.setDeactivated(true);
		pull(layout);
		waitFor("gone fishing", () -> !layout.isPtrRefreshed() && list.getAdapter() instanceof GoneFishingAdapter);

		server.setDeactivated(false);
		pull(layout);
		waitSettled(root);
		assertEquals("ev3 ev4 ev2", shown(list));
	}
}
