package com.valdedex.emitter.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.valdedex.emitter.dbemitter.EmitterDBHelper;
import com.valdedex.emitter.dbemitter.R1EmitterDbObject;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.gcm.R1GCMManager;
import com.valdedex.emitter.location.LocationService;
import com.valdedex.emitter.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BooleanSupplier;

import stubserver.PushServer;

/**
 * Shared set-up of the push and analytics SDK tests. The SDK keeps its state in static singletons for the
 * whole JVM, so each test starts from a known point: permissions granted, an empty event table, a
 * registration id, and its own push server (free port) that R1PushConfig points at until the test ends.
 */
public abstract class PushTestBase {
	protected static final String SEND_EVENTS = "com.valdedex.r1connect.SEND_EVENTS";
	protected static final String SEND_PARAMETERS = "com.valdedex.r1connect.SEND_PARAMETERS";
	protected static final String KEY = "sample-client-key";

	protected Application app;
	protected PushServer server;
	/** push.server_url as the test found it; restored after the test. */
	protected String configuredUrl;

	@Before
	public void setUpSdk() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		R1Push.getInstance(app); // the first call in the JVM reads r1connect.properties
		configuredUrl = R1PushConfig.getInstance(app).getServerUrl();
		startServer(KEY);
		EmitterDBHelper.getEmitterDBHelper(app).getWritableDatabase().delete("events", null, null);
		R1PushConfig config = R1PushConfig.getInstance(app);
		if (TextUtils.isEmpty(config.getGCMRegistationId())) {
			settleRegistration();
			R1PushManager.getInstance().init(app);
			waitFor("registration", () -> !TextUtils.isEmpty(config.getGCMRegistationId()));
		}
		shadowOf(app).clearStartedServices();
	}

	@After
	public void tearDownSdk() throws Exception {
		R1PushConfig.getInstance(app).setServerUrl(configuredUrl);
		server.stop();
		// a re-send still pending from this test's changes would start a service during the next test
		ScheduledFuture<?> resend = (ScheduledFuture<?>) field(R1Push.getInstance(app), "scheduled");
		if (resend != null)
			resend.cancel(false);
	}

	/** Replaces the test's server by one that accepts clientKey only (another key gets 401). */
	protected void startServer(String clientKey) throws Exception {
		if (server != null)
			server.stop();
		server = PushServer.start(0, "sample-app-id", clientKey);
		R1PushConfig.getInstance(app).setServerUrl("http://127.0.0.1:" + server.getPort() + "/");
	}

	/**
	 * register() waits for the previous registration task to finish; a task whose finish message was
	 * dropped with an earlier test's main looper would block it for good, so it is let go.
	 */
	protected static void settleRegistration() throws Exception {
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(R1GCMManager.class, "registerAsyncTask");
		long deadline = System.currentTimeMillis() + 2000;
		while (task != null && task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
			task.cancel(false);
	}

	protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out waiting for " + what, done.getAsBoolean());
	}

	/** Waits for the SDK to start a service with this action (clearStartedServices forgets earlier ones). */
	protected Intent started(String action) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor("service " + action, () -> {
			for (Intent i : shadowOf(app).getAllStartedServices())
				if (found[0] == null && action.equals(i.getAction()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs a started service intent the way the host would (Robolectric runs none by itself). */
	protected void run(Intent intent) {
		if (R1ConnectService.class.getName().equals(intent.getComponent().getClassName()))
			Robolectric.buildService(R1ConnectService.class).create().get().onHandleIntent(intent);
		else
			Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
	}

	/** Unsent rows of r1_emitter.db with this event name (all of them for null). */
	protected List<R1EmitterDbObject> rows(String name) {
		List<R1EmitterDbObject> out = new ArrayList<R1EmitterDbObject>();
		R1EmitterDbObject[] all = R1EmitterDbObject.getR1EmitterDBObjects(EmitterDBHelper.getEmitterDBHelper(app),
				"is_sent=?", new String[] { "0" });
		for (R1EmitterDbObject o : all)
			if (name == null || name.equals(o.eventName))
				out.add(o);
		return out;
	}

	protected JSONObject serverEvent(String name) {
		for (String e : server.getEvents()) {
			JSONObject o = json(e);
			if (o != null && name.equals(o.optString("event")))
				return o;
		}
		return null;
	}

	/** This device's record on the test's server, or null. */
	protected JSONObject device() {
		return json(server.getDevice(R1PushConfig.getInstance(app).getIdentifier()));
	}

	protected R1PushDBParameter param(String name) {
		return Utils.getParameter(R1PushDBHelper.getDBHelper(app), null, name);
	}

	private static JSONObject json(String s) {
		try {
			return s == null ? null : new JSONObject(s);
		} catch (Exception e) {
			return null;
		}
	}

	protected static Object field(Object target, String name) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target instanceof Class ? null : target);
	}

	protected static void setField(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
