package com.obvizo.v2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.activities.MainActivity;
import com.obvizo.v2.views.PullToRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubserver.ContentServer;

/** Starts the content server on the settings' port for each test (UTC, so date groups do not move) and drives the screens. */
public abstract class ScreenTestBase {

	protected ContentServer server;
	private TimeZone mZone;

	@Before
	public void startContentServer() throws Exception {
		mZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		server = ContentServer.start(ContentServer.DEFAULT_PORT, null);
	}

	@After
	public void stopContentServer() {
		if (server != null)
			server.stop();
		TimeZone.setDefault(mZone);
	}

	protected static MainActivity launch(String sectionId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (sectionId != null)
			intent.putExtra("sectionIndex", sectionId);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Idles the main looper until done holds (10 s at most), then asserts it. */
	protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out waiting for " + what, done.getAsBoolean());
	}

	/**
	 * Waits until the list of root has settled (no refresh, no load-more running) and loaded holds, scrolling to
	 * its end meanwhile (the footer row asks for the next page), then scrolls it back to its top.
	 */
	protected static void waitLoaded(View root, String what, BooleanSupplier loaded) throws InterruptedException {
		PullToRefreshLayout layout = pullLayout(root);
		ListView list = list(root);
		waitFor(what, () -> {
			if (!layout.isRtlmRefreshed())
				list.scrollListBy(2000);
			return !layout.isPtrRefreshed() && !layout.isRtlmRefreshed() && loaded.getAsBoolean();
		});
		toTop(list);
	}

	protected static void toTop(ListView list) {
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	protected static PullToRefreshLayout pullLayout(View root) {
		return (PullToRefreshLayout) root.findViewById(R.id.items_list);
	}

	protected static ListView list(View root) {
		return (ListView) pullLayout(root).getChildAt(0);
	}

	/** Pulls the list down 300 px from its top and releases it. */
	protected static void pull(PullToRefreshLayout layout) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { 10, 310, 310 };
		for (int i = 0; i < 3; i++) {
			MotionEvent ev = MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[i], 0);
			layout.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}

	/** The fragment the pager shows at position. */
	protected static Fragment page(ViewPager pager, int position) {
		return (Fragment) pager.getAdapter().instantiateItem(pager, position);
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
