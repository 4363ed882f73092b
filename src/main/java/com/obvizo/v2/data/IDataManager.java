package com.obvizo.v2.data;

import com.obvizo.v2.models.GBItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What DataManager hands back, and the listeners it answers on the main thread.
 */
public interface IDataManager {

	/** One reply of the content server: its items, the next page URL (null on the last page) and the page infos. */
	public static class ItemsContainer {
		public List<GBItem> items = new ArrayList<GBItem>();
		public String nextPage;
		public Object infos;
	}

	/** Answer of DataManager.getItems / getItemsByGeoloc. */
	public interface ItemsListener {
		public void itemsRetrieved(ItemsContainer container);

		public void itemsNotRetrieved();
	}

	/** Answer of DataManager.getItemPhoto: the photo saved at absoluteUrl, a path on the filesystem. */
	public interface ImageListener {
		public void imageRetrieved(String photoId, String absoluteUrl);
	}
}
