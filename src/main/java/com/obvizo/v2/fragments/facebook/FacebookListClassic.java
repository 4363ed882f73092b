/*
 * Displays a section's Facebook items in a pull-to-refresh list and keeps the loaded items, the
 * page info and a table of numbered item types, all exposed through getters. onCreateView builds
 * the list with the section's margins and spacing, attaches FacebookListClassicAdapter and asks
 * DataManager for the items, with this fragment as the callback target. The result arrives in
 * itemsRetrieved, which replaces the items after a pull-to-refresh or any other plain load,
 * appends them after a load-more, records the next page and renumbers the types. itemsNotRetrieved
 * only closes the refresh indicators, and when the app is deactivated it shows the gone-fishing
 * state.
 */
package com.obvizo.v2.fragments.facebook;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.adapters.FacebookListClassicAdapter;
import com.obvizo.v2.data.DataManager;
import com.obvizo.v2.data.IDataManager;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.fragments.SimpleNavbarListFragment;
import com.obvizo.v2.models.GBFacebookPageinfo;
import com.obvizo.v2.models.GBItem;
import com.obvizo.v2.utils.GBLog;
import com.obvizo.v2.views.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FacebookListClassic extends SimpleNavbarListFragment {

    static final String TAG = FacebookListClassic.class.getSimpleName();
    
    private PullToRefreshLayout pullLayout;
    private ListView facebookList;
    private FacebookListClassicAdapter adapter;

    /**
     * Created empty in each constructor and only cleared or appended to afterwards, so the
     * callbacks and getters never see it null.
     */
    private ArrayList<GBItem> mListItems;
    /**
     * Maps each item type string to a number starting at 1, in order of first appearance in
     * mListItems; it is rebuilt on every successful load.
     */
    private Map<String, Integer> itemsTypes;

    /**
     * Page info from the last successful load; null until then.
     */
    private GBFacebookPageinfo mPageInfos = null;


    /** Public Constructor **/
    public FacebookListClassic() {
        super();
        mListItems = new ArrayList<GBItem>(0);
        itemsTypes = new HashMap<String, Integer>(0);
    }

    /** Public Constructor **/
    public FacebookListClassic(String pSectionId, int pSubsectionIndex) {
        super(pSectionId, pSubsectionIndex);
        mListItems = new ArrayList<GBItem>(0);
        itemsTypes = new HashMap<String, Integer>(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        inflater.inflate(R.layout.common_list_fragment, getContentView(), true);

        // Left and right margins go on the list's layout params, while top and bottom become
        // padding inside the list and are also passed to the pull layout.
        int marginLeft = Settings.getGbsettingsSectionsMarginLeft(mSectionId, true);
        int marginTop = Settings.getGbsettingsSectionsMarginTop(mSectionId, true);
        int marginRight = Settings.getGbsettingsSectionsMarginRight(mSectionId, true);
        int marginBottom = Settings.getGbsettingsSectionsMarginBottom(mSectionId, true);

        View underNavBarRef = mFirstCell;
        pullLayout = (PullToRefreshLayout) v.findViewById(R.id.items_list);
        facebookList = pullLayout.initUI(getActivity(), this, PullToRefreshLayout.AbsListViewType.LISTVIEW, marginTop, marginBottom, mUnderNavbar, underNavBarRef, mCategoryTemplate, mSectionId, this);
        // A transparent divider with this dimension as its height leaves a plain gap of that size
        // between cells.
        facebookList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        int spacing = GBApplication.getAppResources().getDimensionPixelSize(R.dimen.facebook_list_cell_spacing);
        facebookList.setDividerHeight(spacing);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) facebookList.getLayoutParams();
        params.setMargins(marginLeft, 0, marginRight, 0);

        facebookList.setPadding(0, marginTop, 0, marginBottom);

        adapter = new FacebookListClassicAdapter(this, getActivity(), mSectionId);
        facebookList.setAdapter(adapter);
        // The request starts as soon as the view exists; the answer comes back through
        // itemsRetrieved or itemsNotRetrieved.
        DataManager.instance().getItems(this, mSectionId, mSubsectionIndex, true);
        return v;
    }

    /**Interface methods implementation**/

    public void itemsRetrieved(IDataManager.ItemsContainer container) {
        // Leaves any gone-fishing state that itemsNotRetrieved may have shown earlier.
        unlockFromGoneFishing(facebookList, adapter);
        // Pull-to-refresh replaces the list, load-more appends to it, and any other load also
        // replaces it.
        if (pullLayout.isPtrRefreshed()) {
            pullLayout.hidePullToRefresh(true);
            getmListItems().clear();
        } else if (pullLayout.isRtlmRefreshed()) {
            pullLayout.hideReleaseToLoadMore();
        } else {
            getmListItems().clear();
        }
        nextPage = container.nextPage;
        // A null next page means there are no more pages, which turns off load-more.
        pullLayout.setNoMore(nextPage == null);
        getmListItems().addAll(container.items);
        setmPageInfos((GBFacebookPageinfo) container.infos);
        getItemsTypes().clear();
        // For example, the types photo, link, photo and status give photo→1, link→2 and status→3.
        int nbType = 1;
        for (GBItem i : getmListItems()) {
            String type = i.getType();
            if (!getItemsTypes().containsKey(type)) {
                getItemsTypes().put(type, nbType);
                nbType++;
            }
        }
        // The sorted copy of the keys only orders the debug log; the numbers keep their
        // first-appearance order.
        Set<String> sortedKeys = new TreeSet<String>();
        sortedKeys.addAll(getItemsTypes().keySet());
        for (String key : sortedKeys) {
        	GBLog.d(TAG, key + ":" + String.valueOf(getItemsTypes().get(key)));
        }
        
        ((BaseAdapter) facebookList.getAdapter()).notifyDataSetChanged();
    }

    public void itemsNotRetrieved() {
        if (pullLayout.isPtrRefreshed()) {
            pullLayout.hidePullToRefresh(false);
        } else if (pullLayout.isRtlmRefreshed()) {
            pullLayout.hideReleaseToLoadMore();
        }
        // On a deactivated app, load-more is switched off and the list goes to the gone-fishing
        // display; items already shown are not cleared here.
        if (DataManager.instance().isAppDeactivate()) {
            pullLayout.setNoMore(true);
            processGoneFishing(facebookList);
        }
    }

    /**Getter & Setter**/

    public ArrayList<GBItem> getmListItems() {
        return mListItems;
    }


    public GBFacebookPageinfo getmPageInfos() {
        return mPageInfos;
    }

    public void setmPageInfos(GBFacebookPageinfo mPageInfos) {
        this.mPageInfos = mPageInfos;
    }

    public Map<String, Integer> getItemsTypes() {
        return itemsTypes;
    }
}
