/*
 * Opens EventDetailActivity on events read as JSON lines from events.items and checks the selected
 * pager page: the HTML loaded into its WebView, the header photo and how the header shrinks on
 * scroll, the fadeIn JavaScript sent for the page's photos, and how the WebViewClient routes
 * links. RecordingWebView stands in for the WebView shadow so that every loadUrl is kept and
 * fadeIns can pick out the photo calls. Each test calls open first, because the helpers read
 * mActivity, mPage and mWebView, which only open sets.
 */
package com.obvizo.v2.fragments.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.ScreenTestBase;
import com.obvizo.v2.activities.EventDetailActivity;
import com.obvizo.v2.activities.MainActivity;
import com.obvizo.v2.data.GBLinksManager;
import com.obvizo.v2.models.GBEvent;
import com.obvizo.v2.views.AboutScrollView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The detail page of a map point (here events, as the lists open them in EventDetailActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsDetailGridFragmentTest.RecordingWebView.class)
public class MapsDetailGridFragmentTest extends ScreenTestBase {

	/** ShadowWebView keeps only the last loadUrl: this one keeps them all. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Every URL passed to loadUrl, in call order, for the life of the WebView.
		 */
		final List<String> urls = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// The URL is recorded before the call to super, so the base shadow still keeps its own
			// last URL as well.
			urls.add(url);
			super.loadUrl(url);
		}
	}

	/**
	 * open sets these three fields and every helper below reads them, so none of the helpers works
	 * before open has run.
	 */
	private Activity mActivity;
	private View mPage;
	private WebView mWebView;

	/** Opens the detail screen on the events (of the stand-in data) named, at selected, and takes its page. */
	private void open(String sectionId, int selected, String... ids) throws Exception {
		// Items follow the order of ids, not their order in the file, so ("ev3", "ev2") puts ev2
		// at index 1. The whole file is read again for each id, and any line that holds the quoted
		// id is added, so an id that appears on two lines adds two events.
		ArrayList<GBEvent> items = new ArrayList<GBEvent>();
		for (String id : ids)
			for (String line : Files.readAllLines(Paths.get("stubs/server/content/events.items")))
				if (line.contains("\"id\":\"" + id + "\""))
					items.add(new GBEvent(new JSONObject(line.replace("{BASE}", "http://127.0.0.1:18083/"))));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class);
		intent.putParcelableArrayListExtra("items", items);
		intent.putExtra("selectedItem", selected);
		intent.putExtra("sectionIndex", sectionId);
		// setup() takes the activity through create, start and resume, so the pager and its pages
		// exist when the next lines read them.
		mActivity = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) mActivity.findViewById(R.id.detail_pager);
		assertEquals(selected, pager.getCurrentItem());
		// The page's root view, from which all the other views of this event are looked up.
		mPage = page(pager, selected).getView();
		mWebView = (WebView) mPage.findViewById(R.id.maps_webview);
	}

	/**
	 * Only loadDataWithBaseURL fills this; the loadUrl calls for fadeIn never change it.
	 */
	private String html() {
		return shadowOf(mWebView).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Reads the height set in the layout params, not a measured height, because the test does no
	 * layout pass.
	 */
	private int headerHeight() {
		return mPage.findViewById(R.id.header_container).getLayoutParams().height;
	}

	/**
	 * onScrollChanged is protected, so it is called through reflection with the new y and old
	 * values of 0, which acts like a scroll without any real scrolling.
	 */
	private void scrollTo(int y) throws Exception {
		Method m = AboutScrollView.class.getDeclaredMethod("onScrollChanged", int.class, int.class, int.class, int.class);
		m.setAccessible(true);
		m.invoke(mPage.findViewById(R.id.maps_detail_container), 0, y, 0, 0);
	}

	private List<String> fadeIns() {
		List<String> out = new ArrayList<String>();
		for (String url : ((RecordingWebView) Shadow.extract(mWebView)).urls)
			if (url.startsWith("javascript:fadeIn("))
				out.add(url);
		return out;
	}

	@Test
	public void showsTheEventWithItsHeaderPhotoFadesInItsPhotosAndShrinksTheHeaderOnScroll() throws Exception {
		// ev2 is the one selected, at index 1, and ev3 only fills the other pager slot.
		open("events", 1, "ev3", "ev2");
		assertEquals("Summer festival", ((TextView) mPage.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, mPage.findViewById(R.id.header_container).getVisibility());
		ImageView header = (ImageView) mPage.findViewById(R.id.image_header);
		waitFor("the header photo", () -> header.getDrawable() != null);

		// the page: every placeholder of res/raw/map_html filled from the section's settings
		String html = html();
		// Any leftover placeholder such as [SOME_KEY] would match here, and the assertion message
		// then shows the whole page.
		assertFalse(html, Pattern.compile("\\[[A-Z_-]+\\]").matcher(html).find());
		assertTrue(html.contains("</style><style type=\"text/css\">.content p { line-height: 1.4; }</style>"));
		assertTrue(html.contains("a, a:visited { color: rgba(30,136,229,1.000); }"));
		assertTrue(html.contains(".content td { font-family:'serif';font-size:14px;color:rgba(51,51,51,1.000);text-align:left; }"));
		// the header photo's <img> is gone, the other stays without its URL (it is faded in)
		assertFalse(html.contains("ev2p1"));
		assertTrue(html.contains("<img max-width=\"100%\" height=auto id=\"ev2p2\" src=\"\"/>"));
		assertFalse(html.contains("photos/"));

		WebViewClient client = shadowOf(mWebView).getWebViewClient();
		// Finishing the page starts the photo loads, and each photo then sends one fadeIn call.
		client.onPageFinished(mWebView, "about:blank");
		waitFor("both photos", () -> fadeIns().size() == 2);
		// A second page finish, followed by time for any loads it might start, must not send the
		// fadeIns again.
		client.onPageFinished(mWebView, "about:blank");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("each photo once", 2, fadeIns().size());
		for (String id : new String[] { "ev2p1", "ev2p2" }) {
			Matcher m = Pattern.compile("javascript:fadeIn\\('" + id + "', 'file://(/[^']+)', 100, -1\\);").matcher(String.join("\n", fadeIns()));
			assertTrue(fadeIns().toString(), m.find());
			assertTrue(new File(m.group(1)).length() > 0);
		}

		int height = headerHeight();
		scrollTo(100);
		assertEquals(height - 100, headerHeight());
		// A scroll beyond the header's full height leaves the header at the height it had after
		// the scroll of 100.
		scrollTo(height + 50);
		assertEquals(height - 100, headerHeight());
	}

	@Test
	public void withoutPhotosThePageTakesTheHeaderPlaceAndLinksTakeTheSubtitleColour() throws Exception {
		// ev3 alone gives a page without photos, so there is no header photo to show.
		open("eventsmap", 0, "ev3");
		assertEquals(View.GONE, mPage.findViewById(R.id.header_container).getVisibility());
		int navbar = mActivity.getResources().getDimensionPixelSize(R.dimen.navbar_height);
		assertEquals(navbar, ((RelativeLayout.LayoutParams) mWebView.getLayoutParams()).topMargin);
		int height = headerHeight();
		scrollTo(100);
		// With the header hidden, scrolling leaves its height as it was.
		assertEquals(height, headerHeight());
		// eventsmap sets no link colour and no custom CSS
		assertTrue(html().contains("a, a:visited { color: rgba(68,85,102,1.000); }"));
		assertFalse(html().contains("</style><style"));
	}

	@Test
	public void linksOpenTheirSectionTheYouTubePlayerOrAnExternalView() throws Exception {
		open("events", 0, "ev2");
		WebViewClient client = shadowOf(mWebView).getWebViewClient();

		// A link in the app's own scheme that names a known section opens MainActivity on that
		// section.
		assertTrue(client.shouldOverrideUrlLoading(mWebView, "com.goodbarbe.goodlookingloser://facebook"));
		Intent started = nextStarted(mActivity);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("facebook", started.getStringExtra("sectionIndex"));

		// A section name that is not known and an outside http link both fall back to ACTION_VIEW
		// on the same URI.
		for (String url : new String[] { "com.goodbarbe.goodlookingloser://nosuchsection", "http://example.org/festival" }) {
			assertTrue(client.shouldOverrideUrlLoading(mWebView, url));
			started = nextStarted(mActivity);
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(Uri.parse(url), started.getData());
		}
		// the link manager tells which of those were internal
		List<String> failed = new ArrayList<String>();
		GBLinksManager links = GBLinksManager.instance();
		// Returns true for the link in the app's scheme and passes the one that failed to the
		// callback. It returns false for the http link, and neither call starts an activity.
		assertTrue(links.launchInternalLinkChecking(mActivity, failed::add, "com.goodbarbe.goodlookingloser://nosuchsection", "events", false));
		assertFalse(links.launchInternalLinkChecking(mActivity, failed::add, "http://example.org/festival", "events", false));
		assertEquals("[com.goodbarbe.goodlookingloser://nosuchsection]", failed.toString());
		assertNull(nextStarted(mActivity));

		// no app plays the video: the player's error dialog; else the player for a result
		String video = "http://example.org/v?goodbarberyoutube=abc123&x=1";
		assertTrue(client.shouldOverrideUrlLoading(mWebView, video));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertNull(nextStarted(mActivity));
		Intent player = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=abc123"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "player";
		info.activityInfo.name = "player.Play";
		// Once the package manager can resolve the player intent, the same link starts the player
		// for a result with request code 101 and no longer shows the dialog.
		shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(player, info);
		assertTrue(client.shouldOverrideUrlLoading(mWebView, video));
		ShadowActivity.IntentForResult forResult = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(101, forResult.requestCode);
		assertEquals(player.getData(), forResult.intent.getData());
	}
}
