package com.obvizo.v2.fragments.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obvizo.v2.ScreenTestBase;
import com.obvizo.v2.adapters.FacebookListClassicAdapter;
import com.obvizo.v2.adapters.GoneFishingAdapter;
import com.obvizo.v2.models.GBFacebookPageinfo;
import com.obvizo.v2.models.GBItem;
import com.obvizo.v2.views.PullToRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Facebook page section. */
@RunWith(RobolectricTestRunner.class)
public class FacebookListClassicTest extends ScreenTestBase {

	/** The rows: the page's name, then each post's id and the view type of each row. */
	private static String shown(ListView list) {
		ListAdapter a = list.getAdapter();
		StringBuilder sb = new StringBuilder(((GBFacebookPageinfo) a.getItem(0)).getName()).append(":0");
		for (int i = 1; i < a.getCount(); i++)
			sb.append(' ').append(((GBItem) a.getItem(i)).getId()).append(':').append(a.getItemViewType(i));
		return sb.toString();
	}

	private static void waitSettled(View root) throws InterruptedException {
		ListView list = list(root);
		waitLoaded(root, "the posts of both pages", () -> list.getAdapter() instanceof FacebookListClassicAdapter && list.getAdapter().getCount() == 5);
	}

	@Test
	public void showsPageInfosAndPostsOfEveryPageAndRefreshes() throws Exception {
		View root = launch("facebook").getWindow().getDecorView();
		PullToRefreshLayout layout = pullLayout(root);
		ListView list = list(root);
		waitSettled(root);
		// page infos, page 1 (fb1..fb3) and page 2 (fb4); types numbered in order of appearance: status 1, photo 2
		String all = "The Good Looking Losers:0 fb1:1 fb2:2 fb3:1 fb4:2";
		assertEquals(all, shown(list));
		// page 2 was the last: reaching the end asks for no more
		list.scrollListBy(2000);
		assertFalse(layout.isRtlmRefreshed());
		toTop(list);

		pull(layout);
		assertTrue(layout.isPtrRefreshed());
		waitSettled(root);
		assertEquals(all, shown(list));

		server.setDeactivated(true);
		pull(layout);
		waitFor("gone fishing", () -> !layout.isPtrRefreshed() && list.getAdapter() instanceof GoneFishingAdapter);
		server.setDeactivated(false);
		pull(layout);
		waitSettled(root);
		assertEquals(all, shown(list));
	}
}
