package com.obvizo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.ScreenTestBase;
import com.obvizo.v2.fragments.events.EventListClassic;
import com.obvizo.v2.fragments.events.EventListMapPagerFragment;
import com.obvizo.v2.fragments.facebook.FacebookListClassic;
import com.valdedex.beacon.BeaconManager;
import com.valdedex.emitter.location.LocationService;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.geofence_sdk.R1ErrorSupportDialog;
import com.valdedex.geofence_sdk.GeofenceTestSupport;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/** The launcher, with the SDK calls that the app makes (opened pushes, geofencing in the foreground). */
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

	/** A tapped push opens the launcher in a new task. */
	@Test
	public void aTappedPushOpensTheLauncher() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		set(R1Push.class, null, "applicationContext", app); // the SDK outlives earlier tests' applications
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Doors open at 8"), null);
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		posted.get(posted.size() - 1).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** Sets a static field, or an instance field of target. */
	private static void set(Class<?> c, Object target, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** Going from one screen to the next leaves geofencing in the foreground; the last stop sends it back. */
	@Test
	public void geofencingHearsOfTheFirstStartAndTheLastStop() throws Exception {
		set(GBFragmentActivity.class, null, "sStartedActivities", 0); // earlier tests' screens are gone
		BluetoothAdapter.getDefaultAdapter().enable();
		BeaconManager beacons = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
		ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
		list.pause().stop();
		assertEquals(false, GeofenceTestSupport.get(BeaconManager.class, beacons, "backgroundMode"));
		next.pause().stop();
		assertEquals(true, GeofenceTestSupport.get(BeaconManager.class, beacons, "backgroundMode"));
	}

	/** Without Play services, the first screen shows their error dialog. */
	@Test
	public void missingPlayServicesShowTheirErrorDialog() throws Exception {
		set(GBFragmentActivity.class, null, "sStartedActivities", 0);
		R1GeofenceSDKManager m = R1GeofenceSDKManager.getInstance();
		boolean initialized = m.isGeofencingSDKInitialized();
		// what init leaves when Play services are missing
		set(R1GeofenceSDKManager.class, null, "isInitCalled", false);
		set(R1GeofenceSDKManager.class, m, "resultCode", com.google.android.gms.common.ConnectionResult.SERVICE_MISSING);
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			boolean shown = false;
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				shown |= f instanceof R1ErrorSupportDialog;
			assertTrue(shown);
		} finally {
			set(R1GeofenceSDKManager.class, m, "resultCode", com.google.android.gms.common.ConnectionResult.SUCCESS);
			set(R1GeofenceSDKManager.class, null, "isInitCalled", initialized);
		}
	}
}
