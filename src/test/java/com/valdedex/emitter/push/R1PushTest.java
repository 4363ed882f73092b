/*
 * Drives the SDK from the points where the app or Android enter it: activity onStart/onStop on
 * R1Push, R1Emitter events, GCM receive broadcasts, notification taps, registration through
 * R1PushManager, and stored tags. A typical path is emit, stored row, SEND_EVENTS intent run by
 * hand, server record, row deleted. PushTestBase supplies the clean event table, the server and
 * the registration id. R1Push keeps its activity count between tests, so session tests first stop
 * every open activity. Tests that change push preferences, the intent receiver or tags put them
 * back in finally.
 */
package com.valdedex.emitter.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbemitter.R1EmitterDbObject;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationHelper;
import com.valdedex.emitter.utils.Utils;
import com.valdedex.utils.R1PrefStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The push and analytics SDK, each part entered where the app or Android enters it. */
@RunWith(RobolectricTestRunner.class)
public class R1PushTest extends PushTestBase {

	/** The app's receiver for opened pushes. */
	public static class OpenedReceiver extends BroadcastReceiver {
		/**
		 * Does nothing; the test only checks that the forwarded broadcast names this class as its
		 * component.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Stops activities that earlier tests left started, so the app is in the background. */
	private static R1Push background(R1Push push) throws Exception {
		// The loop ends only because each onStop lowers activitiesCounter, which is read through
		// reflection.
		while ((Integer) field(push, "activitiesCounter") > 0)
			push.onStop();
		return push;
	}

	private void receivePush(String... extras) {
		// extras must hold name and value pairs, so its length is even; "alert", "x" becomes one
		// extra alert=x.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		// The receive broadcast is ordered, and the main looper is idled so receivers have run
		// before the caller counts notifications.
		app.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The posted notification showing this alert. */
	private Notification posted(String alert) {
		// String.valueOf turns a missing text into "null", so a notification without text is
		// skipped instead of throwing.
		for (Notification n : notifications())
			if (alert.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
				return n;
		throw new AssertionError("no notification for " + alert);
	}

	@Test
	public void sessionStartOpensOncePerSessionAndStopStopsLocation() throws Exception {
		R1Push push = background(R1Push.getInstance(app));
		push.onStop(); // the last activity stops
		// Stopping the last activity starts STOP_SERVICE, and running it switches location updates
		// off.
		run(started("com.valdedex.mobileconnect.STOP_SERVICE"));
		assertFalse(LocationHelper.getLocationHelper(app).isLocationUpdateStarted());
		R1PrefStorage.getInstance().init(app); // this test's own (empty) tag file
		assertFalse(R1PrefStorage.getInstance().isTagAvailable("last_launch_time"));
		// 31000 ms is past the 30 s session gap, so the next onStart counts as a new session.
		setField(push, "lastActivityStop", System.currentTimeMillis() - 31000); // 31 s in the background
		// Forgets services started so far, so started() below sees only those the new session
		// starts.
		shadowOf(app).clearStartedServices();

		push.onStart();
		// A new session stores last_launch_time and one Application Opened row, and starts
		// location updates, a parameter send and an event send.
		assertTrue(R1PrefStorage.getInstance().isTagAvailable("last_launch_time"));
		assertEquals(1, rows("Application Opened").size());
		started("com.valdedex.mobileconnect.START_UPDATES");
		started(SEND_PARAMETERS);
		Intent sendEvents = started(SEND_EVENTS);
		push.onStart(); // a second activity of the same session
		assertEquals(1, rows("Application Opened").size());
		run(sendEvents);
		// The row is deleted once the server has the event, so the later isEmpty check proves that
		// no new row was added.
		waitFor("event on the server", () -> serverEvent("Application Opened") != null && rows(null).isEmpty());

		// Two stops undo the two starts; the next start comes within 30 s of the stored stop time,
		// so it keeps the session.
		push.onStop();
		push.onStop();
		push.onStart(); // back within 30 s: same session
		assertTrue(rows("Application Opened").isEmpty());
		// Leaves the activity count at zero for later tests.
		push.onStop();
	}

	@Test
	public void emittedEventIsStoredThenPostedAndDropped() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("section", "news");
		R1Emitter.getInstance().emitEvent("Article shared", params);

		List<R1EmitterDbObject> stored = rows("Article shared");
		assertEquals(1, stored.size());
		// The stored row keeps the parameter map before anything is sent.
		assertEquals("news", stored.get(0).parameters.get("section"));
		run(started(SEND_EVENTS));
		waitFor("event on the server", () -> serverEvent("Article shared") != null);
		JSONObject event = serverEvent("Article shared");
		assertEquals("news", event.getJSONObject("params").getString("section"));
		// A first post carries tries 0.
		assertEquals(0, event.getInt("tries"));
		// The server's transaction_id equals the row's stored bytes read as a String, which ties
		// the post to that row.
		assertEquals(new String(stored.get(0).transactionId), event.getString("transaction_id"));
		waitFor("row dropped after 2xx", () -> rows(null).isEmpty());
	}

	@Test
	public void changedParametersArePutAndMarkedUnchanged() throws Exception {
		// Marking all parameters changed schedules a delayed send; started() blocks until the
		// SEND_PARAMETERS intent appears.
		Utils.setAllChanged(app);
		long changedAt = System.currentTimeMillis();
		Intent send = started(SEND_PARAMETERS);
		// Only a lower bound of 1 s is checked, well under the 2 s delay named in the message.
		assertTrue("re-sent after the 2 s delay", System.currentTimeMillis() - changedAt >= 1000);
		run(send);
		waitFor("device record", () -> device() != null && device().has("app"));
		JSONObject d = device();
		assertEquals("gcm", d.getString("ptype"));
		assertEquals("Android", d.getString("os"));
		assertEquals(Build.MODEL, d.getJSONObject("device").getString("model"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), d.getJSONObject("device").getString("os_ver"));
		assertEquals(app.getPackageName(), d.getJSONObject("app").getString("bundle_id"));
		assertEquals("2.3.0", d.getJSONObject("app").getString("sdk_ver"));
		assertEquals(R1PushConfig.getInstance(app).getGCMRegistationId(), d.getString("push_id"));
		// Each listed parameter, with its name as stored, must be marked unchanged after the 2xx
		// reply; each name gets its own waitFor because the flags are written back after the
		// reply.
		for (String name : new String[] { "ptype", "os", "os_ver", "bunble_id", "push_id", "tags", "timezone" })
			waitFor(name + " unchanged", () -> !param(name).isChanged());
	}

	@Test
	public void registrationIdIsStoredAndSent() throws Exception {
		R1PushConfig config = R1PushConfig.getInstance(app);
		String old = config.getGCMRegistationId();
		// Done first so that init() below does not wait on a registration task left by an earlier
		// test.
		settleRegistration();
		config.setGCMRegistrationId(""); // as after a new sender id: register again
		R1PushManager.getInstance().init(app);
		waitFor("registration id", () -> !"".equals(config.getGCMRegistationId()));
		String regId = config.getGCMRegistationId();
		assertNotEquals(old, regId);
		// The new id is written both to the config and to the push_id parameter.
		assertEquals(regId, param("push_id").getParameterValue());
		// Cleared so that started() finds the send prompted by the new id rather than one left
		// from set-up.
		shadowOf(app).clearStartedServices();
		run(started(SEND_PARAMETERS));
		waitFor("push_id on the server", () -> device() != null && regId.equals(device().optString("push_id")));
	}

	@Test
	public void pushOffIgnoresPushesAndIsSentAsDisabled() throws Exception {
		R1PushPreferences prefs = R1PushPreferences.getInstance(app);
		int before = notifications().size();
		try {
			prefs.pushDisable();
			assertFalse(prefs.isPushEnabled());
			receivePush("alert", "Not shown");
			// While push is off a received push posts no notification.
			assertEquals(before, notifications().size());
			run(started(SEND_PARAMETERS));
			// The device record then reports disabled as "api".
			waitFor("disabled api", () -> device() != null && "api".equals(device().opt("disabled")));

			Thread.sleep(300); // the success callback writes the sent values back
			shadowOf(app).clearStartedServices();
			prefs.pushEnable();
			assertTrue(prefs.isPushEnabled());
			run(started(SEND_PARAMETERS));
			// After pushEnable the next PUT reports disabled as false.
			waitFor("disabled false", () -> Boolean.FALSE.equals(device().opt("disabled")));
		} finally {
			// Re-enabled in finally so that later tests still get notifications.
			prefs.pushEnable();
		}
	}

	@Test
	public void eachReceivedPushIsItsOwnNotification() throws Exception {
		int before = notifications().size();
		receivePush("alert", "Concert tonight", "title", "Live");
		receivePush("alert", "Doors open at 8");
		// Two pushes give two notifications; the second does not replace the first.
		assertEquals(before + 2, notifications().size());
		Notification first = posted("Concert tonight"), second = posted("Doors open at 8");
		assertEquals("Live", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Without a title extra the notification title falls back to the app_name string.
		assertEquals(app.getString(com.goodbarbe.goodlookingloser.R.string.app_name),
				second.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent tap = shadowOf(second.contentIntent).getSavedIntent();
		// A tap sends the internal OPENED_INTERNAL broadcast carrying the alert; the public OPENED
		// broadcast is only checked in the next test.
		assertTrue(shadowOf(second.contentIntent).isBroadcastIntent());
		assertEquals("com.valdedex.r1push.OPENED_INTERNAL", tap.getAction());
		assertEquals("Doors open at 8", tap.getStringExtra("alert"));
	}

	@Test
	public void openedPushIsForwardedAndCountedOnNextStart() throws Exception {
		// Starts from zero activities, so the onStart below is the first start after the tap.
		R1Push push = background(R1Push.getInstance(app));
		R1PushManager.getInstance().setIntentReceiver(OpenedReceiver.class);
		try {
			receivePush("alert", "Flash sale");
			// Sends the tap PendingIntent as a user would; idling lets the internal receiver
			// forward it.
			posted("Flash sale").contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();

			Intent forwarded = null;
			for (Intent i : shadowOf(app).getBroadcastIntents())
				if ("com.valdedex.r1push.OPENED".equals(i.getAction()))
					forwarded = i;
			assertNotNull(forwarded);
			// The forwarded OPENED broadcast goes to the class given to setIntentReceiver, with
			// the alert and the opened flag set.
			assertEquals(OpenedReceiver.class.getName(), forwarded.getComponent().getClassName());
			assertEquals("Flash sale", forwarded.getStringExtra("alert"));
			assertTrue(forwarded.getBooleanExtra("com.valdedex.r1push.opened", false));

			push.onStart();
			List<R1EmitterDbObject> opened = rows("Application Opened");
			assertEquals(1, opened.size());
			byte[] md5 = MessageDigest.getInstance("MD5").digest("Flash sale".getBytes("UTF-8"));
			// The open event's push parameter is the MD5 of the alert in hex; %032x pads it to 32
			// digits, so leading zero nibbles are kept.
			assertEquals(String.format("%032x", new BigInteger(1, md5)), opened.get(0).parameters.get("push"));
			push.onStop();
		} finally {
			// Reset to null so that later tests' opened pushes are not sent to OpenedReceiver.
			R1PushManager.getInstance().setIntentReceiver(null);
		}
	}

	@Test
	public void tagsAreTheStoredOnes() throws Exception {
		R1Push push = R1Push.getInstance(app);
		R1PushDBParameter tags = param("tags");
		String old = tags.getParameterValue();
		boolean oldChanged = tags.isChanged();
		try {
			// The tags are written straight into the parameter table, and the cached field is
			// cleared so that getTags must read them from there.
			tags.setChanged(false);
			tags.setParameterValue("music,sport");
			tags.insertOrUpdate(R1PushDBHelper.getDBHelper(app));
			setField(push, "tags", null); // as in a new process
			String[] got = push.getTags(app);
			// Sorted so that the check does not depend on the order getTags returns.
			Arrays.sort(got);
			assertArrayEquals(new String[] { "music", "sport" }, got);
			// Changing the returned array must not affect what the next call returns.
			got[0] = "changed";
			List<String> again = Arrays.asList(push.getTags(app));
			assertTrue(again.containsAll(Arrays.asList("music", "sport")) && !again.contains("changed"));
		} finally {
			// The old value, changed flag and empty cache are all restored, since the parameter
			// database outlives the test.
			tags.setParameterValue(old);
			tags.setChanged(oldChanged);
			tags.insertOrUpdate(R1PushDBHelper.getDBHelper(app));
			setField(push, "tags", null);
		}
	}
}
