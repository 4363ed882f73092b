package com.obvizo.v2.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.models.GBEvent;
import com.obvizo.v2.models.GBFacebookPageinfo;
import com.obvizo.v2.models.GBItem;
import com.obvizo.v2.models.GBMaps;
import com.obvizo.v2.utils.GBLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fetches the content server's replies, images, photos and fonts off the main thread and answers on the main
 * thread. A reply is {"deactivated": bool, "nextPage": url or null, "infos": {page infos}, "items": [...]};
 * an item whose "type" is "event" becomes a GBEvent, "maps" a GBMaps, any other a GBItem.
 */
public class DataManager implements IDataManager {

	private static final String TAG = DataManager.class.getSimpleName();
	private static final int TIMEOUT_MS = 15000;
	private static DataManager sInstance;

	private final ExecutorService mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "DataManager");
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> mBitmaps = new LruCache<String, Bitmap>(40);
	private final Map<String, Typeface> mTypefaces = new HashMap<String, Typeface>();
	/** The URL each ImageView waits for, so a recycled row shows only its latest image. */
	private final Map<ImageView, String> mImageRequests = new WeakHashMap<ImageView, String>();
	private volatile boolean mAppDeactivated;

	public static synchronized DataManager instance() {
		if (sInstance == null)
			sInstance = new DataManager();
		return sInstance;
	}

	/**
	 * The items of a section (subsectionIndex -1) or of one of its subsections, from the URL in the settings, with
	 * [GEOLOC] handled as getItemsByGeoloc does. Every request goes to the server (pForceRefresh names how the
	 * callers ask).
	 */
	public void getItems(ItemsListener listener, String sectionId, int subsectionIndex, boolean pForceRefresh) {
		String url = subsectionIndex == -1 ? Settings.getGbsettingsSectionsContentUrl(sectionId)
				: Settings.getGbsettingsSectionsSubsectionsContentUrl(sectionId, subsectionIndex);
		getItemsByGeoloc(listener, url, sectionId, subsectionIndex, true, false, pForceRefresh);
	}

	/**
	 * The items at url (relative to the content server or absolute). The flags name how the callers ask (a
	 * refresh, a next page, bypassing caches); every request goes to the server.
	 */
	public void getItems(final ItemsListener listener, String url, String sectionId, int subsectionIndex, boolean pRefresh, boolean pNextPage, boolean pForceRefresh) {
		final String absoluteUrl = getItemsAbsoluteUrl(url);
		GBLog.d(TAG, "getItems " + sectionId + "/" + subsectionIndex + " " + absoluteUrl);
		mExecutor.execute(new Runnable() {
			public void run() {
				ItemsContainer container = null;
				try {
					JSONObject json = new JSONObject(new String(download(absoluteUrl, TIMEOUT_MS), "UTF-8"));
					mAppDeactivated = json.optBoolean("deactivated");
					if (!mAppDeactivated)
						container = parseItems(json);
				} catch (Exception e) {
					GBLog.w(TAG, "items not retrieved from " + absoluteUrl + ": " + e);
				}
				final ItemsContainer result = container;
				mMainHandler.post(new Runnable() {
					public void run() {
						if (result != null)
							listener.itemsRetrieved(result);
						else
							listener.itemsNotRetrieved();
					}
				});
			}
		});
	}

	/** As getItems, with [GEOLOC] in url replaced by "latitude,longitude" of the last location, or removed when none is known. */
	public void getItemsByGeoloc(ItemsListener listener, String url, String sectionId, int subsectionIndex, boolean pRefresh, boolean pNextPage, boolean pForceRefresh) {
		if (url != null) {
			Location loc = GBGeolocManager.getInstance().getLastLocation();
			url = url.replace("[GEOLOC]", loc != null ? loc.getLatitude() + "," + loc.getLongitude() : "");
		}
		getItems(listener, url, sectionId, subsectionIndex, pRefresh, pNextPage, pForceRefresh);
	}

	/** Whether the last reply of the content server said the app is deactivated. */
	public boolean isAppDeactivate() {
		return mAppDeactivated;
	}

	/** A URL relative to the content server's base URL (gbsettings.contentserver.url) made absolute; absolute and empty ones stay. */
	public String getItemsAbsoluteUrl(String url) {
		if (url == null || url.length() == 0 || url.contains("://"))
			return url;
		String base = Settings.getGbsettingsContentserverUrl();
		return (base.endsWith("/") ? base : base + "/") + (url.startsWith("/") ? url.substring(1) : url);
	}

	private ItemsContainer parseItems(JSONObject json) {
		ItemsContainer container = new ItemsContainer();
		JSONArray items = json.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			String type = item.optString("type");
			if ("event".equals(type))
				container.items.add(new GBEvent(item));
			else if ("maps".equals(type))
				container.items.add(new GBMaps(item));
			else
				container.items.add(new GBItem(item));
		}
		container.nextPage = json.isNull("nextPage") ? null : json.optString("nextPage");
		JSONObject infos = json.optJSONObject("infos");
		container.infos = infos != null ? new GBFacebookPageinfo(infos) : null;
		return container;
	}

	/** Shows the image at url in view, with placeholder (if any) until it arrives. */
	public void loadItemImage(String url, final ImageView view, Drawable placeholder) {
		final String absoluteUrl = getItemsAbsoluteUrl(url);
		if (placeholder != null)
			view.setImageDrawable(placeholder);
		Bitmap cached = mBitmaps.get(absoluteUrl);
		if (cached != null) {
			mImageRequests.remove(view);
			view.setImageBitmap(cached);
			return;
		}
		mImageRequests.put(view, absoluteUrl);
		mExecutor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] bytes = download(absoluteUrl, TIMEOUT_MS);
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} catch (IOException e) {
					GBLog.w(TAG, "image not loaded from " + absoluteUrl + ": " + e);
				}
				final Bitmap result = bitmap;
				mMainHandler.post(new Runnable() {
					public void run() {
						if (result != null)
							mBitmaps.put(absoluteUrl, result);
						if (absoluteUrl.equals(mImageRequests.get(view))) {
							mImageRequests.remove(view);
							if (result != null)
								view.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	/**
	 * Saves the photo at url to a file of the cache dir, scaled down when wider than width pixels, then calls
	 * listener.imageRetrieved(photoId, path) on the main thread. Nothing is called when it cannot be fetched.
	 */
	public void getItemPhoto(final String photoId, String url, final ImageListener listener, final int width, final int timeoutSeconds) {
		final String absoluteUrl = getItemsAbsoluteUrl(url);
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					final File file = new File(GBApplication.getAppContext().getCacheDir(), "photo_" + Integer.toHexString(absoluteUrl.hashCode()));
					writeFile(file, download(absoluteUrl, timeoutSeconds * 1000));
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getPath(), options);
					if (width > 0 && options.outWidth > width) {
						options.inJustDecodeBounds = false;
						options.inSampleSize = options.outWidth / width;
						Bitmap scaled = BitmapFactory.decodeFile(file.getPath(), options);
						FileOutputStream out = new FileOutputStream(file);
						scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					}
					mMainHandler.post(new Runnable() {
						public void run() {
							listener.imageRetrieved(photoId, file.getAbsolutePath());
						}
					});
				} catch (IOException e) {
					GBLog.w(TAG, "photo " + photoId + " not retrieved from " + absoluteUrl + ": " + e);
				}
			}
		});
	}

	/** The text of a raw resource. */
	public String getStringFromResources(int rawId) {
		try {
			return new String(readAll(GBApplication.getAppResources().openRawResource(rawId)), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public Bitmap getBitmapFromResources(int resId) {
		return BitmapFactory.decodeResource(GBApplication.getAppResources(), resId);
	}

	/** The image of a settings image URL (relative ones are on the content server); null when none is set or it cannot be fetched. */
	public Bitmap getSettingsBitmap(String url) {
		if (url == null || url.length() == 0)
			return null;
		String absoluteUrl = getItemsAbsoluteUrl(url);
		Bitmap bitmap = mBitmaps.get(absoluteUrl);
		if (bitmap == null) {
			byte[] bytes = downloadAndWait(absoluteUrl);
			bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap != null)
				mBitmaps.put(absoluteUrl, bitmap);
		}
		return bitmap;
	}

	/** The typeface of a font URL; none set (or a font that cannot be fetched) gives the default typeface. */
	public synchronized Typeface getTypeface(String url) {
		if (url == null || url.length() == 0)
			return Typeface.DEFAULT;
		String absoluteUrl = getItemsAbsoluteUrl(url);
		Typeface typeface = mTypefaces.get(absoluteUrl);
		if (typeface == null) {
			byte[] bytes = downloadAndWait(absoluteUrl);
			if (bytes == null)
				return Typeface.DEFAULT;
			try {
				File file = new File(GBApplication.getAppContext().getCacheDir(), "font_" + Integer.toHexString(absoluteUrl.hashCode()));
				writeFile(file, bytes);
				typeface = Typeface.createFromFile(file);
			} catch (Exception e) {
				GBLog.w(TAG, "font not read from " + absoluteUrl + ": " + e);
				return Typeface.DEFAULT;
			}
			mTypefaces.put(absoluteUrl, typeface);
		}
		return typeface;
	}

	/** Downloads on a worker thread (the main thread may not use the network) and waits; null on failure. */
	private byte[] downloadAndWait(final String absoluteUrl) {
		try {
			return mExecutor.submit(new Callable<byte[]>() {
				public byte[] call() throws IOException {
					return download(absoluteUrl, TIMEOUT_MS);
				}
			}).get();
		} catch (Exception e) {
			GBLog.w(TAG, "not fetched " + absoluteUrl + ": " + e);
			return null;
		}
	}

	private static byte[] download(String absoluteUrl, int timeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(absoluteUrl).openConnection();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		try {
			if (connection.getResponseCode() / 100 != 2)
				throw new IOException("HTTP " + connection.getResponseCode());
			return readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static void writeFile(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}
}
