package com.obvizo.v2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvizo.v2.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.GeofenceServer;
import stubserver.ContentServer;
import stubserver.PushServer;

/**
 * Not a test (its name keeps it out of the suite): starts the stand-in servers on the ports the
 * app's settings name, starts the launcher activity under Robolectric, waits until the screen
 * stops changing and prints the texts it shows.
 * mvn -q -o test -Dtest=RunLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dsection=SECTION_ID]
 */
@RunWith(RobolectricTestRunner.class)
public class RunLauncher {

	@Test
	public void run() throws Exception {
		ContentServer content = ContentServer.start(ContentServer.DEFAULT_PORT, null);
		PushServer push = PushServer.start(18081, "sample-app-id", "sample-client-key");
		GeofenceServer geofence = GeofenceServer.start(18082, null);
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
			String section = System.getProperty("section");
			if (section != null && section.length() > 0)
				intent.putExtra("sectionIndex", section);
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
			View root = controller.get().getWindow().getDecorView();

			// Wait for the content: until the texts shown stay the same for 2 s (15 s at most).
			List<String> texts = new ArrayList<String>();
			long stableSince = System.currentTimeMillis();
			long deadline = stableSince + 15000;
			while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - stableSince < 2000) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(20);
				List<String> now = new ArrayList<String>();
				collectTexts(root, now);
				if (!now.equals(texts)) {
					texts = now;
					stableSince = System.currentTimeMillis();
				}
			}
			System.out.println("Launcher screen (section " + (section == null ? "first in the settings" : section) + "):");
			for (String t : texts)
				System.out.println("  " + t);
			controller.pause().stop().destroy();
		} finally {
			content.stop();
			push.stop();
			geofence.stop();
		}
	}

	private static void collectTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0)
				out.add(t.toString().trim().replace('\n', ' '));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
