/*
 * Shows a section's current and upcoming events in a pull-to-refresh list and opens the detail
 * screen when a row is tapped. onCreateView builds the list inside a PullToRefreshLayout and
 * applies the section's margins from Settings. It then attaches the adapter and click handler and
 * asks DataManager for the first page. Each answer either rebuilds or extends mListItems, drops
 * events that have fully ended, sorts the rest and tells the adapter to redraw. A failed answer
 * only hides the refresh indicator, unless the app is deactivated, in which case the gone-fishing
 * view replaces the list.
 */
package com.obvizo.v2.fragments.events;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.activities.EventDetailActivity;
import com.obvizo.v2.adapters.EventsListClassicAdapter;
import com.obvizo.v2.adapters.GoneFishingAdapter;
import com.obvizo.v2.data.DataManager;
import com.obvizo.v2.data.IDataManager;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.fragments.SimpleMulticatListFragment;
import com.obvizo.v2.fragments.SimpleNavbarPagerFragment;
import com.obvizo.v2.models.GBEvent;
import com.obvizo.v2.utils.GBLog;
import com.obvizo.v2.views.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class EventListClassic extends SimpleMulticatListFragment {

    private static final String TAG = EventListClassic.class.getSimpleName();

    private ListView eventsList;
    private PullToRefreshLayout pullLayout;
    private EventsListClassicAdapter adapter;
    /**
     * Rebuilt by itemsRetrieved and sent whole to the detail screen on a tap; it starts empty, so
     * getmListItems never returns null before the first response.
     */
    private ArrayList<GBEvent> mListItems = new ArrayList<GBEvent>(0);

    /**
     * Empty constructor for lazy restoring at re-begin after its destruction
     */
    public EventListClassic() {
        super();
    }

    public EventListClassic(String pSectionId, int pSubsectionIndex) {
        super(pSectionId, pSubsectionIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Add the content layout
        inflater.inflate(R.layout.common_list_fragment, getContentView(), true);

        // Get layout settings
        int marginLeft = Settings.getGbsettingsSectionsMarginLeft(mSectionId, true);
        int marginTop = Settings.getGbsettingsSectionsMarginTop(mSectionId, true);
        int marginRight = Settings.getGbsettingsSectionsMarginRight(mSectionId, true);
        int marginBottom = Settings.getGbsettingsSectionsMarginBottom(mSectionId, true);

        View underNavBarRef = mFirstCell;

        pullLayout = (PullToRefreshLayout) v.findViewById(R.id.items_list);
        // initUI gets the top and bottom margins too and returns the list view it set up inside
        // pullLayout; the casts need that layout and a SimpleNavbarPagerFragment parent.
        eventsList = pullLayout.initUI(getActivity(), this, PullToRefreshLayout.AbsListViewType.LISTVIEW, marginTop, marginBottom, mUnderNavbar, underNavBarRef, mCategoryTemplate, mSectionId, (SimpleNavbarPagerFragment) getParentFragment(), this);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) eventsList.getLayoutParams();
        // Horizontal margins go on the layout params, while the vertical ones become padding
        // inside the list on the next line.
        lp.setMargins(marginLeft, 0, marginRight, 0);
        eventsList.setPadding(0, marginTop, 0, marginBottom);

        adapter = new EventsListClassicAdapter(this, getActivity(), mSectionId);
        eventsList.setAdapter(adapter);
        eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the clicked row to a list index that is one lower, so row 3 opens item
                // 2, and row 0 also opens item 0.
                position = position == 0 ? 0 : position - 1;
                Intent intent = new Intent(getActivity(), EventDetailActivity.class);
                // The whole list plus the index lets the detail screen start on the tapped event
                // among all loaded ones.
                intent.putParcelableArrayListExtra("items", getmListItems());
                intent.putExtra("selectedItem", position);
                intent.putExtra("sectionIndex", mSectionId);
                Activity activity = getActivity();
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.swipe_in_right_to_left, R.anim.swipe_out_right_to_left);
            }
        });

        GBLog.d(TAG, "mSubsectionIndex = " + mSubsectionIndex);

        // The DataManager answers through itemsRetrieved() and itemsNotRetrieved()
        DataManager.instance().getItems(this, mSectionId, mSubsectionIndex, true);
        return v;
    }

    @Override
    public void itemsNotRetrieved() {
        // On failure only the active indicator is hidden and the loaded items stay as they are.
        if (pullLayout.isPtrRefreshed())
            pullLayout.hidePullToRefresh(false);
        else if (pullLayout.isRtlmRefreshed())
            pullLayout.hideReleaseToLoadMore();

        // Once the app is deactivated, setNoMore stops further page loads and processGoneFishing
        // takes over the list.
        if (DataManager.instance().isAppDeactivate()) {
            pullLayout.setNoMore(true);
            processGoneFishing(eventsList);
        }
    }

    @Override
    public void itemsRetrieved(IDataManager.ItemsContainer container) {
        if (eventsList.getAdapter() instanceof GoneFishingAdapter)
            unlockFromGoneFishing(eventsList, adapter);

        // A pull-to-refresh replaces the items, a load-more appends to them, and any other answer,
        // such as the first load, also replaces them.
        if (pullLayout.isPtrRefreshed()) {
            pullLayout.hidePullToRefresh(true);
            getmListItems().clear();
        }
        else if (pullLayout.isRtlmRefreshed()) {
            pullLayout.hideReleaseToLoadMore();
        }
        else
            getmListItems().clear();

        mNextPage = container.nextPage;
        // A null next page marks the end, so load-more is switched off.
        pullLayout.setNoMore(mNextPage == null);

        // The raw double cast lets the container's items be added as events; nothing here checks
        // each element's type.
        getmListItems().addAll((Collection<? extends GBEvent>) (Collection) container.items);
        // Filtering runs before sorting so only kept events are ordered, by GBEvent's natural
        // ordering.
        removeOldEvents();
        Collections.sort(getmListItems());

        ((BaseAdapter) eventsList.getAdapter()).notifyDataSetChanged();
    }

    private void removeOldEvents() {

        int itemsSize = getmListItems().size();
        // Walks from the end so that remove(i) only shifts entries that have already been checked.
        for (int i = itemsSize - 1; i >= 0; i--) {
            GBEvent evt = getmListItems().get(i);
            // Old event
            Date now = new Date();
            // An event is dropped only when both its start and its end lie before now; one that
            // started yesterday and ends tomorrow stays.
            if (evt.getDateObject(evt.getDate()).before(now) && evt.getDateObject(evt.getEndDate()).before(now))
                getmListItems().remove(i);
        }
    }

    public ArrayList<GBEvent> getmListItems() {
        return mListItems;
    }

}
