/*
 * Each test pushes one SDK rule through a failure and then a recovery, using PushTestBase for the
 * database, the server and reflection. Event tests emit through R1Emitter, run the SEND_EVENTS
 * service intent by hand, read the unsent rows, then swap in a server that accepts the app's key
 * and check delivery. The parameter test does the same with a hand-built SEND_PARAMETERS intent
 * and the device record. The notification tests call R1PushNotificationBuilder directly and read
 * defaults, sound and contentIntent from the Notification it returns.
 */
package com.valdedex.emitter.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;

import com.goodbarbe.goodlookingloser.R;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.location.LocationHelper;
import com.valdedex.emitter.notification.R1PushNotificationBuilder;
import com.valdedex.emitter.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the SDK rests on: send failures, PUT flags, notification sound and deep links. */
@RunWith(RobolectricTestRunner.class)
public class R1PushRulesTest extends PushTestBase {

	@Test
	public void failedEventSendCountsATryAndTheRetryCarriesIt() throws Exception {
		startServer("other-key"); // answers the app's credentials with 401
		R1Emitter.getInstance().emitEvent("Offline tap");
		// The same intent is kept and run again after the key is restored, so the retry goes
		// through the same service path.
		Intent send = started(SEND_EVENTS);
		run(send);
		// After the 401 the row is still unsent, so rows() still finds it, and its tries count has
		// gone from 0 to 1.
		waitFor("try counted", () -> rows("Offline tap").size() == 1 && rows("Offline tap").get(0).tries == 1);

		startServer(KEY);
		run(send);
		waitFor("delivered and dropped", () -> serverEvent("Offline tap") != null && rows(null).isEmpty());
		// The delivered event carries tries 1, the count left by the failed attempt, where a first
		// send posts 0.
		assertEquals(1, serverEvent("Offline tap").getInt("tries"));
	}

	@Test
	public void eventSentWithoutAppIdIsPostedOnceItIsBack() throws Exception {
		R1PushConfig config = R1PushConfig.getInstance(app);
		String appId = config.getAppId();
		// Blanking appId through reflection makes the send fail, and the try is still counted on
		// the stored row.
		setField(config, "appId", "");
		try {
			R1Emitter.getInstance().emitEvent("Sent without app id");
			run(started(SEND_EVENTS));
			waitFor("try counted", () -> rows("Sent without app id").size() == 1 && rows("Sent without app id").get(0).tries == 1);
		} finally {
			// Restored in finally because the config object is shared, so a timed-out wait would
			// otherwise leave later tests without an app id.
			setField(config, "appId", appId);
		}
		// send() is called directly here; the stored row, now at tries 1, is posted once appId is
		// back.
		R1Emitter.getInstance().send();
		waitFor("delivered and dropped", () -> serverEvent("Sent without app id") != null && rows(null).isEmpty());
	}

	@Test
	public void failedPutKeepsParametersChangedAndZeroLocationIsNotSent() throws Exception {
		// Every stored parameter is marked changed, so the PUT carries all of them.
		Utils.setAllChanged(app);
		Location unknown = new Location("gps");
		// Longitude stays at its default of 0.
		unknown.setLatitude(48.85); // longitude 0 reads as unknown
		LocationHelper.getLocationHelper(app).setLastLocation(unknown);
		// Built with R1ConnectService as its component, so run() hands it to onHandleIntent
		// without waiting for the SDK to start one.
		Intent send = new Intent(app, R1ConnectService.class).setAction(SEND_PARAMETERS);
		startServer("other-key");
		run(send);
		// one request at a time: an event posted after the PUT is answered after it
		R1Emitter.getInstance().emitEvent("Marker");
		R1Emitter.getInstance().send();
		// The PUT's 401 must leave both os and push_id still marked changed.
		waitFor("marker answered", () -> !rows("Marker").isEmpty() && rows("Marker").get(0).tries == 1);
		assertTrue(param("os").isChanged());
		assertTrue(param("push_id").isChanged());

		startServer(KEY);
		run(send);
		// A 2xx reply creates the device record and clears the changed flag on os.
		waitFor("PUT accepted", () -> device() != null && !param("os").isChanged());
		assertFalse(device().has("user"));
		// location stays changed after the accepted PUT because the zero-longitude fix was not
		// sent.
		assertTrue(param("location").isChanged());
	}

	/**
	 * Null extras are stored as null, so getStringExtra returns null for them, just as for a
	 * missing extra.
	 */
	private Notification push(String sound, String deepLink) {
		Intent intent = new Intent().putExtra("alert", "Sale").putExtra("sound", sound).putExtra("r1deep", deepLink);
		return new R1PushNotificationBuilder().createNotification(app, intent);
	}

	@Test
	public void soundRules() {
		// quiet is vibrate plus lights (2 | 4 = 6) with no sound bit.
		int quiet = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		assertEquals(Notification.DEFAULT_ALL, push(null, null).defaults);
		assertEquals(Notification.DEFAULT_ALL, push("default", null).defaults);
		Notification off = push("off", null);
		assertEquals(quiet, off.defaults);
		assertNull(off.sound);
		// A sound that names a raw resource keeps defaults at quiet and sets sound to that
		// resource's android.resource URI.
		Notification raw = push("map_html", null);
		assertEquals(quiet, raw.defaults);
		assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.map_html), raw.sound);
		// An unknown sound name falls back to the default sound bit: 6 | 1 = 7.
		assertEquals(quiet | Notification.DEFAULT_SOUND, push("no_such_tone", null).defaults);
		// With no alert extra no notification is built at all, even though a title is given.
		assertNull(new R1PushNotificationBuilder().createNotification(app, new Intent().putExtra("title", "No alert")));
	}

	@Test
	public void deepLinkOpensOnlyResolvableNonPhoneLinks() {
		// Both links are made resolvable to the same viewer, so resolvability alone cannot explain
		// a null contentIntent for the tel: link.
		for (String link : new String[] { "https://shop.example/sale", "tel:0102030405" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "com.example.viewer";
			info.activityInfo.name = "Viewer";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
		}
		Notification web = push(null, "https://shop.example/sale");
		// A resolvable web link becomes an activity PendingIntent whose saved intent carries the
		// link as its data.
		assertTrue(shadowOf(web.contentIntent).isActivityIntent());
		assertEquals(Uri.parse("https://shop.example/sale"), shadowOf(web.contentIntent).getSavedIntent().getData());
		// The tel: link is refused although it resolves, and the unresolvable scheme also gets no
		// contentIntent.
		assertNull(push(null, "tel:0102030405").contentIntent);
		assertNull(push(null, "unknown://nowhere").contentIntent);
	}
}
