/*
 * Checks how PropertiesLoader maps r1connect.properties entries onto R1PushConfig,
 * LocationPreferences, R1PushPreferences and R1Emitter. The first test reads the values loaded
 * from the app's own assets when the SDK started. The second writes a zip holding a single
 * properties entry and serves it as the assets of a wrapped context. It then loads that file again
 * and checks each line and value rule. Every touched setting is restored in finally, because
 * PushTestBase reuses the same objects in every test.
 */
package com.valdedex.emitter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.push.PushTestBase;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Settings from assets/r1connect.properties and the line and value rules of PropertiesLoader. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesLoaderTest extends PushTestBase {

	@Test
	public void firstConfigReadsTheAssetsFile() {
		R1PushConfig config = R1PushConfig.getInstance(app);
		assertEquals("sample-app-id", config.getAppId());
		assertEquals("sample-client-key", config.getClientKey());
		assertEquals("123456789012", config.getSenderId());
		// configuredUrl is used instead of getServerUrl because PushTestBase has pointed the live
		// config at its own server.
		assertEquals("http://127.0.0.1:18081/", configuredUrl);
		assertEquals("http://127.0.0.1:18082/", config.getGeofencingServerUrl());
		LocationPreferences location = LocationPreferences.getLocationPreferences(app);
		assertEquals(600, location.getUpdateLocationTimeout());
		assertEquals(100, location.getUpdateLocationDistance());
		assertTrue(location.isEnableGPSLocation());
		assertFalse(location.isBackgroundEnabled());
		assertTrue(location.isSDKLocationOn());
		assertTrue(R1PushPreferences.getInstance(app).isPushEnabled());
		assertFalse(R1Emitter.getInstance().isDisableAllAdvertisingIds());
	}

	/** The app's context, but with an assets folder holding only this r1connect.properties. */
	private Context withProperties(String text, File apk) throws Exception {
		// The zip holds the one entry under assets/, which is where the AssetManager built below
		// looks for r1connect.properties.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/r1connect.properties"));
			zip.write(text.getBytes("UTF-8"));
		}
		// The constructor and addAssetPath are called through reflection.
		AssetManager assets = AssetManager.class.getConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		// Resources over these assets reuse the app's display metrics and configuration.
		Resources res = new Resources(assets, app.getResources().getDisplayMetrics(), app.getResources().getConfiguration());
		// Only assets and resources are swapped; the wrapper passes every other call to the app,
		// including database access.
		return new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}

			@Override
			public Resources getResources() {
				return res;
			}
		};
	}

	@Test
	public void lineAndValueRules() throws Exception {
		String text = "# app_id=commented-out\n"
				+ "   # push.sender_id=999\n"
				+ "\n"
				+ " app_id = other-app \n"
				+ "push.client_key=a=b\n" // two "=": ignored
				+ "push.sender_id=\n" // no value: ignored
				+ "push.server_url=http://127.0.0.1:9/base\n"
				+ "analytics.location_update_time=soon\n" // not a number: 100
				+ "analytics.location_update_distance=250\n"
				+ "analytics.enable_gps=yes\n" // only "true" is true
				+ "analytics.location_in_background=TRUE\n"
				+ "disableAllAdvertisingIds=True\n"
				+ "push.enable=maybe\n" // neither true nor false: left as it is
				+ "analytics.enable=no\n"; // anything but true turns analytics off
		R1PushConfig config = R1PushConfig.getInstance(app);
		LocationPreferences location = LocationPreferences.getLocationPreferences(app);
		File apk = File.createTempFile("r1connect", ".apk");
		try {
			// The loader reads the wrapped assets, so only the text above applies.
			PropertiesLoader.loadDefaultProperties(withProperties(text, apk));
			assertEquals("other-app", config.getAppId());
			// The two-"=" line is skipped, and the client key comes out null rather than the
			// earlier key.
			assertNull(config.getClientKey());
			// The empty sender_id line is skipped, so the value read at start-up stays.
			assertEquals("123456789012", config.getSenderId());
			// A trailing slash is appended to the server URL.
			assertEquals("http://127.0.0.1:9/base/", config.getServerUrl());
			assertEquals(100, location.getUpdateLocationTimeout());
			assertEquals(250, location.getUpdateLocationDistance());
			assertFalse(location.isEnableGPSLocation());
			// "TRUE" and "True" both count as true here, while "yes" for enable_gps does not.
			assertTrue(location.isBackgroundEnabled());
			assertTrue(R1Emitter.getInstance().isDisableAllAdvertisingIds());
			// "maybe" leaves push enabled as it was.
			assertTrue(R1PushPreferences.getInstance(app).isPushEnabled());
			R1Emitter.getInstance().emitEvent("While analytics is off");
			// With analytics off the emitted event is never stored.
			assertTrue(rows("While analytics is off").isEmpty());
		} finally {
			// Every setting the file changed is put back to the start-up values checked in the
			// first test.
			config.setCredentials(app, "sample-app-id", KEY, true);
			location.setUpdateLocationTimeout(600);
			location.setUpdateLocationDistance(100);
			location.setEnableGPSLocation(true);
			location.setBackgroundEnabled(false);
			R1Emitter.getInstance().disableAllAdvertisingIds(false);
			R1Emitter.getInstance().setAnalyticsEnabled(true);
			apk.delete();
		}
	}
}
