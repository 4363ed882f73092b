package com.obvizo.v2.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obvizo.v2.activities.MainActivity;
import com.obvizo.v2.utils.GBLog;

/**
 * Internal links: packagename://SECTIONID opens that section in the launcher activity.
 */
public class GBLinksManager {

	private static final String TAG = GBLinksManager.class.getSimpleName();
	private static GBLinksManager sInstance;

	/** Told when an internal link names no known section. */
	public interface DeepLinkListener {
		public void onDeepLinkingFailed(String url);
	}

	public static synchronized GBLinksManager instance() {
		if (sInstance == null)
			sInstance = new GBLinksManager();
		return sInstance;
	}

	/**
	 * A link whose scheme is the app's package name is internal: its host is the id of the section to open (the
	 * calling activity is finished when pFinishActivity is set), or listener.onDeepLinkingFailed(url) is called
	 * when no section has that id. Returns whether the link was internal.
	 */
	public boolean launchInternalLinkChecking(Activity activity, DeepLinkListener listener, String url, String sectionId, boolean pFinishActivity) {
		Uri uri = Uri.parse(url);
		if (!activity.getPackageName().equalsIgnoreCase(uri.getScheme()))
			return false;
		String target = uri.getHost();
		GBLog.d(TAG, "internal link from section " + sectionId + " to " + target);
		if (target != null && Settings.getGbsettingsSectionsIds().contains(target)) {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("sectionIndex", target);
			activity.startActivity(intent);
			if (pFinishActivity)
				activity.finish();
		} else
			listener.onDeepLinkingFailed(url);
		return true;
	}
}
