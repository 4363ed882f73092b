package com.obvizo.v2.activities;

/**
 * Detail of the one event tapped in a list with map: its "items" extra holds that event only. A
 * GBEvent is a GBMaps, so the page is EventDetailActivity's MapsDetailGridFragment.
 */
public class EventDetailMapActivity extends EventDetailActivity {
}
